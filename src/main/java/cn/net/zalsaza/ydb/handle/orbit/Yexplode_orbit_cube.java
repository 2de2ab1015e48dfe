package cn.net.zalsaza.ydb.handle.orbit;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;

/**
 * Yexplode_orbit_cube(orbit): one row for every place with every later place of the orbit, not
 * only the next one: [a,b,c] gives (a,b), (a,c), (b,c).
 */
public class Yexplode_orbit_cube extends OrbitUDTF {
	@Override
	void explode(List<String> orbit) throws HiveException {
		for (int i = 0; i < orbit.size(); i++) {
			for (int j = i + 1; j < orbit.size(); j++) {
				forward(new Object[] { orbit.get(i), orbit.get(j) });
			}
		}
	}
}
