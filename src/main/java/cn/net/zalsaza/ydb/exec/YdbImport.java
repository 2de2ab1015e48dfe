/*
 * Loads a text or JSON file into a table partition by building one insert statement and running it
 * through YdbCmd. The constructor turns command-line flags into the params map and fills in
 * defaults. execute then resolves the input path, copying a local file into a per-session
 * directory on the Hadoop file system when -local is given. It assembles the SQL from params,
 * sends it over a Hive JDBC URL and removes any copied directory afterwards.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class YdbImport {
	public static void main(String args[]) throws UnsupportedEncodingException {
		UniqConfig.initByYamlConf();
		new YdbImport(args).execute();
	}

	HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Flags are matched after trimming and may come in any order. A flag that takes a value
	 * consumes the next argument whatever it is, and the plain value flags store null when none is
	 * left. A repeated flag keeps its last value, and unrecognised arguments are skipped.
	 */
	public YdbImport(String[] args) throws UnsupportedEncodingException {
		ArrayDeque<String> argList = new ArrayDeque<String>(Arrays.asList(args));
		for (String next = argList.poll(); next != null; next = argList.poll()) {
			if (next.trim().equals("-t") || next.trim().equals("-table")) {
				params.put("-table", argList.poll());
			}
			if (next.trim().equals("-local")) {
				params.put("-local", "true");
			}
			if (next.trim().equals("-p") || next.trim().equals("-partion")) {
				params.put("-partion", argList.poll());
			}
			if (next.trim().equals("-fl") || next.trim().equals("-fields")) {
				params.put("-fields", argList.poll());
			}
			if (next.trim().equals("-f") || next.trim().equals("-file")) {
				params.put("-file", argList.poll());
			}
			if (next.trim().equals("-tp") || next.trim().equals("-type")) {
				params.put("-type", argList.poll());
			}
			if (next.trim().equals("-ov") || next.trim().equals("-overwrite")) {
				params.put("-overwrite", "overwrite");
			}
			if (next.trim().equals("-cond") || next.trim().equals("-condition")) {
				// The condition and -otherfl values are URL-decoded as UTF-8, so characters such
				// as spaces or quotes can be passed percent-encoded.
				params.put("-condition", URLDecoder.decode(argList.poll(),"utf-8"));
			}
			if (next.trim().equals("-sp") || next.trim().equals("-split")) {
				params.put("-split", argList.poll());
			}
			if (next.trim().equals("-otherfl")) {
				params.put("-otherfl", URLDecoder.decode(argList.poll(),"utf-8"));
			}
		}
		// The defaults are a comma separator, partition ydb_default_partion, an empty condition
		// and insert into rather than overwrite. -table, -file, -fields and -type have no default.
		if (params.containsKey("-split") == false) {
			params.put("-split", ",");
		}
		if (params.containsKey("-partion") == false) {
			params.put("-partion", "ydb_default_partion");
		}
		if (params.containsKey("-condition") == false) {
			params.put("-condition", "");
		}
		if (params.containsKey("-overwrite") == false) {
			params.put("-overwrite", "into");
		}
		System.out.println(params.toString());
	}

	@SneakyThrows
	public void execute() {
		final Configuration hadoopconf = new Configuration();
		HadoopUtil.grabConfiguration(new String[] {
				UniqConfig.INSTANCE().hadoopConfDir(), ".",
				System.getenv("HADOOP_CONF_DIR") }, hadoopconf);
		FileSystem srcFs = FileSystem.get(hadoopconf);

		Path fdestpath ;
		// String.valueOf turns a missing flag into the text null, so only an explicit -local makes
		// this true.
		if (String.valueOf(params.get("-local")).toLowerCase().equals("true")) {
			// A random UUID without dashes gives each import its own upload directory under the
			// configured upload path.
			String sessionUID = UUID.randomUUID().toString().replaceAll("-", "");
			String tmpp = UniqConfig.INSTANCE().FileUploadPath();
			fdestpath = new Path(tmpp + "/chunks/session_import_" + sessionUID);

			srcFs.mkdirs(fdestpath);
			srcFs.copyFromLocalFile(new Path(params.get("-file")), fdestpath);
		} else {
			fdestpath = new Path(params.get("-file"));
		}

		// escape single quotes in the condition, keeping already escaped ones intact
		String escapedQuote = "\\\\'";
		String quotePlaceholder = "@@ydb@quot@@ydb@";
		String insert = "";
		insert += " insert ";
		insert += params.get("-overwrite");
		insert += "  table ydbpartion ";
		// For example, the condition a'b\'c becomes a\'b\'c. The already escaped quote is parked
		// as the placeholder, bare quotes get a backslash, and then the placeholder returns as an
		// escaped quote, so no quote is escaped twice.
		insert += " select '" + params.get("-table") + "', '" + params.get("-partion") + "', '"
				+ (params.get("-condition").replaceAll(escapedQuote, quotePlaceholder).replaceAll("'", escapedQuote).replaceAll(quotePlaceholder, escapedQuote))
				+ "',";

		insert += " YROW( ";
		// JSON input passes each line as is; any other type splits the line with YSPLITROW using
		// the separator and the -fields list.
		if (String.valueOf(params.get("-type")).toLowerCase().equals("json")) {
			insert += " 's1@json',line ";
		} else {
			insert += " 's1@json',YSPLITROW(line,'" + params.get("-split") + "','" + params.get("-fields")
					+ "') ";
		}
		
		if (params.containsKey("-otherfl")) {
			insert += " " + params.get("-otherfl") + " ";
		}
		insert += "   )";
		insert+=" from ydb_loadtxt_withinfo where Ylocation('"+Utils.pathToString(fdestpath)+"')";
		
		String sp = System.getenv("YDB_DRIVER_PORT");
		// The port is YDB_DRIVER_PORT, or 10000 when that is unset, unless the configuration sets
		// hive.server2.thrift.port. A configured connection string replaces the whole URL built
		// from host and port.
		int JDBC_JSQL_PORT = UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", Integer.parseInt(sp==null?"10000":sp));
		String bindGostIP = UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
		String uri = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr",
				("jdbc:hive2://"+bindGostIP+":"+JDBC_JSQL_PORT+"/default"));
		String username = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser",YdbSqlHeartBeat.getSystemUser());
		
		// YdbCmd receives the URL, the user and the statement after -c, and runs in this process,
		// so the uploaded copy still exists while it executes.
		String[] args = new String[]{uri,username,"-c",insert};
		System.out.println(Arrays.toString(args));
		try {
			YdbCmd.main(args);
		} finally {
			// This runs whether YdbCmd.main returns normally or throws. A non-local -file is never
			// deleted.
			if (String.valueOf(params.get("-local")).toLowerCase().equals("true")) {
				srcFs.delete(fdestpath, true);
			}
		}
	}

}
