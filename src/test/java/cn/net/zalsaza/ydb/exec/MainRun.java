package cn.net.zalsaza.ydb.exec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a command-line main the way a user does and hands back what it printed on standard output.
 */
public class MainRun {
	public interface Main {
		void run() throws Exception;
	}

	public static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "utf-8"));
		try {
			main.run();
		} finally {
			System.out.flush();
			System.setOut(old);
		}
		String s = buf.toString("utf-8");
		old.print(s);
		return s;
	}
}
