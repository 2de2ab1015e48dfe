package cn.net.zalsaza.ydb.heartbeat;

import cn.net.valmedor.EntryVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$3 implements EntryVisitor<String, Map<String, String>> {
    final HashMap all;

    HeartBeatRunTimeExceptions$3(HashMap all) {
        this.all = all;
    }

    /**
     * Removes from the long-term copy every key still in RECENT and drops a type left empty. Types
     * found only in RECENT are ignored.
     */
    @Override
    public void each(String key, Map<String, String> value) {
        Map<String, String> tmp = (Map<String, String>) all.get(key);
        if (tmp != null) {
            for (Map.Entry<String, String> entry : value.entrySet()) {
                tmp.remove(entry.getKey());
            }

            if (tmp.size() == 0)
                all.remove(key);
        }
    }
}
