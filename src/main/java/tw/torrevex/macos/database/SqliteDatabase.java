package tw.torrevex.macos.database;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;

import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.core.db.Statement;
import tw.torrevex.macos.TorrevexService;

/**
 * Database over one sqlite4java connection. Most work runs on the TorrevexService executor.
 * Errors raised there are carried back in a ValueHolder and rethrown on the calling thread as
 * DatabaseException.
 */
public final class SqliteDatabase implements Database
{
    private SQLiteConnection connection;
    
    /**
     * open(false) does not create the file, so a missing database file fails here with
     * SQLiteException.
     */
    public SqliteDatabase(final File file) throws SQLiteException {
        (this.connection = new SQLiteConnection(file)).open(false);
    }
    
    /**
     * The connection is disposed on the executor and the field is cleared, so this instance cannot
     * be used afterwards.
     */
    public final void close() {
        TorrevexService.executor().execute(() -> {
            this.connection.dispose();
            this.connection = null;
        });
    }
    
    /**
     * The table name and the condition are pasted into the SQL text as they are, and args are
     * bound to the condition's placeholders. The result is the number of rows deleted, and 0 on
     * SQLiteException.
     */
    @Override
    public final int delete(final String table, final String where, final String[] args) {
        return TorrevexService.executor().executeForInt(() -> {
            try {
                final SQLiteStatement boundStatement = bindStatement("DELETE FROM " + table + " WHERE " + where, args);
                try {
                    boundStatement.step();
                }
                finally {
                    boundStatement.dispose();
                }
                return this.connection.getChanges();
            }
            catch (SQLiteException ex) {
                ex.printStackTrace();
                return 0;
            }
        });
    }
    
    /**
     * The holder is read only after executeForResult returns, so the error check depends on the
     * executor having run the task by then. The caller owns the returned statement.
     */
    @Override
    public final Statement compileStatement(final String sql) {
        final ValueHolder<DatabaseException> errorHolder = new ValueHolder<>();
        final Statement statement = TorrevexService.executor().executeForResult(() -> {
            try {
                return new SqliteStatement(this.connection.prepare(sql));
            }
            catch (SQLiteException ex) {
                errorHolder.setValue(new DatabaseException(ex.getMessage(), ex));
                return null;
            }
        });
        if (errorHolder.getValue() != null) {
            throw errorHolder.getValue();
        }
        return statement;
    }
    
    /**
     * Runs the SQL through connection.exec, which takes no parameters. Failures are rethrown here
     * as DatabaseException.
     */
    @Override
    public final void execute(final String sql) {
        final ValueHolder<DatabaseException> errorHolder = new ValueHolder<>();
        TorrevexService.executor().execute(() -> {
            try {
                this.connection.exec(sql);
            }
            catch (SQLiteException ex) {
                errorHolder.setValue(new DatabaseException(ex.getMessage(), ex));
            }
        });
        if (errorHolder.getValue() != null) {
            throw errorHolder.getValue();
        }
    }
    
    /**
     * A single step, which is enough for statements that return no rows. The statement is disposed
     * after the step, whether it succeeds or fails.
     */
    @Override
    public final void execute(final String sql, final Object[] args) {
        final ValueHolder<DatabaseException> errorHolder = new ValueHolder<>();
        TorrevexService.executor().execute(() -> {
            try {
                final SQLiteStatement boundStatement = bindStatement(sql, args);
                try {
                    boundStatement.step();
                }
                finally {
                    boundStatement.dispose();
                }
            }
            catch (SQLiteException ex) {
                errorHolder.setValue(new DatabaseException(ex.getMessage(), ex));
            }
        });
        if (errorHolder.getValue() != null) {
            throw errorHolder.getValue();
        }
    }
    
    /**
     * Binds by position starting at 1. null binds NULL, String and StringBuilder bind text, and
     * Integer and Long bind integers. Any other type disposes the statement and throws
     * DatabaseException. Example: {"a", null, 5} binds ?1 = 'a', ?2 = NULL, ?3 = 5. The caller
     * must dispose the returned statement.
     */
    private SQLiteStatement bindStatement(final String sql, final Object[] args) throws SQLiteException {
        final SQLiteStatement statement = this.connection.prepare(sql);
        if (args != null) {
            int n = 1;
            for (final Object arg : args) {
                if (arg == null) {
                    statement.bindNull(n);
                }
                else if (arg instanceof String) {
                    statement.bind(n, (String)arg);
                }
                else if (arg instanceof StringBuilder) {
                    statement.bind(n, arg.toString());
                }
                else if (arg instanceof Integer) {
                    statement.bind(n, (int)arg);
                }
                else {
                    if (!(arg instanceof Long)) {
                        statement.dispose();
                        throw new DatabaseException("Database.execSQL(): Unknown type to bind: " + arg);
                    }
                    statement.bind(n, (long)arg);
                }
                ++n;
            }
        }
        return statement;
    }
    
    /**
     * Builds the SQL with QueryBuilder and binds args to its placeholders. The cursor returned owns
     * the statement and frees it in close().
     */
    @Override
    public final ResultCursor query(final boolean distinct, final String table, final String[] columns, final String selection, final String[] args, final String groupBy, final String having, final String orderBy, final String limit) {
        final ValueHolder<DatabaseException> errorHolder = new ValueHolder<>();
        final SqliteResultSet sqliteResultSet = TorrevexService.executor().executeForResult(() -> {
            try {
                return new SqliteResultSet(this.bindStatement(QueryBuilder.buildQuery(distinct, table, columns, selection, groupBy, having, orderBy, limit), args));
            }
            catch (SQLiteException ex) {
                errorHolder.setValue(new DatabaseException(ex.getMessage(), ex));
                return null;
            }
        });
        if (errorHolder.getValue() != null) {
            throw errorHolder.getValue();
        }
        return sqliteResultSet;
    }
    
    @Override
    public final ResultCursor query(final String table, final String[] columns, final String selection, final String[] args, final String groupBy, final String having, final String orderBy) {
        return this.query(false, table, columns, selection, args, groupBy, having, orderBy, null);
    }
    
    /**
     * Prepares on the calling thread rather than through the executor. The statement is not
     * stepped, so the first moveToFirst() moves to the first row.
     */
    public final SqliteResultSet prepareQuery(final String sql) {
        try {
            return new SqliteResultSet(this.connection.prepare(sql));
        }
        catch (SQLiteException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
    
    /**
     * The cursor is returned before its first row, and the caller must close it.
     */
    @Override
    public final ResultCursor query(final String sql, final String[] args) {
        final ValueHolder<DatabaseException> errorHolder = new ValueHolder<>();
        final SqliteResultSet sqliteResultSet = TorrevexService.executor().executeForResult(() -> {
            try {
                return new SqliteResultSet(this.bindStatement(sql, args));
            }
            catch (SQLiteException ex) {
                errorHolder.setValue(new DatabaseException(ex.getMessage(), ex));
                return null;
            }
        });
        if (errorHolder.getValue() != null) {
            throw errorHolder.getValue();
        }
        return sqliteResultSet;
    }
}
