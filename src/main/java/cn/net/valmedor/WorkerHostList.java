/*
 * Ordered list of worker host strings that the stage tasks read and pick a request target from.
 */
package cn.net.valmedor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkerHostList {
    List<String> items = new ArrayList();

    public WorkerHostList() {
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String s = "";

        String v;
        // The separator is empty for the first item and a comma afterwards, giving "a,b,c" with no
        // leading comma.
        for(Iterator iterator = this.items.iterator(); iterator.hasNext(); s = ",") {
            v = (String)iterator.next();
            sb.append(s).append(v);
        }

        return sb.toString();
    }

    public String pickRandom() {
        int size = this.items.size();
        // Scaling by ten times the size and then reducing modulo size always gives an index in
        // range; an empty list throws ArithmeticException here.
        int x = (int)(Math.random() * 10.0D * size);
        return this.items.get(x % size);
    }
}
