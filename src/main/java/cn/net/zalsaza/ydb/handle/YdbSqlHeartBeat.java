/*
 * Keeps one process-wide heartbeat object whose background thread repeats a cycle: check the Hive
 * JDBC endpoint with two count queries, run the SQL directory and data cleaners, commit
 * AscCommitter, then sleep. INSTANCE creates the object and starts that thread on first use, and
 * free interrupts it. init is a separate setup step that registers SQL functions and two session
 * tables over JDBC. It then calls SetUpMaster, which publishes this node's worker and monitor info
 * to the cluster under YA100_MASTER, and asyncRun later republishes that info on a shared pool.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.exec.YdbServiceGCCheckServer;
import cn.net.zalsaza.ydb.exec.YdbServiceShardCheckServer;
import cn.net.zalsaza.ydb.exec.YdbServiceSqlCheckServer;
import cn.net.zalsaza.ydb.handle.fun.YAnalyzer;
import cn.net.zalsaza.ydb.handle.fun.YConcat_ws;
import cn.net.zalsaza.ydb.handle.fun.YCross;
import cn.net.zalsaza.ydb.handle.fun.YJSON;
import cn.net.zalsaza.ydb.handle.fun.YKVList;
import cn.net.zalsaza.ydb.handle.fun.YMortonHash;
import cn.net.zalsaza.ydb.handle.fun.YMortonHashDistance;
import cn.net.zalsaza.ydb.handle.fun.YMortonUnHash;
import cn.net.zalsaza.ydb.handle.fun.YPathToName;
import cn.net.zalsaza.ydb.handle.fun.YR_DOUBLE;
import cn.net.zalsaza.ydb.handle.fun.YR_FLOAT;
import cn.net.zalsaza.ydb.handle.fun.YR_INT;
import cn.net.zalsaza.ydb.handle.fun.YR_LONG;
import cn.net.zalsaza.ydb.handle.fun.YR_STR;
import cn.net.zalsaza.ydb.handle.fun.YSQL;
import cn.net.zalsaza.ydb.handle.fun.YSplitToJson;
import cn.net.zalsaza.ydb.handle.fun.Ybase64;
import cn.net.zalsaza.ydb.handle.fun.Yeid;
import cn.net.zalsaza.ydb.handle.fun.Ytestudaf;
import cn.net.zalsaza.ydb.handle.orbit.Yexplode_list_to_pair;
import cn.net.zalsaza.ydb.handle.orbit.Yexplode_orbit_cube;
import cn.net.zalsaza.ydb.handle.orbit.Ymatch_orbit_notfound;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.AscCommitter;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.WorkerRegistry;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * ydb定时提交验证sql
 *
 */
public class YdbSqlHeartBeat {

    /**
     * Package-visible so the runnable in this package that repeats one heartbeat cycle logs to the
     * same logger.
     */
    static Logger LOG = Logger.getLogger("zalsaza.Ya100RealTimeWorker");


    /**
     * The loop thread, or null when none is running; Start and free touch it only while holding
     * lock.
     */
    private Thread t = null;
    private Object lock = new Object();

    /**
     * The single instance, created lazily by INSTANCE and guarded by lockInstance in both INSTANCE
     * and getOrNull.
     */
    private static YdbSqlHeartBeat SERVER = null;
    private static Object lockInstance = new Object();
    
    /**
     * Returns the instance only if INSTANCE has already created it, so calling this never starts
     * the loop thread.
     */
    public static YdbSqlHeartBeat getOrNull() {
        synchronized (lockInstance) {
            return SERVER;
        }
    }

    /**
     * The first call constructs the instance and starts its loop; every later call returns that
     * same, already started object.
     */
    public static synchronized YdbSqlHeartBeat INSTANCE() {
        synchronized (lockInstance) {
            if (SERVER == null) {
                SERVER = new YdbSqlHeartBeat();
                SERVER.Start();
            }
            return SERVER;
        }
    }

    /**
     * Reset by each Start and published by asyncRun as the start time, unlike startts, which is
     * fixed when the object is built and used by SetUpMaster.
     */
    private AtomicLong startTime = new AtomicLong(System.currentTimeMillis());

