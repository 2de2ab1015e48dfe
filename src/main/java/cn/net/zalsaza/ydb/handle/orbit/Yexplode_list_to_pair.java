package cn.net.zalsaza.ydb.handle.orbit;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;

/**
 * Yexplode_list_to_pair(orbit): one row per step of the orbit, each place with the next one:
 * [a,b,c] gives (a,b), (b,c).
 */
public class Yexplode_list_to_pair extends OrbitUDTF {
	@Override
	void explode(List<String> orbit) throws HiveException {
		for (int i = 0; i + 1 < orbit.size(); i++) {
			forward(new Object[] { orbit.get(i), orbit.get(i + 1) });
		}
	}
}
