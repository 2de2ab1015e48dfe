package cn.net.zalsaza.ydb.heartbeat;

import cn.net.valmedor.EntryVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeSqlWarnExceptions$2 implements EntryVisitor<String, Map<String, String>> {
    final HashMap all;

    HeartBeatRunTimeSqlWarnExceptions$2(HashMap all) {
        this.all = all;
    }

    /**
     * Copies the bucket, so the RECENT pass removes entries from the copy, not from LONGTIME.
     */
    @Override
    public void each(String key, Map<String, String> value) {
        all.put(key, new HashMap<String, String>(value));
    }
}
