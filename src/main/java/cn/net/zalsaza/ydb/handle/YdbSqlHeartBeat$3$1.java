/*
 * Runs one heartbeat cycle for the held YdbSqlHeartBeat: its check, then the SQL directory and
 * data cleaners, then AscCommitter.commit. This matches the body of the loop in
 * YdbSqlHeartBeat.Start, without the sleep.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.valmedor.AscCommitter;

import java.io.IOException;

class YdbSqlHeartBeat$3$1 implements Runnable {
    final YdbSqlHeartBeat heartBeat;

    YdbSqlHeartBeat$3$1(YdbSqlHeartBeat heartBeat) {
        this.heartBeat = heartBeat;
    }

    @Override
    public void run() {
                               try {
                                   heartBeat.run();
                               } catch (Throwable e) {
                                   HeartBeatRunTimeWarnExceptions.reportException("YdbSqlHeartBeat", e);
                                   YdbSqlHeartBeat.LOG.info("YdbSqlHeartBeat.run",e);
                               }
                               // Cleanup and commit run even when the check above failed, because
                               // that failure is only reported and logged.
                               SqlDirCleaner.clean();
                               SqlDataCleaner.clean();
                               try {
                                   AscCommitter.commit();
                               } catch (IOException e) {
                                   HeartBeatRunTimeWarnExceptions.reportException("YdbCommitterAsc", e);
                               }
    }
}
