/*
 * Part of the SQL Server stand-in (not part of the app): general rewrite rules from the T-SQL that
 * jTDS and the app send to the SQL that H2 (MODE=MSSQLServer) runs.
 */
package standin.sqlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlRewriter {
    private SqlRewriter() {
    }

    // Driver control lines: "SET TEXTSIZE 2147483647", "IF @@TRANCOUNT > 0 COMMIT TRAN", "SELECT @@MAX_PRECISION".
    private static final Pattern CONTROL = Pattern.compile(
            "(?i)^\\s*(SET\\s+[A-Z_]+(\\s+[A-Z_]+)*\\s+[^=.]*|IF\\s+@@TRANCOUNT.*|SELECT\\s+@@\\w+)\\s*$");
    private static final Pattern SCOPE_IDENTITY = Pattern.compile("(?i)\\s+(SELECT\\s+SCOPE_IDENTITY\\(\\)\\s+AS\\s+\\w+)\\s*$");
    private static final Pattern CONVERT_108 = Pattern.compile("(?i)CONVERT\\(\\s*varchar\\(5\\)\\s*,\\s*([\\w.]+)\\s*,\\s*108\\s*\\)");
    private static final Pattern CONSTRAINT_DEFAULT = Pattern.compile("(?i)\\s+CONSTRAINT\\s+\\w+\\s+(DEFAULT)");
    private static final Pattern UPDATE_FROM = Pattern.compile(
            "(?is)^\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.*?)\\s+FROM\\s+(\\w+)\\s+(\\w+)\\s+INNER\\s+JOIN\\s+(\\w+)\\s+(\\w+)\\s+ON\\s+(.*?)\\s+WHERE\\s+(.*)$");

    /** Splits a text into statements: each driver control line alone, and a trailing SCOPE_IDENTITY select. */
    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            if (CONTROL.matcher(line).matches()) {
                flush(current, out);
                out.add(line.trim());
            } else {
                current.append(line).append('\n');
            }
        }
        flush(current, out);
        return out;
    }

    private static void flush(StringBuilder current, List<String> out) {
        String s = current.toString().trim();
        current.setLength(0);
        if (s.isEmpty()) return;
        for (String part : s.split(";\\s*(?=\\S)")) {
            Matcher m = SCOPE_IDENTITY.matcher(part);
            if (m.find()) {
                out.add(part.substring(0, m.start()).trim());
                out.add(m.group(1));
            } else {
                out.add(part.replaceAll(";\\s*$", ""));
            }
        }
    }

    /** Rewrites T-SQL that H2 lacks. */
    public static String rewrite(String sql, String database) {
        String s = CONVERT_108.matcher(sql).replaceAll("LEFT(FORMATDATETIME($1,'HH:mm:ss'),5)");
        s = s.replaceAll("(?i)DB_NAME\\(\\)", "'" + database.replace("'", "''") + "'");
        // Only TRY_CONVERT to int is mapped here, whereas SQL Server accepts TRY_CONVERT to any
        // data type; other target types reach H2 as written.
        s = s.replaceAll("(?i)TRY_CONVERT\\(\\s*int\\s*,", "TRY_INT(");
        s = CONSTRAINT_DEFAULT.matcher(s).replaceAll(" $1");
        s = outerApply(s);
        Matcher m = UPDATE_FROM.matcher(s);
        if (m.matches() && m.group(1).equalsIgnoreCase(m.group(4))) {
            String alias = m.group(1);
            String set = m.group(2).replaceAll("(?i)(^|,)\\s*" + alias + "\\.(\\w+)\\s*=", "$1 $2 =");
            s = "MERGE INTO " + m.group(3) + " " + alias + " USING " + m.group(5) + " " + m.group(6)
                    + " ON (" + m.group(7) + ") AND (" + m.group(8) + ") WHEN MATCHED THEN UPDATE SET " + set;
        }
        return s;
    }

    /** OUTER APPLY (SELECT expr AS col FROM ...) alias: each alias.col becomes the correlated subquery. */
    private static String outerApply(String sql) {
        Pattern start = Pattern.compile("(?i)OUTER\\s+APPLY\\s*\\(");
        Matcher m = start.matcher(sql);
        while (m.find()) {
            int open = m.end() - 1;
            int close = matching(sql, open);
            String body = sql.substring(open + 1, close);
            Matcher aliasM = Pattern.compile("^\\s*(\\w+)").matcher(sql.substring(close + 1));
            if (!aliasM.find()) break;
            String alias = aliasM.group(1);
            Matcher as = Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+AS\\s+(\\w+)\\s+(FROM\\s.*)$").matcher(body);
            if (!as.matches()) break;
            String subquery = "(SELECT " + as.group(1) + " " + as.group(3) + ")";
            String rest = sql.substring(0, m.start()) + sql.substring(close + 1 + aliasM.end());
            sql = rest.replaceAll("(?i)\\b" + alias + "\\." + as.group(2) + "\\b", Matcher.quoteReplacement(subquery));
            m = start.matcher(sql);
        }
        return sql;
    }

    private static int matching(String s, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (quoted) continue;
            if (c == '(') depth++;
            if (c == ')' && --depth == 0) return i;
        }
        throw new IllegalArgumentException("Unbalanced parentheses: " + s);
    }

    /** Turns @P0, @P1 ... outside quotes into '?', recording which parameter number each one binds. */
    public static String parameters(String sql, List<Integer> order) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == '@' && i + 2 < sql.length() && sql.charAt(i + 1) == 'P' && Character.isDigit(sql.charAt(i + 2))) {
                int j = i + 2;
                while (j < sql.length() && Character.isDigit(sql.charAt(j))) j++;
                order.add(Integer.parseInt(sql.substring(i + 2, j)));
                out.append('?');
                i = j - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** TRY_CONVERT(int, value): the integer, or null when the value is no integer. */
    public static Integer tryInt(String value) {
        if (value == null) return null;
        try {
            // A blank or empty string gives null here, whereas SQL Server converts an empty string
            // to 0.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
