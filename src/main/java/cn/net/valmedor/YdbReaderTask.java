/*
 * Runs one reader's import loop: after a delayed start, it builds a YdbImport for its cluster with
 * the server's config, task id and task count, then calls nextTuple forever.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.utils.UniqConfig;

class YdbReaderTask implements Runnable{
    final String cluster;
    final YdbDataReceiverServer server;
    YdbReaderTask(final YdbDataReceiverServer server,final String cluster){
        this.server = server;
        this.cluster = cluster;
    }
    @Override
    public void run() {
        try {
            // 启动延迟加上最多 30 秒的随机抖动
            long randsleeptime=(long)((double)30*(Math.random())*1000);
            // StartDelay is taken as seconds; an interrupt cuts the wait short, and the task
            // carries on.
            Thread.sleep((1000*(long)UniqConfig.INSTANCE().StartDelay())+randsleeptime);
        } catch (InterruptedException e) {
        }
        YdbDataReceiverServer.logger.info("######ydb start######");
        String sufix="";
        // The default reader gets an empty suffix, and any other reader gets its name after a dot,
        // for example ".ydb_syslog".
        if(!this.cluster.equals("default")){
            sufix="."+this.cluster;
        }
        YdbImport importer = new YdbImport(sufix,server.conf, server.taskid, server.tasksCount);
        while (true) {
            try {
                importer.nextTuple();
            } catch (Throwable e2) {
                // Errors never end the loop; each is logged and followed by a 100 ms pause.
                YdbDataReceiverServer.logger.error("execute err ", e2);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
