/*
 * Runs paired SQL statements from a script against a Hive JDBC endpoint and compares their result
 * sets, printing both results and a pass/fail verdict with timings for each pair. start takes the
 * connection URL and user from the arguments, parseSqlFile loads and filters the script, and
 * handleSqlCmd fills mSqls with one statement list per session. executeSql then walks each list
 * two statements at a time, calling SqlResult for each and cmp to decide whether the two results
 * match exactly or, for numbers, within a small relative tolerance.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class YdbTest
{

    public static void main(String[] args)
    {
        new YdbTest().start(args);
    }
    /**
     * JDBC URL and user name taken from the first two arguments; SqlResult uses both for every
     * connection and passes an empty password.
     */
    String connstr;
    String connuser;

    public void start(String[] args)
    {
        connstr = args[0];
        connuser = args[1];
        // The script is read only when the third argument is -f with the path after it; without it
        // mSqls stays empty and nothing runs.
        if (args.length > 2 && args[2].trim().equals("-f"))
        {
            try
            {
                parseSqlFile(new File(args[3]));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (mSqls.size() > 0)
        {
            executeSql();
        }
    }
    /**
     * One list per session, each holding statements in file order; executeSql treats consecutive
     * entries as pairs to compare.
     */
    private List<ArrayList<String>> mSqls = new ArrayList<>();

    private void handleSqlCmd(String data)
    {//按 --#nextsession#-- 分成多个session，每个session内按 ; 拆分sql
        String keystr = "ydb@split@str@frocmd";
        // Escaped semicolons (a backslash followed by ;) are swapped for a placeholder so that the
        // split on ; leaves them inside the statement, and are put back afterwards. For example,
        // select 'a\;b'; select 1 yields two statements, and the first still contains a\;b.
        String[] cmds = data.replaceAll("\\\\;", keystr).split("--#nextsession#--");
        for (String cmd1 : cmds)
        {
            if (cmd1.trim().isEmpty())
            {
                continue;
            }
            ArrayList<String> l = new ArrayList<String>();
            for (String sql1 : cmd1.split(";"))
            {
                if (sql1.trim().isEmpty())
                {
                    continue;
                }
                sql1 = sql1.replaceAll(keystr, "\\\\;");
                l.add(sql1);
            }
            if (l.size() > 0)
            {
                mSqls.add(l);
            }
        }
    }

    private byte[] toByteArray(File file) throws IOException
    {
        // Preallocates the buffer to the file length and copies the file in 1024-byte chunks until
        // read returns -1.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];
            int len = 0;
            while (-1 != (len = in.read(buffer, 0, bufSize)))
            {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The IOException is printed and then passed on to the caller; the finally block
            // closes the stream in both outcomes.
            throw e;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    private void parseSqlFile(File file) throws IOException
    {
        byte[] b = toByteArray(file);
        String maybesql = new String(b, "utf-8");
        String[] sqlarr = maybesql.split("\n");
        StringBuffer sb = new StringBuffer();
        for (String s : sqlarr)
        {
            // Keeps ordinary lines and lines starting with --#, so session markers such as
            // --#nextsession#-- survive, and drops other -- comment lines and lines starting with
            // #. Lines come from splitting on \n, so a trailing \r stays on each kept line.
            if ((!s.trim().startsWith("--")) || (s.trim().startsWith("--#")))
            {
                if (!s.trim().startsWith("#"))
                {
                    sb.append(s).append("\n");
                }
            }
        }
        handleSqlCmd(sb.toString());
    }

    public ArrayList<ArrayList<String>> SqlResult(String sql)
    {
        ArrayList<ArrayList<String>> s = new ArrayList<ArrayList<String>>();
        Connection conn = null;
        try
        {
            // Each call opens its own connection, so settings made by one side of a pair do not
            // carry over to the other side.
            conn = DriverManager.getConnection(connstr, connuser, "");
            Statement stmt = conn.createStatement();
            // A query can carry setup statements joined by @session@. Every part but the last runs
            // with execute on the same statement, and only the last part's rows are returned. For
            // example, set x=1@session@select 1 runs the set and then reads the rows of select 1.
            String[] sqlarr = sql.split("@session@");
            for (int i = 0; i < sqlarr.length - 1; i++)
            {
                stmt.execute(sqlarr[i]);
            }
            ResultSet rs = stmt.executeQuery(sqlarr[sqlarr.length - 1]);
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                ArrayList<String> l = new ArrayList<String>();
                for (int i = 1; i <= columns; i++)
                {
                    // Every column is read as a string, so cmp sees numbers in text form and SQL
                    // NULL as null.
                    l.add(rs.getString(i));
                }
                s.add(l);
            }
            rs.close();

            stmt.close();

            conn.close();
        }
        catch (Throwable e)
        {
            // Any failure, including a connection error, is rethrown unchecked and lands in the
            // catch in executeSql, which reports the pair as failed.
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        return s;
    }

    public void print(ArrayList<ArrayList<String>> as1, StringBuffer sb)
    {
        for (int i = 0; i < as1.size(); i++)
        {
            sb.append(i).append("@ ");
            for (int j = 0; j < as1.get(i).size(); j++)
            {
                sb.append(as1.get(i).get(j)).append("\t");
            }
            sb.append("\n");
        }
    }

    /**
     * Returns true only when both results have the same row count, the same column count in each
     * row and matching cells. It stops at the first difference and appends the reason to sb.
     */
    public boolean cmp(ArrayList<ArrayList<String>> as1, ArrayList<ArrayList<String>> as2, StringBuffer sb)
    {
        if (as1.size() != as2.size())
        {
            sb.append("fail a.size()!=b.size()"
                    + as1.size() + "," + as2.size()).append("\n");
            return false;
        }
        for (int i = 0; i < as1.size(); i++)
        {
            if (as1.get(i).size() != as2.get(i).size())
            {
                sb.append("fail index=" + i + " a.get(j).size()!=b.get(j).size()").append("\n");
                return false;
            }
            for (int j = 0; j < as1.get(i).size(); j++)
            {
                String s1 = as1.get(i).get(j);
                String s2 = as2.get(i).get(j);
                // String.valueOf turns null into the text null, so a SQL NULL on both sides counts
                // as equal.
                if (String.valueOf(s1).equals(String.valueOf(s2)))
                {
                    continue;
                }
                // Unequal text fails at once unless both sides pass isNum. isNum also accepts
                // null, empty and the text null, so those values go on to Utils.parseDouble.
                if (!isNum(s1) || !isNum(s2))
                {
                    sb.append("fail string equals index=" + i + "@" + j + " d1==0&&d2==0").append("\n");
                    sb.append(i + "," + j + "," + s1 + " vs " + s2).append("\n");
                    return false;
                }
                double d1 = Utils.parseDouble(s1);
                double d2 = Utils.parseDouble(s2);
                if (d1 != d2)
                {
                    // Relative difference in units of 1/10000 of the summed magnitudes. For
                    // example, 100 vs 100.02 gives 0.02*10000/200.02 ≈ 0.9999 and passes, while
                    // 100 vs 100.03 gives about 1.5 and fails.
                    double x = (Math.abs(d1 - d2) * 10000) / (Math.abs(d1) + Math.abs(d2));
                    if (x > 1)
                    {
                        sb.append("fail number equals index=" + i + "@" + j + " percent:" + x).append("\n");
                        sb.append(i + "," + j + "," + s1 + " vs " + s2).append("\n");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Treats null, empty and the literal text null as numbers; any other value counts only if
     * Double.parseDouble accepts it, such as 1e3 or NaN.
     */
    public static final boolean isNum(String str)
    {
        if (str == null || str.isEmpty() || str.equals("null"))
        {
            return true;
        }
        try
        {
            Double.parseDouble(str);
            return true;
        }
        catch (Throwable tx)
        {
        }
        return false;
    }

    private void executeSql()
    {
        if (mSqls.size() == 0)
        {
            return;
        }
        try
        {
            // Loads the Hive JDBC driver class so DriverManager can find it; if the class is
            // missing, the error is only printed and the pairs are still attempted.
            Class.forName("org.apache.hive.jdbc.HiveDriver");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        for (ArrayList<String> sql : mSqls)
        {
            // Statements are compared in consecutive pairs, 0 with 1 and 2 with 3. With an odd
            // count the last statement of a session never runs; for example, five statements give
            // two pairs.
            for (int i = 0; i + 1 < sql.size(); i += 2)
            {
                String sql1 = sql.get(i);
                String sql2 = sql.get(i + 1);
                try
                {
                    long time1 = System.currentTimeMillis();
                    // Each side is timed on its own; time2-time1 and time3-time2 appear in the
                    // summary line.
                    ArrayList<ArrayList<String>> as1 = SqlResult(sql1);
                    long time2 = System.currentTimeMillis();
                    ArrayList<ArrayList<String>> as2 = SqlResult(sql2);
                    long time3 = System.currentTimeMillis();
                    StringBuffer sb = new StringBuffer();
                    sb.append(sql1).append("\n");
                    print(as1, sb);
                    sb.append(sql2).append("\n");
                    print(as2, sb);
                    boolean cmpresult = cmp(as1, as2, sb);

                    System.out.println(sb.toString());

                    // The same banner is printed above and below the summary line, and it carries
                    // ERROR markers when cmp failed.
                    if (!cmpresult)
                    {
                        System.out.println("--------------------[ERROR][ERROR][ERROR][ERROR]--------------------------------");
                    }
                    else
                    {
                        System.out.println("--------------------------------------------------------------------------------");
                    }
                    System.out.println(">>>>>>>>>>>>>>>>>>cmpresult:" + cmpresult + ":" + as1.size() + ":" + as2.size() + "<<<[" + (time2 - time1) + ":" + (time3 - time2) + "]<<<<<<<<<<<<<<<<<<<");
                    if (!cmpresult)
                    {
                        System.out.println("--------------------[ERROR][ERROR][ERROR][ERROR]--------------------------------");
                    }
                    else
                    {
                        System.out.println("--------------------------------------------------------------------------------");
                    }
                }
                catch (Throwable e)
                {
                    // An exception from either query skips the comparison: both statements are
                    // printed, the pair is reported as cmpresult:false, and the loop moves on to
                    // the next pair.
                    e.printStackTrace();
                    StringBuffer sb = new StringBuffer();

                    sb.append(sql1).append("\n");
                    sb.append("---vs---").append("\n");
                    sb.append(sql2).append("\n");

                    System.out.println(sb.toString());
                    System.out.println(">>>>>>>>>>>>>>>>>>cmpresult:false<<<exception <<<<<<<<<<<<<<<<<<<");
                }
            }
        }
    }
}
