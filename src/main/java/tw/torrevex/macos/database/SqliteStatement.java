/*
 * Reusable prepared statement meant for a bind, execute, reset cycle: the bind methods set
 * parameters, execute() runs the statement, and reset() rewinds it for the next set of values.
 * close() disposes the underlying sqlite4java statement, and the wrapper has no way to prepare it
 * again.
 */
package tw.torrevex.macos.database;

import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.core.db.Statement;
import tw.torrevex.macos.AppLog;
import tw.torrevex.macos.TorrevexService;

/**
 * Wraps one sqlite4java statement. reset, close and execute go through the service executor,
 * while the bind calls run on the caller's thread. A failed reset is logged; a failed bind or
 * execute throws DatabaseException.
 */
public final class SqliteStatement implements Statement
{
    private SQLiteStatement statement;
    
    public SqliteStatement(final SQLiteStatement statement) {
        this.statement = statement;
    }
    
    @Override
    public final void reset() {
        TorrevexService.executor().execute(() -> {
            try {
                // The true argument also clears every bound parameter, so values must be bound
                // again before the next execute(); any parameter left unbound is NULL in SQLite.
                this.statement.reset(true);
            }
            catch (SQLiteException ex) {
                AppLog.error("SQLiteStatement.reset() failed", ex);
            }
        });
    }
    
    @Override
    public final void close() {
        TorrevexService.executor().execute(() -> {
            this.statement.dispose();
        });
    }
    
    /**
     * Parameter indexes start at 1.
     */
    @Override
    public final void bindString(final int index, final String value) {
        try {
            this.statement.bind(index, value);
        }
        catch (SQLiteException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
    
    @Override
    public final void bindLong(final int index, final long value) {
        try {
            // Binds a 64-bit integer. An index outside the statement's parameters is rejected by
            // sqlite4java and rethrown as DatabaseException.
            this.statement.bind(index, value);
        }
        catch (SQLiteException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
    
    @Override
    public final void bindNull(final int index) {
        try {
            this.statement.bindNull(index);
        }
        catch (SQLiteException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Steps once.
     */
    @Override
    public final void execute() {
        TorrevexService.executor().execute(() -> {
            try {
                // The step's result is discarded, so any rows a query would return are not read
                // here; call reset() before running the statement again with new bindings.
                this.statement.step();
            }
            catch (SQLiteException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        });
    }
}
