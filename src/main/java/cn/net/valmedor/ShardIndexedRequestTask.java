/*
 * Sends one pre-serialized request to a single worker over a plain TCP socket and returns the
 * worker's reply as a map, never throwing: any failure becomes an error map. Both directions use a
 * 4-byte length followed by that many bytes. Non-zero status codes from the reply, or a failure,
 * are also written into the networkCode and code references that sendRequestToShards shares among
 * all tasks of one request, so the last task to write wins.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.SocketUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class ShardIndexedRequestTask implements Callable<Object>{
	final String work;
	final byte[] data;
	final String requestid;
	final int index;
	final ModifiableSolrParams p;
	final AtomicReference networkCode ;
	final AtomicReference code;
	final ShardRequester requester;
	ShardIndexedRequestTask(final ShardRequester requester,final String work,final byte[] data, 			
			final String requestid,final int index,final ModifiableSolrParams p,
			AtomicReference networkCode,
			AtomicReference code){
		this.requester = requester;
		this.work=work;
		this.data=data;
		this.requestid=requestid;
		this.index=index;
		this.p=p;
		this.networkCode=networkCode;
		this.code=code;
	}

	@Override
	public Object call() {
		HashMap<String, Object> r=null;
		Socket s = null;
		try {
			long starttime = System.currentTimeMillis();
			// work must be "host:port"; a missing port or a bad number throws and ends in the
			// error map.
			String[] w_split = work.split(":");

			s = new Socket();

			s.setTcpNoDelay(UniqConfig.INSTANCE().tcpNoDelay());
			// Linger on with a zero timeout makes close discard unsent data and reset the
			// connection instead of waiting.
			s.setSoLinger(true, 0);
			s.setReuseAddress(true);
			// requestTimeout is taken as seconds; a read that waits longer throws.
			s.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
			InetSocketAddress address = new InetSocketAddress(
					SocketUtils.getAddressByIp(w_split[0]), Integer
							.parseInt(w_split[1]));
			s.connect(address);

			DataOutputStream dou = ShardRequester.openDataOutput(s);
			DataInputStream dos = ShardRequester.openDataInput(s);

			dou.writeInt(data.length);
			dou.write(data);

			int size = dos.readInt();
			// Shadows the data field, which held the request. Reads go in chunks of at most 1024
			// bytes: a 2500-byte reply takes 1024, 1024, then 452.
			byte[] data = new byte[size];
			int start = 0;
			while (start < data.length) {
				int len = Math.min(1024, data.length - start);
				dos.readFully(data, start, len);
				start += len;
			}

			dou.close();
			dos.close();
			s.close();

			r = (HashMap<String, Object>) Utils.deserialize(data);

			long endtime = System.currentTimeMillis();

			if (ShardRequester.logger.isDebugEnabled()) {
				ShardRequester.logger.debug("request work " + requestid + "," + index + ","
						+ work.toString() + "," + (endtime - starttime) + ","
						+ p.get(SqlParser.globalIdConfKey));
			}

			// Only non-zero codes are copied out; the put stores the code back as a String.
			if (r.containsKey("networkcode")) {
				String code = String.valueOf(r.get("networkcode"));
				if (!"0".equals(code)) {
					networkCode.set(String.valueOf(r.get("networkcode")));
					r.put("networkcode", code);
				}
			}
			if (r.containsKey("code")) {
				String code = String.valueOf(r.get("code"));
				if (!"0".equals(code)) {
					this.code.set(String.valueOf(r.get("code")));
					r.put("code", code);
				}
			}
			return r;
		} catch (Throwable e1) {
			HashMap<String, Object> r1 = new HashMap<String, Object>();
			networkCode.set("sendrequest");
			r1.put("networkcode", "sendrequest");
			r1.put("code", 1);
			this.code.set("1");
			String exceptionstr = e1.toString();
			r1.put("msg", exceptionstr);
			r1.put("errorwork", String.valueOf(work));
			ShardRequester.logger.error("shard exception " + requestid + "," + index + ":" + work.toString(), e1);
			return r1;

		} finally {
			// Runs after a normal close too; closing an already closed socket has no effect.
			if (s != null) {
				try {
					s.close();
				} catch (Exception e2) {
				}
			}
		}
	}
}
