/*
 * Wraps an Object array in a public, replaceable field.
 */
package cn.net.valmedor;

public class ObjectArrayHolder
{
  public Object[] items;
}
