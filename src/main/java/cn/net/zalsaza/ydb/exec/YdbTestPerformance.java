/*
 * Load-tests a Hive JDBC endpoint by running a set number of queries from a script over a shared
 * pool of connections, then printing the total time and queries per second. start parses the URL,
 * the user and the -f, -n and -c options, and parseSqlFile and handleSqlCmd flatten the script
 * into one statement list. executeSql fills the connection queue, submits queryCount tasks to a
 * fixed thread pool and waits for them. Each task borrows a connection from queue and puts it back
 * afterwards, so at most connPoolNum queries run at once.
 */
package cn.net.zalsaza.ydb.exec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class YdbTestPerformance
{

	public static void main(String[] args) throws IOException
	{
		new YdbTestPerformance().start(args);
	}
	String connstr;
	String connuser;
	/**
	 * start always replaces both field defaults, using 10 for -n and 2 for -c when those options
	 * are absent.
	 */
	int queryCount = 1000;
	int connPoolNum = 50;

	public void start(String[] args) throws IOException
	{
		
		// The first two arguments are the URL and the user. The remaining ones are scanned for -f,
		// -n and -c, each taking the next argument as its value; other arguments are skipped.
		Deque<String> q = new ArrayDeque<String>(Arrays.asList(args));
		
		connstr = q.poll();
		connuser = q.poll();
		
		String aram = q.poll();
		while (aram != null)
		{
			if (aram.trim().equals("-f"))
			{
				params.put("-f", q.poll());
			}
			if (aram.trim().equals("-n"))
			{
				params.put("-n", q.poll());
			}
			if (aram.trim().equals("-c"))
			{
				params.put("-c", q.poll());
			}
			
			aram = q.poll();
		}
		// This runs before the defaults are filled in, so it shows only the options actually
		// given.
		System.out.println(params.toString());
		if(!params.containsKey("-c"))
		{
			params.put("-c", "2");
		}
		if(!params.containsKey("-n"))
		{
			params.put("-n", "10");
		}
				
		connPoolNum = Integer.parseInt(params.get("-c"));
		queryCount = Integer.parseInt(params.get("-n"));
		// The capacity equals the pool size, and every connection in use was taken from the queue
		// first, so putting one back never finds the queue full.
		queue = new LinkedBlockingQueue<Connection>(connPoolNum);
		if (params.get("-f") != null)
		{
			parseSqlFile(new File(params.get("-f")));
		}
		executeSql();

	}
	private ArrayList<String> mSqls = new ArrayList<String>();
	LinkedBlockingQueue<Connection> queue;
        HashMap<String,String> params = new HashMap<>();

	private void handleSqlCmd(String data)
	{//按 --#nextsession#-- 分段，每段内按 ; 拆分sql，全部放入同一个列表
		String keystr = "ydb@split@str@frocmd";
		String[] cmds = data.replaceAll("\\\\;", keystr).split("--#nextsession#--");
		for (String cmd1 : cmds)
		{
			if (cmd1.trim().isEmpty())
			{
				continue;
			}
			ArrayList<String> l = new ArrayList<String>();
			for (String sql1 : cmd1.split(";"))
			{
				if (sql1.trim().isEmpty())
				{
					continue;
				}
				sql1 = sql1.replaceAll(keystr, "\\\\;");
				l.add(sql1);
			}
			if (l.size() > 0)
			{
				// Session boundaries are not kept here: all statements go into one list that the
				// queries cycle through.
				mSqls.addAll(l);
			}
		}
	}

	private byte[] toByteArray(File file) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			int bufSize = 1024;
			byte[] buffer = new byte[bufSize];
			int len = 0;
			while (-1 != (len = in.read(buffer, 0, bufSize)))
			{
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			bos.close();
		}
	}

	private void parseSqlFile(File file) throws IOException
	{
		byte[] b = toByteArray(file);
		String maybesql = new String(b, "utf-8");
		String[] sqlarr = maybesql.split("\n");
		StringBuffer sb = new StringBuffer();
		for (String s : sqlarr)
		{
			if ((!s.trim().startsWith("--")) || (s.trim().startsWith("--#")))
			{
				if (!s.trim().startsWith("#"))
				{
					sb.append(s).append("\n");
				}
			}
		}
		handleSqlCmd(sb.toString());
	}

	/**
	 * Opens up to connPoolNum connections into queue. A connection that fails to open is printed
	 * and skipped, so the queue can end up shorter or empty.
	 */
	public void createConnectionPool()
	{

		for (int i = 0; i < connPoolNum; i++)
		{
			Connection connection = null;
			try
			{
				Class.forName("org.apache.hive.jdbc.HiveDriver");
				connection = DriverManager.getConnection(connstr, connuser, "");
				queue.add(connection);
			}
			catch (SQLException | ClassNotFoundException e)
			{
				e.printStackTrace();
			}

		}

	}

	private void executeSql()
	{
		if (mSqls.size() == 0)
		{
			return;
		}
		try
		{
			Class.forName("org.apache.hive.jdbc.HiveDriver");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		createConnectionPool();
		// With no connection, no task could ever take one, so the run stops before any thread is
		// created.
		if (queue.isEmpty())
		{
			return;
		}
		try
		{

			long st = System.currentTimeMillis();
			LinkedBlockingQueue<Runnable> q = new LinkedBlockingQueue<>();
			// Fixed pool of connPoolNum threads with an unbounded task queue q; the submit loop
			// below throttles itself by checking q.
			ExecutorService executor = new ThreadPoolExecutor(connPoolNum, connPoolNum, 0L, TimeUnit.MILLISECONDS, q);
			int sqlSize = mSqls.size();
			// Progress is printed for every lmod-th query, never more often than every tenth. With
			// -n 1000, lmod is 100 (queries 0, 100, ...); with -n 10, lmod is 10, so only query 0
			// is printed.
			int lmod=Math.max(queryCount/10, 10);
			// 执行查询

			for (int i = 0; i < queryCount; i++)
			{
				// Statements are used round-robin: with 3 statements, query i runs statement i%3.
				final String s=mSqls.get(i%sqlSize);
				final int i1=i;
				if(i%100==0){
                                    // Every 100 submissions, the loop sleeps while more than 10000
                                    // tasks are waiting, which bounds memory for a large -n.
                                    while(q.size() > 10000){Thread.sleep(100);} 
                                }
				executor.submit(new Runnable()
				{
					public void run()
					{
						try
						{
                        // Blocks until some other task returns a connection.
                        Connection con = queue.take();
							try
							{
							Statement stmt = con.createStatement();
							try
							{
							ResultSet res = stmt.executeQuery(s);
							ResultSetMetaData meta = res.getMetaData();
							// Only the first row is fetched, so the measured work is executing the
							// query and reading one row, not the full result.
							res.next();
							res.close();
							if(i1%lmod == 0)
							{
								System.out.println("finish " + i1 + "," + meta.getColumnCount() + "," + s);
							}
							}
							finally
							{
								stmt.close();
							}
							}
							finally
							{
								queue.add(con);
							}
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
						catch (InterruptedException e)
						{
							// Restores the interrupt flag. take() threw before a connection was
							// obtained, so there is nothing to return to the queue.
							Thread.currentThread().interrupt();
						}
					}
				});
			}

			//等待所有任务都执行完
			executor.shutdown();
			// Waits up to 21600 seconds (six hours) for the queued tasks, and this wait is part of
			// the measured time.
			executor.awaitTermination(21600, TimeUnit.SECONDS);

			//计算总共耗时
			long time = System.currentTimeMillis() - st;
			System.out.println("total query num: " + queryCount + " total cost: " + time + " ");
			// Throughput is queryCount divided by elapsed seconds; failed queries count too. For
			// example, 1000 queries in 20000 ms give 50.0 per/secs.
			System.out.println((queryCount / (time * 1.0 / 1000.0)) + " per/secs");

		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
}
