package cn.net.valmedor;

import java.util.HashMap;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Pivot;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

import org.apache.log4j.Logger;

public class YdbSelectDeParser extends SelectDeParser {
    public static final  Logger logger = Logger.getLogger("zalsaza."+YdbSelectDeParser.class.getSimpleName());

    /**
     * This is the same buffer the superclass writes to, kept here so the overrides can append into
     * it in order.
     */
    private StringBuilder out;
    HashMap<String,String> withNames;
    public YdbSelectDeParser(ExpressionVisitor expressionVisitor, StringBuilder buffer, HashMap<String,String> withnames) {

        super(expressionVisitor, buffer);
        out = buffer;
        this.withNames=withnames;
    }

    public boolean  isDefaultDatabase(Table table){
        Database db = table.getDatabase();
        if (db==null) return true;

        return isBlankOrDefault(db.getDatabaseName());
    }
    /**
     * A null database, a blank name or any casing of default with surrounding spaces counts as
     * default; for example, " Default " qualifies.
     */
    public boolean isBlankOrDefault(String dbname){
        if (dbname==null) return true;
        if (dbname.trim().isEmpty()) return true;
        if (dbname.trim().toLowerCase().equals("default")) return true;
        return false;
    }
    @Override
    public void visit(Table tableName) {
        // Cached tables in the default database are written by their bare name,
        // everything else keeps its fully qualified name
        boolean usecahe = false;
        // WITH names are skipped, so a query's own subquery names never reach the cache lookup.
        if (isDefaultDatabase(tableName) && !withNames.containsKey(tableName.getName()) ) {
            usecahe = CacheExistenceChecker.isPartitionCached(tableName.getName());
        }

        if (usecahe){
            this.out.append(tableName.getName());
        } else {
            this.out.append(tableName.getFullyQualifiedName());
        }
        Pivot pivot = tableName.getPivot();
        if (pivot != null) {
            pivot.accept(this);
        }

        final Alias alias = tableName.getAlias();
        if (alias != null) {
            // Alias's text form supplies its own leading space or " AS ", so nothing is added
            // before it.
            this.out.append(alias);
        }
    }
    @Override
    public void visit(PlainSelect plainSelect) {
        boolean usecache = false;
        FromItem fromItem = plainSelect.getFromItem();
        // Only a FROM item that is a plain table can trigger markers. A cached table reached only
        // through a join still gets its bare name from visit(Table), but no markers.
        if (fromItem instanceof Table) {
            Table tableName = (Table) fromItem;
            if (isDefaultDatabase(tableName) && !withNames.containsKey(tableName.getName()) ) {
                usecache = CacheExistenceChecker.isPartitionCached(tableName.getName());
            }
        }
        // Selects reading a cached table are wrapped in pushdown markers
        if (usecache){
            this.out.append("/*ydb.pushdown('->')*/");
        }
        // The markers are written before and after the full superclass rebuild, so they enclose
        // the whole select, including its where, group and limit parts.
        super.visit(plainSelect);
        if (usecache){
            this.out.append(" /*(\'<-\')pushdown.ydb*/");
        }

    }
}