    /**
     * When the garbage collector finalizes an instance, its loop thread is interrupted through
     * free.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.free();
    }

    /**
     * The loop ends when its sleep throws InterruptedException, and clearing t lets a later Start
     * create a fresh thread. With no thread running, this only logs.
     */
    public void free() {
        LOG.info("######free server######################");
        synchronized (lock) {
            if (this.t != null) {
                try {
                    t.interrupt();
                    t = null;
                } catch (Throwable e) {

                }
                // Cleared again outside the try so t is null even if interrupt threw before the
                // first assignment ran.
                t = null;
            }
        }
    }

    private static AutoShutdownPool INVERT_EXECUTES = null;

    /**
     * Creates the two-thread pool on the first call; being static synchronized, concurrent first
     * calls still create only one pool.
     */
    public static synchronized AutoShutdownPool getPool() {
        if (INVERT_EXECUTES == null) {
            INVERT_EXECUTES = NamedThreadPool.createWithName_PoolFix(2, "YdbSqlHeartBeat");
        }
        return INVERT_EXECUTES;
    }
    private static AutoShutdownPool INVERT_EXECUTES_SQL = null;
    /**
     * Same lazy pattern for a separate four-thread pool, so asyncRun_LongTime jobs do not queue
     * behind asyncRun work on the two-thread pool.
     */
    public static synchronized AutoShutdownPool getPoolSql() {
        if (INVERT_EXECUTES_SQL == null) {
            INVERT_EXECUTES_SQL = NamedThreadPool.createWithName_PoolFix(4, "YdbSqlHeartBeat_sql");
        }
        return INVERT_EXECUTES_SQL;
    }

    /**
     * Does nothing if a loop thread already exists, so repeated calls start at most one loop per
     * instance.
     */
    public void Start() {
        synchronized (lock) {
            if (this.t != null) {
                return;
            }
            this.startTime.set(System.currentTimeMillis());
            this.t = new Thread(new Runnable() {

                public void run() {
                    while (true) {
                        if(LOG.isDebugEnabled())
                        	LOG.info("YdbSqlHeartBeat server: [] start");
                        try {
                            // A failing check is reported as a runtime warning and logged, and the
                            // loop carries on to the cleanup and commit below.
                            YdbSqlHeartBeat.this.run();
                        } catch (Throwable e) {
                            HeartBeatRunTimeWarnExceptions.reportException("YdbSqlHeartBeat", e);
                            LOG.info("YdbSqlHeartBeat.run",e);
                        }
                        SqlDirCleaner.clean();
                        SqlDataCleaner.clean();
                        try {
                            AscCommitter.commit();
                        } catch (IOException e) {
                            HeartBeatRunTimeWarnExceptions.reportException("YdbCommitterAsc", e);
                        }
                        if(LOG.isDebugEnabled())
                        	LOG.info("YdbSqlHeartBeat server: [] sleep");
                        try {
                            // For example, a HeartBeatSec of 30 gives a 30000 ms pause, added
                            // after the cycle's own run time.
                            Thread.sleep((UniqConfig.HeartBeatSec() * 1000));
                        } catch (InterruptedException e) {
                            // free() stops the loop; a later Start() begins a new one
                            return;
                        }
                    }
                }
            }, "solrRequestServer_ya100");
            this.t.setPriority(Thread.MAX_PRIORITY);
            this.t.start();
        }
    }
    final long startts = System.currentTimeMillis();
    /**
     * Collects user names from the JVM user.name, the HDFS_USER environment variable and the
     * configured ydb.ya100.hb.connuser, skipping null or empty values. Duplicates collapse: if
     * user.name and HDFS_USER are both hdfs and nothing is configured, the set holds just hdfs.
     */
    public static HashSet<String> getCleanUser() {

        HashSet<String> clean = new HashSet<String>();
        String SystemName = getSystemUser();
        if (SystemName != null && !SystemName.isEmpty()) {
            clean.add(SystemName);
        }
        String envNmae = System.getenv("HDFS_USER");
        if (envNmae != null && !envNmae.isEmpty()) {
            clean.add(envNmae);
        }
        //读取配置
        String mysqlname = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", "");
        if (mysqlname != null && !mysqlname.isEmpty()) {
            clean.add(mysqlname);
        }
        return clean;
    }

