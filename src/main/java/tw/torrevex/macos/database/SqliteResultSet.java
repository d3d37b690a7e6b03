/*
 * Forward-only cursor over one prepared sqlite4java statement: each move steps the statement, and
 * the column getters read the row that the last step produced. Failures are logged and turned into
 * false, null or -1 rather than thrown. Stepping and reading run on the calling thread; only
 * close() is queued on the TorrevexService executor, which disposes the statement there.
 */
package tw.torrevex.macos.database;

import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.macos.AppLog;
import tw.torrevex.macos.TorrevexService;

public final class SqliteResultSet implements ResultCursor
{
    private SQLiteStatement statement;

    public SqliteResultSet(final SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public final boolean moveToFirst() {
        try {
            // Stepping never rewinds, so this lands on the first row only when no step has been
            // made yet; after that it behaves like moveToNext().
            return this.statement.step();
        }
        catch (SQLiteException ex) {
            AppLog.error("SQLiteStatement.step() failed", ex);
            return false;
        }
    }

    @Override
    public final boolean moveToNext() {
        try {
            return this.statement.step();
        }
        catch (SQLiteException ex) {
            AppLog.error("SQLiteStatement.step() failed", ex);
            return false;
        }
    }

    /**
     * hasRow() is true only after a step has produced a row, so before the first moveToFirst() this
     * reports empty.
     */
    @Override
    public final boolean isAfterLast() {
        return !this.statement.hasRow();
    }

    @Override
    public final String getString(final int column) {
        try {
            return this.statement.columnString(column);
        }
        catch (SQLiteException ex) {
            AppLog.error("SQLiteStatement.columnString() failed", ex);
            return null;
        }
    }

    @Override
    public final int getInt(final int column) {
        try {
            return this.statement.columnInt(column);
        }
        catch (SQLiteException ex) {
            AppLog.error("SQLiteStatement.columnInt() failed", ex);
            // -1 can also be a stored value, so the result alone does not tell a failure from a
            // real -1.
            return -1;
        }
    }

    @Override
    public final void close() {
        TorrevexService.executor().execute(() -> {
            this.statement.dispose();
            this.statement = null;
        });
    }
}
