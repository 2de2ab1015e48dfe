/*
 * Rewrites a SQL statement so that selects over cached tables carry pushdown markers. rewriteSql
 * first strips or routes ydb-only statements, then tries each special-statement rewriter and
 * returns the first non-null result. Otherwise splitSql cuts the text into a leading part, the
 * select with any WITH clause, and an optional insert clause. jsqlparser parses the select, and
 * YdbSelectDeParser rebuilds it, with buildWithClause and collectWithNames supplying the WITH
 * part. The rebuilt text is used only when it contains a pushdown marker; otherwise the input
 * comes back unchanged.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.log4j.Logger;

public class HiveParentSqlParser {
    public static final Logger logger = Logger.getLogger("zalsaza." + HiveParentSqlParser.class.getSimpleName());

    /**
     * islimit allows a configured default limit to be appended to rewritten plain selects; the
     * result is either a rewriter's output, the original text, or the leading part plus the marked
     * rebuild.
     */
    public static String rewriteSql(String selectSql, boolean islimit) {
        String sql = selectSql;
        String ydbSql = YdbOnlyParser.stripYdbOnly(sql);
        // A non-null strip result is processed further as the new text and skips routing;
        // otherwise a non-null route result is returned as it stands.
        if (ydbSql != null) {
            sql = ydbSql;
        } else {
            String routed = cn.net.valmedor.SqlRouter.routeSql(sql);
            if (routed != null) return routed;
        }
        // Order matters: the first rewriter to return non-null wins, so later rewriters never see
        // that statement.
        String createSql = CreateTableParser.rewriteCreatePushdown(sql);
        if (createSql != null) return createSql;

        String dropSql = DropTableParser.rewriteDropTable(sql);
        if (dropSql != null) return dropSql;

        String truncSql = TruncateTableParser.rewriteTruncateTable(sql);
        if (truncSql != null) return truncSql;

        String showSql = ShowTablesParser.rewriteShowTables(sql);
        if (showSql != null) return showSql;

        String showPartSql = ShowPartitionsParser.rewriteShowPartitions(sql);
        if (showPartSql != null) return showPartSql;

        String deleteSql = DeleteParser.rewriteDeleteToCount(sql);
        if (deleteSql != null) return deleteSql;

        String pauseSql = PauseKafkaParser.rewritePauseKafka(sql);
        if (pauseSql != null) return pauseSql;

        String descSql = DescParser.rewriteDesc(sql);
        if (descSql != null) return descSql;

        String[] outs = splitSql(sql);
        // Null means no select followed by from was found, so the text cannot be rebuilt and is
        // returned as given.
        if (outs == null) {
            logger.info("parserSelect null:" + sql);
            return sql;
        }
        StringBuilder buffer = new StringBuilder();
        try {
            // outs[1] holds the select, with any WITH clause in front of it; anything that does
            // not parse as a Select fails the cast and lands in the catch below.
            net.sf.jsqlparser.statement.select.Select statement = (net.sf.jsqlparser.statement.select.Select) net.sf.jsqlparser.parser.CCJSqlParserUtil.parse(outs[1]);

            java.util.List list = statement.getWithItemsList();
            // These names let the deparser tell a query's own WITH items from real tables, so they
            // are never looked up in the cache.
            java.util.HashMap<String, String> withnames = collectWithNames(list);

            buffer.append(buildWithClause(list, withnames));
            // A third element is the insert clause that splitSql found between the WITH clause and
            // the select, and it goes back into the same place, giving "with x as (...) insert
            // into table t select ...".
            if (outs.length > 2) {
                buffer.append(" ");
                buffer.append(outs[2]);
                buffer.append(" ");

            }

            LikeAwareExpressionDeParser expressionDeParser = new LikeAwareExpressionDeParser();

            // Both deparsers write into one buffer and point at each other, so subselects inside
            // expressions are rebuilt in order by the select deparser.
            YdbSelectDeParser deParser = new YdbSelectDeParser(expressionDeParser, buffer, withnames);
            expressionDeParser.setSelectVisitor(deParser);
            expressionDeParser.setBuffer(buffer);

            statement.getSelectBody().accept(deParser);

        } catch (Throwable er) {
            // Any parse or deparse failure empties the buffer, which fails the marker test below
            // and returns the original text.
            buffer = new StringBuilder();
            logger.error("parserStandSql " + sql, er);
        }
        String deparbody = buffer.toString();
        logger.info("parserSelect :" + sql + "," + deparbody);
        // No marker means no select read a cached table, so the statement is returned unchanged
        // rather than in its rebuilt form.
        if (deparbody.indexOf("ydb.pushdown") < 0)
            return sql;
        // A limit is added only for a blank leading part, such as a plain select with no insert
        // before it, and only when the whole text has no limit followed by a word; with configured
        // rows 100, "select a from t" becomes the marked body plus " limit  100".
        if (islimit && UniqConfig.INSTANCE().YDBStandSqlParserLIMIT()) {
            if (outs[0].trim().isEmpty()) {
                //包含limit不处理
                Pattern patternpart = Pattern.compile(SqlAdapter.all+SqlAdapter.space+"limit"+SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.all, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher m = patternpart.matcher(sql);
                if (!m.matches()) {
                    deparbody = deparbody + " limit  " + UniqConfig.INSTANCE().YDBStandSqlParserLIMITrows();
                }
            }
        }
        // Puts the text that preceded the select, for example an insert clause, back in front of
        // the rebuilt body.
        return outs[0] + " " + deparbody;

    }

    /**
     * Each WITH item is rebuilt in its own buffer, and the results are joined as " with a as ( ...
     * ) ,b as ( ... ) ". An item that fails to rebuild leaves empty parentheses, and a null list
     * yields an empty string.
     */
    public static String buildWithClause(List<WithItem> with, HashMap<String, String> withnames) {
        StringBuffer buffer = new StringBuffer();
        if (with != null) {
            String regexword = " with ";
            for (net.sf.jsqlparser.statement.select.WithItem item : with) {
                buffer.append(regexword).append(item.getName()).append(" as ");
                regexword = ",";
                StringBuilder bufferTmp = new StringBuilder();
                try {
                    LikeAwareExpressionDeParser expressionDeParser = new LikeAwareExpressionDeParser();

                    YdbSelectDeParser deParser = new YdbSelectDeParser(expressionDeParser, bufferTmp, withnames);
                    expressionDeParser.setSelectVisitor(deParser);
                    expressionDeParser.setBuffer(bufferTmp);

                    item.getSelectBody().accept(deParser);
                } catch (Throwable er) {
                    bufferTmp = new StringBuilder();
                    logger.error("proccessWithItem ", er);
                }
                String deparbody = bufferTmp.toString();
                buffer.append("( ").append(deparbody).append(" ) ");
            }
        }
        return buffer.toString();
    }

    public static HashMap<String, String> collectWithNames(List<WithItem> with) {
        // Only the keys are used, as a membership set; values are empty strings, and a repeated
        // name collapses into one entry.
        HashMap<String, String> names = new HashMap();
        if (with != null) {
            for (net.sf.jsqlparser.statement.select.WithItem item : with) {
                names.put(item.getName(), "");
            }
        }
        return names;
    }

    /**
     * Runs the same split, parse and rebuild steps on a fixed query and prints the parts to
     * standard output, without the marker check or the limit step.
     */
    public static void selfTest(String[] args){
        String sql="select count(*) from y_system_myn where (((ydb_province='上海') or (ydb_blood in ('A','B'))))  limit 20 ";
        String[] outs= splitSql(sql);
        if (outs==null) {
            System.out.println( "parserSelect 111 null:"+sql);
        }
        System.out.println("0000:"+outs[0]);
        System.out.println( "1111:"+outs[1]);
        StringBuilder buffer = new StringBuilder();
        try {
            net.sf.jsqlparser.statement.select.Select statement = (net.sf.jsqlparser.statement.select.Select)net.sf.jsqlparser.parser.CCJSqlParserUtil.parse(outs[1]);

            java.util.List list=statement.getWithItemsList();
            java.util.HashMap<String,String> withnames= collectWithNames(list);

            buffer.append( buildWithClause(list,withnames));
            if (outs.length>2) {
                buffer.append( " ");
                buffer.append(outs[2]);
                buffer.append(" ");

            }

            LikeAwareExpressionDeParser expressionDeParser = new LikeAwareExpressionDeParser();

            YdbSelectDeParser deParser = new YdbSelectDeParser(expressionDeParser, buffer,withnames);
            expressionDeParser.setSelectVisitor(deParser);
            expressionDeParser.setBuffer(buffer);

            statement.getSelectBody().accept(deParser);

        } catch (Throwable er) {
            er.printStackTrace();
        }
        String deparbody=buffer.toString();
        System.out.println( "parserSelect 222:"+deparbody);
        if (deparbody.indexOf("ydb.pushdown")<0) {
        }

        System.out.println(outs[0]+" "+deparbody);
    }

    private static String sentinel = "@@y@d@b@i@n@s@e@r@t@@";
    private static String[] splitSql(String sql) {

        // When a "with name as (" clause is followed later by from, group 1 is the text before the
        // first such clause and group 4 is everything from it to the end.
        Pattern patternpart = Pattern.compile("^(((?!(" + SqlAdapter.spacemaybe + "with" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.space + "as" + SqlAdapter.spacemaybe + "\\()).)*)(" + SqlAdapter.spacemaybe + "with" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.space + "as" + SqlAdapter.spacemaybe + "\\(" + SqlAdapter.all + SqlAdapter.spacemaybe + "from" + SqlAdapter.space + SqlAdapter.all + "$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        Matcher partmatch = patternpart.matcher(sql);
        if (partmatch.find()) {
            String partssql = partmatch.group(4);
            {
                // Detects an insert-into/overwrite-table clause sitting between the WITH clause
                // and the select, so it can be moved out of the parsed text.
                Pattern selectpattern = Pattern.compile("^(" + SqlAdapter.spacemaybe + "with" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.space + "as" + SqlAdapter.spacemaybe + "\\(" + SqlAdapter.all + "\\))("+SqlAdapter.spacemaybe+"insert" + SqlAdapter.spacemaybe + "(into|overwrite)" + SqlAdapter.spacemaybe + "table" + SqlAdapter.spacemaybe + "[A-Za-z0-9_]+" + SqlAdapter.spacemaybe+")(" + SqlAdapter.spacemaybe + "select" + SqlAdapter.space + SqlAdapter.all + SqlAdapter.spacemaybe + "from" + SqlAdapter.space + SqlAdapter.all + "$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher selmatch = selectpattern.matcher(partssql);
                if (selmatch.find()) {
                    // Returns the leading text, then the WITH clause joined to the select, then
                    // the insert clause, which rewriteSql reinserts between them.
                    return new String[]{partmatch.group(1), selmatch.group(1) + " " + selmatch.group(4), selmatch.group(2)};
                }
            }
            return new String[]{partmatch.group(1), partssql};
        } else {
            // With no WITH clause, group 1 is the text before the first select...from, and group 4
            // runs from that select to the end; for "insert into table t select a from b", outs[0]
            // holds the insert text and outs[1] the select.
            Pattern pattern = Pattern.compile("^(((?!(" + SqlAdapter.spacemaybe + "select" + SqlAdapter.space + SqlAdapter.all + SqlAdapter.spacemaybe + "from" + SqlAdapter.spacemaybe + ")).)*)(" + SqlAdapter.spacemaybe + "select" + SqlAdapter.space + SqlAdapter.all + SqlAdapter.spacemaybe + "from" + SqlAdapter.space + SqlAdapter.all + "$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = pattern.matcher(sql);
            if (m.find()) {
                return new String[]{m.group(1), m.group(4)};
            } else {
                return null;
            }
        }
    }
}
