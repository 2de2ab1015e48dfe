/*
 * Reads column metadata for one table through JDBC and returns it as string rows, with a header
 * row first. Only an Oracle driver is set up, and desc opens and closes its own connection on each
 * call.
 */
package cn.net.zalsaza.ydb.etl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class SqlServer {
  private static Logger LOG = Logger.getLogger("zalsaza.SqlServer");
  String driver;
  String url;
  String user;
  String password;

  /**
   * type is compared ignoring case, so "oracle" is accepted too, and any other type throws.
   */
  SqlServer(String type,String url,String user,String password) throws Exception{
    if ("ORACLE".equalsIgnoreCase(type)){
      this.driver="oracle.jdbc.driver.OracleDriver";
      this.user=user;
      this.password=password;
      this.url=url;
    }else{
      throw new Exception("not supprted JDBC type");
    }
  };




  @SneakyThrows
  public List<String[]> desc(String tableName){
    List<String[]> lstdesc= new ArrayList<String[]>();
    Class.forName(driver);
    Connection conn = DriverManager.getConnection(url, user, password);
    try {
    DatabaseMetaData metaData = conn.getMetaData();
    String esc = metaData.getSearchStringEscape();
    // The name is uppercased and LIKE-escaped so '_' and '%' match literally. The escape string is
    // doubled first, or the escapes added after it would be doubled as well. '%' as schema and
    // column pattern means any schema and all columns.
    ResultSet columns = metaData.getColumns(null,"%", tableName.toUpperCase().replace(esc, esc+esc).replace("_", esc+"_").replace("%", esc+"%"), "%");
    // 获取列的相关信息.
    ResultSetMetaData rsmd=columns.getMetaData();

    // 获取列的数量
    int col_len=rsmd.getColumnCount();

    // Holds the 1-based index of the TABLE_SCHEM column, or -1 if the result has none.
    int usernamePosition=-1;

    String [] header=new String[col_len];
    for (int i=0; i<col_len; i++){
      String col_name = rsmd.getColumnName(i+1);
      if (col_name.toUpperCase().equals("TABLE_SCHEM")){
        usernamePosition=i+1;
      }

      header[i]=col_name;
    }

    LOG.info("desc:0:"+Arrays.toString(header));
    lstdesc.add(header);
    // 循环输出表的各个字段及其属性
    while (columns.next()) {
      String [] row=new String[col_len];
      boolean ismyuser=false;
      for (int i=0; i<col_len; i++){
        // Null values, and values whose read throws, are stored as the two characters \N.
        try {
          String col_value = columns.getString(i + 1);
          if (usernamePosition==i+1 && col_value.toUpperCase().equals(user.toUpperCase()))
            ismyuser=true;

            row[i] = col_value == null ? "\\N" : col_value;
        }catch (Throwable e){
          LOG.info("getString:"+(i+1),e);
          row[i]="\\N";
        }
      }

      LOG.info("desc:1:"+Arrays.toString(row));
      // 判断是否是自己用户的表
      if (ismyuser || usernamePosition<0){
        lstdesc.add(row);
      }
    }

    if (columns != null){
      columns.close();
    }
    } finally {
      if (conn != null) {
        conn.close();
      }
    }

    return lstdesc;
  }
}
