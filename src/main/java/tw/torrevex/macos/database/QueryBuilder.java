/*
 * Joins the clauses of a SELECT in SQL's fixed order, inserting each part's text as given, without
 * quoting or checking.
 */
package tw.torrevex.macos.database;

/**
 * Builds the text of a SELECT from its parts; a null or empty part is left out.
 */
final class QueryBuilder
{
    private QueryBuilder() {
    }

    /**
     * For example, buildQuery(true, "t", null, "a=1", null, "", "b", "5") gives "SELECT DISTINCT *
     * FROM t WHERE a=1 ORDER BY b LIMIT 5"; a null or empty column array selects *.
     */
    static String buildQuery(final boolean distinct, final String table, final String[] columns, final String where, final String groupBy, final String having, final String orderBy, final String limit) {
        final StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        sql.append(" FROM ").append(table);
        append(sql, " WHERE ", where);
        append(sql, " GROUP BY ", groupBy);
        append(sql, " HAVING ", having);
        append(sql, " ORDER BY ", orderBy);
        append(sql, " LIMIT ", limit);
        return sql.toString();
    }

    /**
     * Adds the keyword only together with its part.
     */
    private static void append(final StringBuilder sql, final String keyword, final String part) {
        if (part != null && !part.isEmpty()) {
            sql.append(keyword).append(part);
        }
    }
}
