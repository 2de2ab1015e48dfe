/*
 * Callback given each list's current doc, the candidate doc and term frequencies.
 */
package cn.net.valmedor;

public interface LookalikeMatchHandler {
    public boolean accept(int[] currentDocs, int doc , int[] freqs);

}
