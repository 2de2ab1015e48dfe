/*
 * Deparses a JSqlParser Select back to text and inserts marker comments that tag single-table
 * selects for pushdown and describe joins; main runs it on a sample query. The custom deparser and
 * an ExpressionDeParser share one StringBuilder, so markers and SQL text are interleaved in a
 * single output.
 */
package cn.net.zalsaza.ydb.dsql;

import java.util.List;

import lombok.SneakyThrows;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Pivot;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

public class DruidSql {

  /**
   * Keeps its own references to the buffer and expression visitor so it can write markers into the
   * same buffer the parent deparser fills.
   */
  public static class MySelectDeParser extends SelectDeParser {
    StringBuilder bufferselect;
    ExpressionVisitor expressionVisitor;

    public MySelectDeParser(ExpressionVisitor expressionVisitor, StringBuilder buffer) {
      super(expressionVisitor, buffer);
      this.bufferselect = buffer;
      this.expressionVisitor = expressionVisitor;
    }

    @Override
    public void visit(PlainSelect plainSelect) {
      List<Join> lstjoin=plainSelect.getJoins();
      FromItem formItem=plainSelect.getFromItem();
      if (lstjoin==null || lstjoin.size()==0) {
        if (formItem instanceof Table) {
          Table table = (Table) formItem;
          bufferselect.append(" /*ydb.pushdown-->*/ " + table.getName() + "<<< ");
          super.visit(plainSelect);
          bufferselect.append(" /*<--pushdown.ydb*/ ");
          return;
        }
      }
      if (lstjoin!=null && lstjoin.size()>0 && formItem instanceof Table) {
        // With joins and a Table FROM item, join markers are written. Any other FROM item is
        // deparsed unmarked in the else branch.
        Table table0 = (Table) formItem;
        bufferselect.append(" /*ydb.join-->*/ "
            + "condition("+plainSelect.getWhere()+",select"+plainSelect.getSelectItems()+") "+table0.getName()+"<<< ");
        // Each join whose right item is a table adds jjj(name--usingColumns--onExpressionjjj), and
        // joins on subqueries or other items are left out of this header.
        for (int i=0;i<lstjoin.size();i++){
          Join join=lstjoin.get(i);
          FromItem it=join.getRightItem();
          if (it instanceof Table){
            Table table=(Table)it;
            bufferselect.append("jjj(");
            bufferselect.append(table.getName());
            bufferselect.append("--");
            bufferselect.append(join.getUsingColumns());
            bufferselect.append("--");
            bufferselect.append(join.getOnExpression());
            bufferselect.append("jjj)");
          }
        }
        super.visit(plainSelect);
        bufferselect.append(" /*<--join.ydb*/ ");
      }else
        super.visit(plainSelect);
    }


    /**
     * Renders a table as tttttt(fullyQualifiedName), followed by any pivot and then the alias
     * appended as-is.
     */
    public void visit(Table tableName) {
      bufferselect.append("tttttt("+tableName.getFullyQualifiedName()+")");
      Pivot pivot = tableName.getPivot();
      if (pivot != null) pivot.accept(this);
      Alias alias = tableName.getAlias();
      if (alias!=null)
        bufferselect.append(alias);
    }
  }

  @SneakyThrows
  public static void main(String[] args) {
    String sql = "with  ffffff as (select ee from d) select b from (select * from ffffff) cc limit 10 ";
    Select select = (Select) CCJSqlParserUtil.parse(sql);
    StringBuilder buffer = new StringBuilder();
    ExpressionDeParser expressionDeParser = new ExpressionDeParser();
    MySelectDeParser selectDeParser = new MySelectDeParser(expressionDeParser, buffer);
    // The expression deparser must point at the custom select visitor and the shared buffer so
    // that selects nested in expressions are written, with markers, into the same output.
    expressionDeParser.setSelectVisitor(selectDeParser);
    expressionDeParser.setBuffer(buffer);

    SelectBody selectBody=select.getSelectBody();
    System.out.println(selectBody.getClass().getName());
    selectBody.accept(selectDeParser);

    System.out.println(buffer.toString());
  }
}
