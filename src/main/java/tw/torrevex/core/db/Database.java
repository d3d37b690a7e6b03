/*
 * Gives the calls the dictionary engine makes on the user database: deletes, compiled statements,
 * executed SQL and three forms of query that each return a ResultCursor.
 */
package tw.torrevex.core.db;

/**
 * The user database as the dictionary engine sees it.
 */
public interface Database
{
    int delete(String table, String where, String[] args);

    Statement compileStatement(String sql);

    void execute(String sql);

    void execute(String sql, Object[] args);

    /**
     * The limit is text; QueryFactory passes null for no limit.
     */
    ResultCursor query(boolean distinct, String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit);

    ResultCursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy);

    ResultCursor query(String sql, String[] args);
}
