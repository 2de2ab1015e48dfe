package cn.net.zalsaza.ydb.heartbeat;

import cn.net.valmedor.EntryVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$2 implements EntryVisitor<String, Map<String, String>> {
    final HashMap all;

    HeartBeatRunTimeExceptions$2(HashMap all) {
        this.all = all;
    }

    /**
     * Copies the bucket, so the RECENT pass can remove entries from the copy without touching
     * LONGTIME.
     */
    @Override
    public void each(String key, Map<String, String> value) {
        all.put(key, new HashMap<String, String>(value));
    }
}
