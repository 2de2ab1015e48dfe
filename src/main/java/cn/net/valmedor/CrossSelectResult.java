/*
 * Holds one cross-select result: a count that starts at zero, a record count, term values, and the
 * export sender fixed at construction.
 */
package cn.net.valmedor;

import java.util.ArrayList;

public class CrossSelectResult {
  public int count;
  public TopNRecordCount recordCount;
  public ArrayList<TopNTermValue> termValues;
  final ExportSender exportSender;

  public CrossSelectResult(ExportSender exportSender) {
    this.exportSender = exportSender;
    count=0;
  }

  @Override
  public String toString() {
    return "TopNResult [recordcount=" + recordCount + ", list=" + termValues + "]";
  }
}
