package cn.net.valmedor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The merge log: every index merge (MergeTask) writes its steps here, apart from the worker log.
 */
public class MergerLog {
	public static Logger logger = LoggerFactory.getLogger("zalsaza.MergerLog");
}
