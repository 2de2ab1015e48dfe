package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * The worker's listening socket. Each connection carries one request as ShardIndexedRequestTask
 * sends it: an int length and the serialized parameter map; WorkerRequestHandler.handleRequest
 * answers it and the answer goes back as an int length and the serialized HashMap. start() also
 * registers the worker (its shard id and its address in the cluster state) so that the master
 * lists it.
 */
public class WorkerRequestServer {
	private static Logger logger = Logger.getLogger("zalsaza.WorkerRequestServer");
	final ServerSocket server;
	final ExecutorService handlers = Executors.newCachedThreadPool();
	final String host;
	final int shardId;
	volatile boolean running = true;

	private WorkerRequestServer(String host, int port, int shardId) throws IOException {
		this.host = host;
		this.shardId = shardId;
		this.server = new ServerSocket();
		this.server.setReuseAddress(true);
		this.server.bind(new InetSocketAddress(host, port));
	}

	/** Listens on host:port (port 0 picks a free one) and serves shard shardId. */
	public static WorkerRequestServer start(String host, int port, int shardId) throws IOException {
		final WorkerRequestServer s = new WorkerRequestServer(host, port, shardId);
		WorkerRegistry.addWorkerId(shardId);
		long now = System.currentTimeMillis();
		int bound = s.getPort();
		YdbWorkInfo info = new YdbWorkInfo(bound, WorkerRegistry.localAddress(), shardId, shardId, now);
		// the master connects to localip:port, so it names the address listened on
		info.localip = host;
		UniqConfig.getCluster().ydb_work_heartbeat(host + ":" + bound, info, new YdbMonitorInfo(bound, WorkerRegistry.localAddress(), shardId, shardId, now));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				s.acceptLoop();
			}
		}, "ydb_worker_socket_" + bound);
		t.setDaemon(true);
		t.start();
		logger.info("worker socket listens on " + host + ":" + bound + " shard " + shardId);
		return s;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	void acceptLoop() {
		while (running) {
			try {
				final Socket socket = server.accept();
				handlers.submit(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				if (running) {
					logger.error("accept", e);
				}
			}
		}
	}

	static void serve(Socket socket) {
		try {
			socket.setTcpNoDelay(UniqConfig.INSTANCE().tcpNoDelay());
			DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			byte[] request = new byte[dis.readInt()];
			dis.readFully(request);
			byte[] answer = WorkerRequestHandler.handleRequest(dis, dos, request);
			dos.writeInt(answer.length);
			dos.write(answer);
			dos.flush();
		} catch (Throwable e) {
			logger.error("worker request", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public void stop() throws IOException {
		running = false;
		server.close();
		handlers.shutdownNow();
	}
}
