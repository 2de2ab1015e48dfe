/*
 * Turns one SQL SELECT into an Adapter object using JSqlParser. It records the table name and its
 * index schema, the selected columns, the limit, the ORDER BY and GROUP BY columns, and a nested
 * JSON tree of the WHERE conditions. The constructor runs these steps in a fixed order. The table
 * step comes first so that adapter.schema is set before the WHERE step checks field types for
 * LIKE. The isQuot flag chooses between double and single quotes for every literal written into
 * the conditions.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.core.util.QueryCustomParser;
import cn.net.zalsaza.ydb.jdbc.ObjectExpression;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.SolrSchemaBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import net.sf.jsqlparser_javacc.expression.BinaryExpression;
import net.sf.jsqlparser_javacc.expression.Expression;
import net.sf.jsqlparser_javacc.expression.Function;
import net.sf.jsqlparser_javacc.expression.LongValue;
import net.sf.jsqlparser_javacc.expression.Parenthesis;
import net.sf.jsqlparser_javacc.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser_javacc.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser_javacc.parser.CCJSqlParserManager;
import net.sf.jsqlparser_javacc.schema.Column;
import net.sf.jsqlparser_javacc.schema.Table;
import net.sf.jsqlparser_javacc.statement.select.AllColumns;
import net.sf.jsqlparser_javacc.statement.select.OrderByElement;
import net.sf.jsqlparser_javacc.statement.select.PlainSelect;
import net.sf.jsqlparser_javacc.statement.select.Select;
import net.sf.jsqlparser_javacc.statement.select.SelectExpressionItem;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;

public class AdapterParser {
  private static Logger LOG = Logger.getLogger("zalsaza." + AdapterParser.class.getSimpleName());
  long init_ts=System.currentTimeMillis();

  /**
   * Parses a sample query whose WHERE is a bracketed OR of an equality and an IN list, with single
   * quotes, and prints the two renderings the adapter produces.
   */
  public static void main(String[] args) {
    String sql = "select count(*) from  y_system_log where ((content='辽宁') or (log_hour in ('昆仑','河南'))  ) limit 10000";
    System.out.println(sql);
    AdapterParser parserx=new AdapterParser(false, sql, new AtomicLong(0));
    System.out.println(parserx.adapter.toMdrill(new AtomicLong(0)));
    System.out.println(parserx.adapter.toYsql(1,new AtomicLong(0)));
  }

  @SneakyThrows
  public AdapterParser(boolean isQuot, String sql, AtomicLong am) {
    this.isQuot = isQuot;
    LOG.info("adapter sql:" + sql);
    try {
      // String.valueOf turns a null sql into the text "null", so the parser receives a reader
      // rather than null.
      PlainSelect  select = parserByJsql(String.valueOf(sql));

      parseTableName(select);
      parseColumns(select, am);
      parselimit(select);
      parseOrderBy(select);
      parseGroupBy(select);
      parseFq(select);
    } catch (Throwable t) {
      LOG.error("adapter sql:" + sql, t);
      throw new IOException(t);
    }
  }


  /**
   * A Function yields its full text, such as "count(*)". Anything else is cast to Column, so any
   * other expression kind throws ClassCastException.
   */
  public  String getColumnName( Expression expression) {

    String columnname = null;
    if (expression instanceof Function) {
      columnname = ((Function) expression).toString();
    } else {
      columnname = ((net.sf.jsqlparser_javacc.schema.Column) expression).getColumnName();
    }
    return columnname;
  }

  ArrayList<AdapterColumn> a_columns = new ArrayList<>();

  /**
   * A "*" item expands to every field from adapter.getAllFieldList(), with each name as its own
   * alias. An expression item uses its alias, or the column name when there is none. Other select
   * item kinds are skipped. The same counter is passed to each AdapterColumn.
   */
  private  void parseColumns(PlainSelect parser, AtomicLong am) {
    {
      if (parser != null) {
        List cols = parser.getSelectItems();
        for (int i = 0; i < cols.size(); i++) {
          Object o = cols.get(i);
          if (o instanceof AllColumns) {
            {
              List<String> allFieldList = adapter.getAllFieldList();
              for (String x : allFieldList) {
                adapter.cols.add(new AdapterColumn(x, x, am));
              }
            }

          } else if (o instanceof SelectExpressionItem) {
            SelectExpressionItem col_item = ((SelectExpressionItem) cols.get(i));
            Expression colexpression = col_item.getExpression();
            String columnname =  getColumnName(colexpression);
            String alias = col_item.getAlias();
            if (alias == null) alias = columnname;
            adapter.cols.add(new AdapterColumn(columnname, alias, am));
          }
        }

      }

    }
  }

  /**
   * Result object that the parse steps fill in and callers read after construction.
   */
  Adapter adapter = new Adapter();


  /**
   * The FROM item is cast to Table, so a subquery or join source fails here. The schema is loaded
   * from the path resolved for the table name.
   */
  private  void parseTableName(PlainSelect parser) {
    Table table = (Table)parser.getFromItem();
    adapter.tablename =  table.getName();
    adapter.schema = IndexSchema.INSTANCE( CachePathResolver.resolve(adapter.tablename));
  }


  private  void parseGroupBy(PlainSelect parser) {
    List cols = parser.getGroupByColumnReferences();
    if (cols != null) {
      for (int i = 0; i < cols.size(); i++) {
        Expression expression = (Expression) cols.get(i);
        String columnname = getColumnName(expression);
        adapter.groupby.add(columnname);
      }

    }
  }

  /**
   * The stored limit covers the skipped rows as well as the page. For "limit 20, 10" (offset 20,
   * row count 10), adapter.limit becomes 30.
   */
  private  void parselimit(PlainSelect parser) {
    net.sf.jsqlparser_javacc.statement.select.Limit limit = parser.getLimit();
    if (limit != null) {
      long offset = limit.getOffset();
      long rowCount = limit.getRowCount();
      adapter.limit = offset + rowCount;
    }

  }

  private  void parseOrderBy(PlainSelect parser) {
    List cols = parser.getOrderByElements();
    if (cols != null) {
      List<String> sortlist = new ArrayList<String>();
      sortlist.add("facet.cross.sort.fl");
      List<String> sortscc = new ArrayList<String>();
      sortscc.add("facet.cross.sort.desc");

      // Each ORDER BY element becomes one AdapterOrderby with its field name and direction, in
      // query order.
      for (int i = 0; i < cols.size(); i++) {
        Expression expression = ((OrderByElement) cols.get(i)).getExpression();
        boolean asc = ((OrderByElement) cols.get(i)).isAsc();
        String fieldname = getColumnName(expression);
        adapter.orderby.add(new AdapterOrderby(fieldname, asc));
      }
    }
  }

  /**
   * Recursively removes any depth of brackets, so "((a=1))" yields "a=1".
   */
  protected  Expression getExpressionWithoutParenthesis(Expression expression) {
    if (expression instanceof Parenthesis) {
      Expression innerExp = ((Parenthesis) expression).getExpression();
      return getExpressionWithoutParenthesis(innerExp);
    } else {
      return expression;
    }
  }


  /**
   * AND/OR nodes add their two sides to the parent's own list and set the parent's filter, so a
   * chain of one operator without brackets stays flat; a side using the other operator opens a
   * nested object. A Parenthesis opens a nested object with its own list. For
   * "(a='1') or (b in ('x'))" the root's filter becomes OR and its list holds two nested objects,
   * one leaf each.
   */
  public  JSONArray generateList(Expression expression, JSONArray jsCondition, JSONObject parentObj) {
    // With no WHERE clause, the list comes back unchanged and the root keeps an empty list.
    if (expression == null) {
      return jsCondition;
    }
    if (expression instanceof OrExpression || expression instanceof AndExpression) {
      parentObj.put("subQuery", "1");
      parentObj.put("filter", expression instanceof OrExpression ? "OR" : "AND");
      BinaryExpression binaryExpression = (BinaryExpression) expression;
      Expression leftExp = binaryExpression.getLeftExpression();
      Expression rightExp = binaryExpression.getRightExpression();
      generateChild(leftExp, expression, jsCondition, parentObj);
      generateChild(rightExp, expression, jsCondition, parentObj);
    } else if (expression instanceof Parenthesis) {
      JSONArray jarray = new JSONArray();
      JSONObject obj = new JSONObject();
      obj.put("subQuery", "1");
      obj.put("filter", "AND");
      obj.put("list", jarray);
      // Removing every bracket level at once means "((x))" makes one nested object, not two.
      Expression innerExp = getExpressionWithoutParenthesis(expression);
      // The nested object is added to the parent list before the recursion fills its own list,
      // which keeps document order.
      jsCondition.put(obj);
      generateList(innerExp, jarray, obj);
    } else {
      String filter = processExpression(expression);
      if (filter != null) {
        JSONObject object = new JSONObject();
        object.put("subQuery", "0");
        object.put("val", filter);
        jsCondition.put(object);
      }
    }
    return jsCondition;
  }

  /**
   * For "a=1 or b=2 and c=3" the tree is OR(a, AND(b, c)). The AND child has a different operator,
   * so it gets a nested object, whose filter is then set to AND by generateList. A child with the
   * same operator, or a leaf, is written into the parent's list.
   */
  private void generateChild(Expression child, Expression parent, JSONArray jsCondition, JSONObject parentObj) {
    if ((child instanceof OrExpression || child instanceof AndExpression)
        && (child instanceof OrExpression) != (parent instanceof OrExpression)) {
      JSONArray jarray = new JSONArray();
      JSONObject obj = new JSONObject();
      obj.put("subQuery", "1");
      obj.put("list", jarray);
      jsCondition.put(obj);
      generateList(child, jarray, obj);
    } else {
      generateList(child, jsCondition, parentObj);
    }
  }


  /**
   * Calls a public no-argument method by name through reflection. It returns null when the method
   * is missing or the call throws.
   */
  private  Object invokeMethod(Object o, String methodName) {
    try {
      return o.getClass().getMethod(methodName).invoke(o);
    } catch (Exception e) {
      // the expression has no such method
    }
    return null;
  }


  /**
   * Renders one leaf condition as text. The left side must be a number literal or a Column. For a
   * binary operator, exp holds the operator text and the value comes from the right side: a
   * Function gives its text, anything else gives getValue().
   */
  protected  String processExpression(Expression expression) {

    ObjectExpression objectExpression = new ObjectExpression();
    Object obleft = invokeMethod(expression, "getLeftExpression");
    if (obleft instanceof LongValue) {
      objectExpression.setColumnname(((LongValue) obleft).getStringValue());
    } else {
      objectExpression.setColumnname(((Column) invokeMethod(expression, "getLeftExpression")).getColumnName());
    }
    if (expression instanceof BinaryExpression) { // Equals, GreaterThan, MinorThan...
      BinaryExpression binaryExpression = (BinaryExpression) expression;
      objectExpression.setExp(binaryExpression.getStringExpression());
      if (binaryExpression.getRightExpression() instanceof Function) {
        objectExpression.setValue(invokeMethod(binaryExpression.getRightExpression(), "toString"));
      } else {
        objectExpression.setValue(invokeMethod(binaryExpression.getRightExpression(), "getValue"));
      }
    } else {
      //isNull / InverseExpression(Not null)...
      objectExpression.setExp((String) invokeMethod(expression, "toString"));
    }
    String exp = objectExpression.getExp();

    String key = objectExpression.getColumnname();
    // A missing value becomes the text "null", which only the branches that quote the value
    // actually use.
    String replaceEmpty = String.valueOf(objectExpression.getValue());

    // NOT LIKE is tested before LIKE. On a text field with frequencies, the condition becomes "="
    // with the YSpanNearQueryNot prefix, and each "%" is turned into "*". Quote characters in the
    // value are escaped with a backslash.
    if (exp.toUpperCase().indexOf("NOT LIKE") >= 0) {
      boolean isStrType = false;
      if (adapter.schema != null) {
        isStrType = SolrSchemaBuilder.isTextFieldWithFreqs(adapter.schema.getFieldTypeNoEx(key) , adapter.schema.getFieldOrNull(key));
      }
      if (isStrType) {
        return key + " = " + getQuot() + QueryCustomParser.YSpanNearQueryNot+"" + replaceEmpty.replaceAll("[%]", "*").replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "") + ""+getQuot()+"";

      } else {
        return key + " not like " + getQuot()  + "" + replaceEmpty.replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "") + ""+getQuot()+"";

      }

    } else if (exp.toLowerCase().equals("like")) {
      boolean isStrType = false;
      if (adapter.schema != null) {
        isStrType =  SolrSchemaBuilder.isTextFieldWithFreqs(adapter.schema.getFieldTypeNoEx(key) , adapter.schema.getFieldOrNull(key));
      }

      if (isStrType) {
        return key + " = " + getQuot() + QueryCustomParser.YSpanNearQuery+"" + replaceEmpty.replaceAll("[%]", "*").replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "") + ""+getQuot()+"";
      } else {
        return key + "  like " + getQuot() + "" + replaceEmpty.replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "") + ""+getQuot()+"";

      }
    } else if (exp.toUpperCase().indexOf("IS NULL") >= 0) {
      return key + " IS NULL ";

    } else if (exp.toUpperCase().indexOf("IS NOT NULL") >= 0) {
      return key + " IS NOT NULL ";

    } else if (exp.indexOf("NOT IN") >= 0) {
      String values = exp.substring(exp.indexOf('(') + 1, exp.lastIndexOf(')'));
      return key + " NOT IN (" + toIn(values, ",") + ")";

    } else if (exp.indexOf("IN") >= 0) {
      String values = exp.substring(exp.indexOf('(') + 1, exp.lastIndexOf(')'));
      return key + " IN (" + toIn(values, ",") + ")";

    } else {//=   = !=  > < >= <=
      return key + " " + exp + " " + getQuot() + "" + replaceEmpty.replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "") + ""+getQuot()+"";

    }
  }


  /**
   * Splits on the separator, trims each part, strips one leading and one trailing single quote,
   * escapes the chosen quote, and quotes the part again. With double quotes, "'a', 'b'" becomes `
   * "a", "b"`.
   */
  private  String toIn(String key, String split) {
    StringBuffer sb = new StringBuffer();
    String[] split1 = key.split(split);
    String plus = "";
    for (String x : split1) {
      sb.append(plus).append(" "+getQuot()+""+x.trim().replaceAll("^[\']", "").replaceAll("[\']$", "").replaceAll("" + getQuot() + "", "\\\\" + getQuot() + "")+""+getQuot());
      plus = ",";
    }
    return sb.toString();
  }


  private  String getQuot(){
    if(this.isQuot())return ("\"");
    return ("'");

   }

  public  boolean isQuot() {
    return isQuot;
  }

  /**
   * The default of true is replaced by the constructor argument before any parsing runs.
   */
  private   boolean isQuot = true;

  @SneakyThrows
  public  PlainSelect parserByJsql(String sql) {
    CCJSqlParserManager parserManager = new CCJSqlParserManager();
    Select select = (Select) parserManager.parse(new StringReader(sql));

    PlainSelect plainSelect = (PlainSelect) select.getSelectBody();

    return plainSelect;
  }

  /**
   * Brackets around the whole WHERE are removed first, so they add no extra level. In the main
   * example, the root filter becomes OR and its list holds one nested AND object per bracketed
   * side, each with a single leaf.
   */
  private   void parseFq(PlainSelect parser) {
    Expression where = parser.getWhere();

    where = getExpressionWithoutParenthesis(where);
    JSONArray jsCondition = new JSONArray();
    JSONObject rootObj = new JSONObject();
    rootObj.put("subQuery", "1"); // root childs
    rootObj.put("filter", "AND");
    rootObj.put("list", jsCondition);

    generateList(where, jsCondition, rootObj);
    adapter.whereJson = rootObj;
  }

}
