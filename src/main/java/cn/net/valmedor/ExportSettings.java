/*
 * Plain holder for an export start value and end value, each stored with its own boolean flag;
 * setStart and setEnd overwrite one value and flag pair at a time.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;

public class ExportSettings {
    boolean startFlag;
    String startValue;
    boolean endFlag;
    String endValue;

    public ExportSettings() {
    }

    public void setStart(String value, boolean flag) {
        this.startValue = value;
        this.startFlag = flag;
    }

    public void setEnd(String value, boolean flag) {
        this.endValue = value;
        this.endFlag = flag;
    }

    public void fillJson(JSONArray json) {
    }
}
