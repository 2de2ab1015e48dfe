package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads tables and partitions from the index folders (PartitionPath): a table is a folder under
 * UniqConfig.TableBasePath(), a partition a folder under its table. Names come sorted; a missing
 * folder gives nothing.
 */
public class PartitionStatReader {

	@SneakyThrows
	private static List<String> listDirs(String path) {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		List<String> names = new ArrayList<String>();
		Path p = new Path(path);
		if (!fs.exists(p)) {
			return names;
		}
		for (FileStatus st : fs.listStatus(p)) {
			if (st.isDirectory()) {
				names.add(st.getPath().getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public static String[] listTables() {
		return listDirs(UniqConfig.INSTANCE().TableBasePath()).toArray(new String[0]);
	}

	public static String[] listTableNames() {
		return listTables();
	}

	/** partition name -> partition path */
	public static LinkedHashMap<String, String> listPartitions(String table) {
		LinkedHashMap<String, String> rtn = new LinkedHashMap<String, String>();
		for (String partition : listDirs(PartitionPath.tablePath(table))) {
			rtn.put(partition, PartitionPath.partitionPath(table, partition));
		}
		return rtn;
	}

	/** partition name -> number of shard folders in it */
	public static LinkedHashMap<String, Long> read(String table) {
		LinkedHashMap<String, Long> rtn = new LinkedHashMap<String, Long>();
		for (String partition : listDirs(PartitionPath.tablePath(table))) {
			rtn.put(partition, (long) listDirs(PartitionPath.partitionPath(table, partition)).size());
		}
		return rtn;
	}
}