    /**
     * Returns a set holding at most one path, <YA100_WAREHOUSE_DIR>/ydbpartion, or an empty set
     * when that variable is unset or empty.
     */
    public static HashSet<Path> getWareHouseClean() {
        HashSet<Path> clean = new HashSet<Path>();
        String warehousedir = System.getenv("YA100_WAREHOUSE_DIR");
        if (warehousedir != null && !warehousedir.isEmpty()) {
            Path p = new Path(warehousedir, "ydbpartion");
            clean.add(p);
        }
        return clean;
    }
    /**
     * Never returns null; a missing user.name property becomes an empty string.
     */
    public static String getSystemUser() {
        String SystemName = System.getProperty("user.name");
        if (SystemName != null) {
            return SystemName;
        }
        return "";
    }
    public void init() {

        int hiveport = UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
        String host = UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");

        try {
            Class.forName("org.apache.hive.jdbc.HiveDriver");

            Connection con = DriverManager.getConnection(
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", (
                    "jdbc:hive2://" + host + ":" + hiveport + "/default")),
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", getSystemUser()),
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd", ""));

            Configuration conf = UniqConfig.INSTANCE().getConfCache();
            FileSystem hdfs = null;
            // Creates the parent directories of both system table paths; an IOException here is
            // ignored, so function and table setup still go ahead.
            try {
                hdfs = FileSystem.get(conf);
                hdfs.mkdirs(new Path(CachePathResolver.tablePath("y_system_service_check")).getParent());
                hdfs.mkdirs(new Path(CachePathResolver.tablePath("y_system_log")).getParent());
            } catch (IOException e1) {
            }
            Statement stmt = con.createStatement();
            long bs = System.currentTimeMillis();
            // Statements run one at a time in this order. The first one that throws skips all
            // later statements, the table creation and SetUpMaster, and its error leaves init
            // unchecked through sneakyThrow.
            stmt.execute("create  function Yfilter as 'cn.net.zalsaza.ydb.handle.fun.Yfilter'");
            stmt.execute("create  function Ylocation as 'cn.net.zalsaza.ydb.handle.fun.Ylocation'");
            stmt.execute("create  function Ytop10000 as 'cn.net.zalsaza.ydb.handle.fun.Ytop10000'");
            stmt.execute("create  function Ycombine as 'cn.net.zalsaza.ydb.handle.fun.Ycombine'");
            stmt.execute("create  function Ymapping as 'cn.net.zalsaza.ydb.handle.fun.Ymapping'");
            stmt.execute("create  function Ycount as 'cn.net.zalsaza.ydb.handle.fun.Ycount'");
            stmt.execute("create  function Ymax as 'cn.net.zalsaza.ydb.handle.fun.Ymax'");
            stmt.execute("create  function Ymin as 'cn.net.zalsaza.ydb.handle.fun.Ymin'");
            stmt.execute("create  function Yavg as 'cn.net.zalsaza.ydb.handle.fun.Yavg'");
            stmt.execute("create  function Ysum as 'cn.net.zalsaza.ydb.handle.fun.Ysum'");
            stmt.execute("create  function Ymaxstring as 'cn.net.zalsaza.ydb.handle.fun.Ymaxstring'");
            stmt.execute("create  function Yminstring as 'cn.net.zalsaza.ydb.handle.fun.Yminstring'");
            
            stmt.execute("create  function YSQL as '"+ YSQL.class.getName() +"'");
            stmt.execute("create  function YSPLITROW as '"+ YSplitToJson.class.getName() +"'");
            stmt.execute("create  function YJSON as '"+ YJSON.class.getName() +"'");
            // YROW is a second SQL name for the same class as YJSON.
            stmt.execute("create  function YROW as '"+ YJSON.class.getName() +"'");
            stmt.execute("create  function YPathName as '"+ YPathToName.class.getName() +"'");
            stmt.execute("create  function YKVLIST as '"+ YKVList.class.getName() +"'");
            stmt.execute("create  function YAnalyzer as '"+ YAnalyzer.class.getName() +"'");
            stmt.execute("create  function YCross as '"+ YCross.class.getName() +"'");
            stmt.execute("create  function YR_STR as '"+ YR_STR.class.getName() +"'");
            stmt.execute("create  function YR_LONG as '"+ YR_LONG.class.getName() +"'");
            stmt.execute("create  function YR_DOUBLE as '"+ YR_DOUBLE.class.getName() +"'");
            stmt.execute("create  function YR_FLOAT as '"+ YR_FLOAT.class.getName() +"'");
            stmt.execute("create  function YR_INT as '"+ YR_INT.class.getName() +"'");

            stmt.execute("create  function YMortonHashDistance as '"+ YMortonHashDistance.class.getName() +"'");
            stmt.execute("create  function YMortonUnHash as '"+ YMortonUnHash.class.getName() +"'");
            stmt.execute("create  function YMortonHash as '"+ YMortonHash.class.getName() +"'");
            stmt.execute("create  function Ybase64 as '"+ Ybase64.class.getName() +"'");

            stmt.execute("create  function Yeid as '"+ Yeid.class.getName() +"'");
            stmt.execute("create  function Ytestudaf as '"+ Ytestudaf.class.getName() +"'");
            stmt.execute("create  function YConcat_ws as '"+ YConcat_ws.class.getName() +"'");
            
            stmt.execute("create  function Yorbit_notfound as '"+ Ymatch_orbit_notfound.class.getName() +"'");
            stmt.execute("create  function Yexplode_orbit_cube as '"+ Yexplode_orbit_cube.class.getName() +"'");
            stmt.execute("create  function Yexplode_list_to_pair as '"+ Yexplode_list_to_pair.class.getName() +"'");
            
            // Both session tables are external and live under this directory, which defaults to
            // /data/zalsaza/ydb/rawdata. For example, ydb_more_session is at
            // <dataDir>/ydb_more_session.
            String dataDir = UniqConfig.INSTANCE().getString(UniqConfig.YDB_PARSER_CLASS_PATH, "/data/zalsaza/ydb/rawdata");

            // if not exists keeps an existing table, so running init again leaves both session
            // tables in place.
            stmt.execute("CREATE external  table if not exists ydb_more_session( line string) partitioned by (ydbsession string)  stored as "
    				+ "INPUTFORMAT 'cn.net.zalsaza.ydb.handle.Ya100FixNumCombineTextInputFormat' "
    				+ "OUTPUTFORMAT 'cn.net.zalsaza.ydb.handle.more.YdbMoreTextOutputFormat' "
    				+ " location '"+Utils.pathToString(new Path(dataDir+"/ydb_more_session"))+"'");

            stmt.execute(" CREATE external   table if not exists ydb_page_session( pagekey string,pagevalue string) "
            		+ " partitioned by (ydbsession string) "
            		+ " stored as "
    				+ "INPUTFORMAT 'cn.net.zalsaza.ydb.handle.Ya100FixNumCombineTextInputFormat' "
    				+ "OUTPUTFORMAT 'cn.net.zalsaza.ydb.handle.more.YdbMoreTextOutputFormat' "
    				+ " location '"+Utils.pathToString(new Path(dataDir+"/ydb_page_session"))+"'");
			
            
            long createFunover = System.currentTimeMillis();
            LOG.info("timetake:create init function :" + (createFunover - bs));

            stmt.close();
            con.close();

            // Reached only when every statement above succeeded.
            SetUpMaster();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Latest published worker and monitor info, shared by SetUpMaster and asyncRun; each publish
     * replaces both.
     */
    private static AtomicReference<YdbWorkInfo> worker = new AtomicReference<YdbWorkInfo>(null);
    private static AtomicReference<YdbMonitorInfo> workermonitor = new AtomicReference<YdbMonitorInfo>(null);
    /**
     * Publishes this node with the port from ydb.httpserver.port (1210 by default) and startts,
     * then calls the GC, shard and SQL check services in that order. Any failure is logged and
     * swallowed, so init does not fail because of it, but the calls after the failing one are
     * skipped.
     */
    public void SetUpMaster() {
        try {
            int port = UniqConfig.INSTANCE().getInt("ydb.httpserver.port", 1210);
            YdbWorkInfo worker1 = new YdbWorkInfo(port, WorkerRegistry.localAddress(), 0, 0, startts);
            YdbMonitorInfo worker2 = new YdbMonitorInfo(port, WorkerRegistry.localAddress(), 0, 0, startts);
            worker.set(worker1);
            workermonitor.set(worker2);
            UniqConfig.getCluster().ydb_master_heartbeat(YA100_MASTER,worker1,worker2);
            LOG.info("YdbWorkInfo "+worker1.toYa100String().replaceAll("<br>", "\r\n"));
            YdbServiceGCCheckServer.GcCheck();
            YdbServiceShardCheckServer.ShardCheck();
            YdbServiceSqlCheckServer.SQLCheck();
        } catch (Throwable e) {
            LOG.info("master",e);
        }
    }

    /**
     * Runs r on the four-thread pool and returns at once; nothing here catches what r throws.
     */
    public void asyncRun_LongTime(final Runnable r) {
        YdbSqlHeartBeat.getPoolSql().execute(new Runnable() {
            @Override
            public void run() {
                r.run();
            }
        });
    }
    /**
     * On the two-thread pool, rebuilds the worker and monitor info with port SlaveMinPort plus
     * SlavePort (10000 plus 5 gives 10005) and the startTime of the last Start, then publishes
     * both under YA100_MASTER. Errors are logged, not rethrown.
     */
    public void asyncRun(int qType) {
        YdbSqlHeartBeat.getPool().execute(new Runnable() {
            @Override
            public void run() {
                 try {
                      worker.set(new YdbWorkInfo(UniqConfig.SlaveMinPort()+UniqConfig.SlavePort(), WorkerRegistry.localAddress(), 0, 0, startTime.get()));
                      workermonitor.set(new YdbMonitorInfo(UniqConfig.SlaveMinPort()+UniqConfig.SlavePort(),WorkerRegistry.localAddress(), 0, 0, startTime.get()));
                      UniqConfig.getCluster().ydb_master_heartbeat(YA100_MASTER,worker.get(),workermonitor.get());
                      if(LOG.isDebugEnabled())
                      LOG.info(worker.get().toYa100String().replaceAll("<br>", "\r\n"));
                 } catch (Throwable e) {
                      LOG.error("updateMonitorThread_all", e);
                 }
            }
        });
    }


    public static String YA100_MASTER = "ya100_master_task";
    /**
     * Starts at class load time and is set only after both check queries ran and the connection
     * closed without error.
     */
    public static AtomicLong LAST_SUCCESS_HB_TS = new AtomicLong(System.currentTimeMillis());
    /**
     * Opens a connection with the same settings as init, then counts rows in the heartbeat table
     * of the default database and runs a pushdown count on y_system_service_check, closing each
     * result at once. The finally closes the connection even when a query throws, and any failure
     * reaches the caller unchecked, leaving LAST_SUCCESS_HB_TS unchanged.
     */
    final void run() {
        try {
            // String.valueOf turns a null setting into the string null, so only a value equal to
            // true, ignoring case, skips the check.
            if (String.valueOf(UniqConfig.INSTANCE().getString("ydb.ya100.hb.isforbid", "false")).toLowerCase().equals("true")) {
                LOG.info("YdbSqlHeartBeat forbid ");
                return;
            }
            int hiveport = UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
            String host = UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            Connection con = DriverManager.getConnection(
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", (
                    "jdbc:hive2://" + host + ":" + hiveport + "/default")),
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", getSystemUser()),
                    UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd", ""));
            try {
            Statement stmt = con.createStatement();

            long bs = System.currentTimeMillis();
            String sql = ("select count(*) from " + UniqConfig.INSTANCE().ydbDefaultDatabase() + ".ydb_ya100_heartbeat limit 10");
            stmt.executeQuery(sql).close();

            String pushdownSql = ("/*ydb.pushdown('->')*/select count(*) from y_system_service_check where ydbkv='mdrill.force:ydb_force_to_spark_mark' limit 30/*('<-')pushdown.ydb*/");
            stmt.executeQuery(pushdownSql).close();
            
            stmt.close();
            long sqlover = System.currentTimeMillis();
            LOG.info("YdbSqlHeartBeat timetake:create heartbeat :" + (sqlover - bs) + ",sparksql:" + sql + "," + pushdownSql);
            } finally {
                con.close();
            }
            LAST_SUCCESS_HB_TS.set(System.currentTimeMillis());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
