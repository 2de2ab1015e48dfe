/*
 * Builds a day-by-day partition list for a date range. setStartDate and setEndDate parse a
 * yyyyMMdd day, with dashes removed first, into millisecond bounds. addPartitions appends one
 * array holding the marker "ydb.partions" and then every day in the range, and afterwards clears
 * both bounds.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class PartitionDateRange {
    long startTime;
    long endTime;
    static long ONE_DAY_MILLIS = 86400000L;

    public PartitionDateRange() {
        this.startTime = 0L;
        this.endTime = 0L;
    }

    public void setStartDate(String batchDate, boolean start) throws ParseException {
        Date d = DateFormatUtils.DateFormat.get_yyyyMMdd().parse(batchDate.replaceAll("-", ""));
        long s = 0L;
        // A false flag makes the start exclusive by moving it to the following day.
        if(!start) {
            s = ONE_DAY_MILLIS;
        }

        this.startTime = d.getTime() + s;
    }

    public void setEndDate(String batchDate, boolean end) throws ParseException {
        Date d = DateFormatUtils.DateFormat.get_yyyyMMdd().parse(batchDate.replaceAll("-", ""));
        long s = 0L;
        // A false flag makes the end exclusive by moving it back one day.
        if(!end) {
            s = ONE_DAY_MILLIS;
        }

        this.endTime = d.getTime() - s;
    }

    public void addPartitions(JSONArray json) {
        // Zero marks an unset bound; if either bound is unset, nothing is appended and both bounds
        // are kept.
        if(this.startTime > 0L && this.endTime > 0L) {
            ArrayList keys = new ArrayList();

            // Adding a day to endTime makes the end day inclusive: equal bounds give one day, and
            // a start past the end gives only the marker.
            for(keys.add("ydb.partions"); this.startTime < this.endTime + ONE_DAY_MILLIS; this.startTime += ONE_DAY_MILLIS) {
                keys.add(DateFormatUtils.DateFormat.get_yyyyMMdd().format(new Date(this.startTime)));
            }

            json.put(keys);
            this.startTime = 0L;
            this.endTime = 0L;
        }

    }
}
