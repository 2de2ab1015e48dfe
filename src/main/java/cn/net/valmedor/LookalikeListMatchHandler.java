/*
 * Callback deciding a candidate doc from per-list positions, thresholds and weights.
 */
package cn.net.valmedor;

public interface LookalikeListMatchHandler {
  public boolean accept(int[] currentDocs, int doc , int mincount,int minability,int[] weight);

}
