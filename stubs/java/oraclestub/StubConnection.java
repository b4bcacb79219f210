/*
 * Stand-in for the Oracle database (not part of the product): the connection handed to the tool.
 * Oracle-only statements become OracleCommands; any other SQL goes to H2 with ROWID and
 * USERENV('sessionid') put in H2's terms.
 */
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StubConnection implements InvocationHandler {

    private static final Pattern ROWID = Pattern.compile("(?i)\\browid\\b");
    private static final Pattern SELECT_ROWID = Pattern.compile("(?i)^(\\s*select\\s+)_ROWID_\\b");
    private static final Pattern SESSION_ID = Pattern.compile("(?i)userenv\\s*\\(\\s*'sessionid'\\s*\\)");

    private final Connection h2;

    StubConnection(Connection h2) {
        this.h2 = h2;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (("prepareStatement".equals(name) || "prepareCall".equals(name)) && args[0] instanceof String) {
            String sql = (String) args[0];
            Object command = OracleCommands.prepare(h2, sql);
            if (command != null) {
                return command;
            }
            args[0] = translate(sql);
        } else if ("unwrap".equals(name) && args[0] == Connection.class) {
            return h2;
        }
        try {
            return method.invoke(h2, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * ROWID becomes H2's _ROWID_, read back under the label ROWID when it leads the select list.
     */
    static String translate(String sql) {
        String result = ROWID.matcher(sql).replaceAll("_ROWID_");
        result = SELECT_ROWID.matcher(result).replaceFirst("$1_ROWID_ AS ROWID");
        return SESSION_ID.matcher(result).replaceAll(Matcher.quoteReplacement("SESSION_ID()"));
    }
}
