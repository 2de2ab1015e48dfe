/*
 * Checks whether a TCP service accepts connections, retrying up to 100 times.
 */
package cn.net.zalsaza.ydb.exec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class YdbServiceCheck {

    private static Logger LOG = Logger.getLogger("zalsaza.SparkExectors");

    public static void main(String[] args) {
    }

    /**
     * Returns true on the first attempt that connects, after closing its streams and socket. Each
     * failed attempt is logged and retried at once with no pause, and false comes only after 100
     * failures. The read timeout set here does not bound the connect itself.
     */
    public static boolean isSocketLive(String host, int port) {
        int start = 0;
        while (start < 100) {
            try {
                Socket s = new Socket(host, port);
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                InputStream in = s.getInputStream();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                        LOG.info("isSocketLive  close ", e);
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                        LOG.info("isSocketLive  close ", e);
                    }
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (Throwable e) {
                        LOG.info("isSocketLive  close ", e);
                    }
                }
                LOG.info("isSocketLive  succ ");
                return true;
            } catch (Throwable e) {
                LOG.info("isSocketLive  fail ", e);
                start++;
            }
        }
        return false;
    }
}
