package cn.net.valmedor;

import java.util.UUID;

/**
 * Ids for workers and tasks: a random (type 4) UUID in its 36-character text form.
 */
public class UuidGenerator {
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
