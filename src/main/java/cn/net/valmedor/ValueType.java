/*
 * Kinds of field value; MultiFieldReader marks a field as a string field by comparing its type
 * against string.
 */
package cn.net.valmedor;

public enum ValueType {
	UNSUPPORT, string, text, INT, FLOAT, LONG, DOUBLE;
}
