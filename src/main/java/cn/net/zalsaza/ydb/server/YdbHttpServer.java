/*
 * Starts an embedded Jetty HTTP server that serves optional static web folders and a fixed set of
 * servlets. StartByYa100 sets the form size limit and the thread pool, adds static contexts for
 * /view and /html when their base folders are known, then builds a root context with sessions. In
 * that context each servlet class is mapped to every URL pattern in its static array, and a
 * catch-all servlet is added last. Both entry points load the YAML configuration through
 * UniqConfig before starting, then join the returned server, which is already started.
 */
package cn.net.zalsaza.ydb.server;

import cn.net.zalsaza.ydb.handle.more.MoreSqlServlet;
import cn.net.zalsaza.ydb.handle.more.PageSqlServlet;
import cn.net.zalsaza.ydb.upload.UploadHdfsTrunk;
import cn.net.zalsaza.ydb.upload.UploadSqlServlet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.DefaultServlet;
import cn.net.valmedor.LoginServlet;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.Delayer;
import cn.net.valmedor.ConfigServlet;
import cn.net.valmedor.StatusServlet;
import cn.net.valmedor.ExecIdIndexServlet;
import cn.net.valmedor.InsertAutoTableServlet;
import cn.net.valmedor.InsertTableServlet;
import cn.net.valmedor.SparkSqlServlet;
import cn.net.valmedor.SchemaServlet;
import cn.net.valmedor.QueryServlet;
import cn.net.valmedor.ExportServlet;
import cn.net.valmedor.BackupServlet;
import cn.net.valmedor.FileServlet;
import cn.net.valmedor.DownloadServlet;
import cn.net.valmedor.ViewServlet;
import cn.net.valmedor.LogServlet;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

/**
 * ydb服务器 基于jetty
 */
public class YdbHttpServer {
    public static final Logger logger = Logger.getLogger("zalsaza.YdbHttpServer");

    /**
     * Only main2 assigns this, from its argument. Starting through main or calling StartByYa100
     * directly leaves it at 0.
     */
    public static volatile int port = 0;

    /**
     * Holds the flag passed to the most recent StartByYa100 call.
     */
    public static boolean isRunonYa100 = false;

    /**
     * Builds, starts and returns the server, so callers only need join() or stop(). A stormHome of
     * null skips the /view static context.
     */
    public static Server StartByYa100(int port, String stormHome, boolean isRunonYa100) throws Exception {
        YdbHttpServer.isRunonYa100 = isRunonYa100;
        // 设置最大的post数据 120M
        System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "120000000");


        Server server = new Server(port);
        // Allows up to 5000 request threads and keeps at least 2 alive, so heavy concurrent load
        // grows the pool instead of queueing early.
        QueuedThreadPool tp = new QueuedThreadPool();
        tp.setMaxThreads(5000);
        tp.setMinThreads(2);
        server.setThreadPool(tp);

        if (stormHome != null) {
            logger.info("webapp" + stormHome);
            ResourceHandler resHandler_view = new ResourceHandler();
            // Files are served from the webapp folder under stormHome. For example, a stormHome of
            // /opt/s serves /view/a.js from /opt/s/webapp/a.js.
            resHandler_view.setResourceBase(stormHome + "/webapp");

            ContextHandler context_view = new ContextHandler();
            context_view.setContextPath("/view");
            context_view.setHandler(resHandler_view);

            server.addHandler(context_view);
        }

        // The /html context exists only when the YA100_HOME environment variable is set. Its files
        // come from the html folder below that path.
        String YA100_HOME = System.getenv("YA100_HOME");
        if (YA100_HOME != null) {
            logger.info("webapp" + YA100_HOME);
            ResourceHandler resHandler_html = new ResourceHandler();
            resHandler_html.setResourceBase(YA100_HOME + "/html");

            ContextHandler context_html = new ContextHandler();
            context_html.setContextPath("/html");
            context_html.setHandler(resHandler_html);

            server.addHandler(context_html);
        }

        // This constructor attaches the context to the server itself, so it needs no addHandler
        // call. SESSIONS gives every servlet below access to HTTP sessions.
        Context context = new Context(server, "/", Context.SESSIONS);


