package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.bluewhale.core.cluster.MemInfo;

import org.junit.Test;

public class YdbServiceChecksTest {

	@Test
	public void gcCheckEndsOnlyAfterTwentyOneLowMemoryChecksInARow() {
		// this test JVM has plenty of heap free
		assertFalse(YdbServiceGCCheckServer.isLowMemory(MemInfo.getFreePercent()));
		assertTrue(YdbServiceGCCheckServer.isLowMemory(4.9));

		YdbServiceGCCheckServer.countCheck(false);
		for (int i = 0; i < 20; i++) {
			assertFalse(YdbServiceGCCheckServer.countCheck(true));
		}
		assertTrue(YdbServiceGCCheckServer.countCheck(true));
		// one healthy check clears the count
		assertFalse(YdbServiceGCCheckServer.countCheck(false));
		assertFalse(YdbServiceGCCheckServer.countCheck(true));
	}

	@Test
	public void shardCheckEndsAfterFiveMissesInARow() {
		YdbServiceShardCheckServer.countCheck(false);
		for (int i = 0; i < 4; i++) {
			assertFalse(YdbServiceShardCheckServer.countCheck(true));
		}
		assertTrue(YdbServiceShardCheckServer.countCheck(true));
		assertFalse(YdbServiceShardCheckServer.countCheck(false));
	}

	@Test
	public void sqlCheckEndsWhenTheLastHeartbeatIsOlderThanTheLimit() {
		assertFalse(YdbServiceSqlCheckServer.isSqlDead(600000, 600));
		assertTrue(YdbServiceSqlCheckServer.isSqlDead(600001, 600));
	}
}
