/*
 * Holds one global, mutable integer limit, defaulting to ten million.
 */
package cn.net.valmedor;

public class LimitConfig {
	
	public static int maxValue = 10000000;

}