        // urlPatterns and paramValues are parallel arrays. Each pattern gets its own QueryServlet
        // built with the value at the same index, so paramValues must be at least as long as
        // urlPatterns.
        for (int i = 0; i < QueryServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new QueryServlet(QueryServlet.paramValues[i])), QueryServlet.urlPatterns[i]);
        }
        for (int i = 0; i < ExportServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new ExportServlet()), ExportServlet.urlPatterns[i]);
        }

        // Uses the same parallel-array scheme as QueryServlet: one validator per pattern, each
        // with its matching parameter.
        for (int i = 0; i < CreateSqlValidator.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new CreateSqlValidator(CreateSqlValidator.paramValues[i])), CreateSqlValidator.urlPatterns[i]);
        }

        // These classes list their mappings in PATH rather than urlPatterns. Each entry still gets
        // a fresh servlet instance.
        for (int i = 0; i < MoreSqlServlet.PATH.length; i++) {
            context.addServlet(new ServletHolder(new MoreSqlServlet()), MoreSqlServlet.PATH[i]);
        }
        for (int i = 0; i < PageSqlServlet.PATH.length; i++) {
            context.addServlet(new ServletHolder(new PageSqlServlet()), PageSqlServlet.PATH[i]);
        }

        for (int i = 0; i < SparkSqlServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new SparkSqlServlet()), SparkSqlServlet.urlPatterns[i]);
        }

        for (int i = 0; i < SchemaServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new SchemaServlet()), SchemaServlet.urlPatterns[i]);
        }

        for (int i = 0; i < LoginServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new LoginServlet()), LoginServlet.urlPatterns[i]);
        }


        for (int i = 0; i < StatusServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new StatusServlet()), StatusServlet.urlPatterns[i]);
        }

        for (int i = 0; i < Delayer.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new Delayer()), Delayer.urlPatterns[i]);
        }

        for (int i = 0; i < BackupServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new BackupServlet()), BackupServlet.urlPatterns[i]);
        }
        for (int i = 0; i < ConfigServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new ConfigServlet()), ConfigServlet.urlPatterns[i]);
        }

        for (int i = 0; i < DownloadServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new DownloadServlet()), DownloadServlet.urlPatterns[i]);
        }
        for (int i = 0; i < ViewServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new ViewServlet()), ViewServlet.urlPatterns[i]);
        }

        for (int i = 0; i < ExecIdIndexServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new ExecIdIndexServlet()), ExecIdIndexServlet.urlPatterns[i]);
        }
        for (int i = 0; i < FileServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new FileServlet()), FileServlet.urlPatterns[i]);
        }
        for (int i = 0; i < LogServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new LogServlet()), LogServlet.urlPatterns[i]);
        }
        for (int i = 0; i < InsertTableServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new InsertTableServlet()), InsertTableServlet.urlPatterns[i]);
        }
        for (int i = 0; i < InsertAutoTableServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new InsertAutoTableServlet()), InsertAutoTableServlet.urlPatterns[i]);
        }

        for (int i = 0; i < UploadHdfsTrunk.PATH.length; i++) {
            context.addServlet(new ServletHolder(new UploadHdfsTrunk()), UploadHdfsTrunk.PATH[i]);
        }
        for (int i = 0; i < UploadSqlServlet.PATH.length; i++) {
            context.addServlet(new ServletHolder(new UploadSqlServlet()), UploadSqlServlet.PATH[i]);
        }


        for (int i = 0; i < SparkSqlServlet.urlPatterns.length; i++) {
            context.addServlet(new ServletHolder(new SparkSqlServlet()), SparkSqlServlet.urlPatterns[i]);
        }


        System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "120000000");
        context.addServlet(new ServletHolder(new DefaultServlet()), "/*");

        server.start();
        return server;
    }


    /**
     * Starts on the fixed port 8080 with storm.home taken from a system property. join() blocks
     * the main thread until the server stops.
     */
    public static void main(String[] args) throws Exception {
        UniqConfig.initByYamlConf();
        YdbHttpServer.StartByYa100(8080, System.getProperty("storm.home"), false).join();
    }


    public static void main2(String[] args) throws Exception {
        // Exits with a usage message when no port argument is given.
        if (args.length <= 0) {
            System.err.println("arguments: port");
            return;
        }
        String stormHome = System.getProperty("storm.home");
        // A non-numeric argument makes parseInt throw NumberFormatException before any
        // configuration is loaded.
        port = Integer.parseInt(args[0]);


        UniqConfig.initByYamlConf();
        // Uses the parsed port, so "9090" as the first argument serves on 9090.
        YdbHttpServer.StartByYa100(port, stormHome, false).join();

    }


}
