package cn.net.zalsaza.ydb.handle.smallfile;

import cn.net.valmedor.ExpiryListener;

class SmallFile$Lazy$1 implements ExpiryListener<String, String> {
    final SmallFile$Lazy outer;

    SmallFile$Lazy$1(SmallFile$Lazy this$0) {
        outer = this$0;
    }

    @Override
    public void expire(String key, String value) {
        SmallFile.LOG.info("SmallFile.sync_real:" + key + "," + value);
        SmallFile.sync();
    }

    @Override
    public void commit() {

    }
}
