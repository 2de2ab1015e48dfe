package cn.net.zalsaza.ydb.heartbeat;

import cn.net.valmedor.EntryVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$1 implements EntryVisitor<String, Map<String, String>> {
    final HashMap all;

    HeartBeatRunTimeExceptions$1(HashMap all) {
        this.all = all;
    }

    /**
     * Copies the bucket, so the report later removes and iterates entries on the copy, not the
     * cached map.
     */
    @Override
    public void each(String key, Map<String, String> value) {
        all.put(key, new HashMap<String, String>(value));
    }
}
