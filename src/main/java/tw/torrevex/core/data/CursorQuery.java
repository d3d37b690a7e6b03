package tw.torrevex.core.data;

import tw.torrevex.core.db.ResultCursor;

/**
 * A query over the rows of a user database cursor.
 */
public abstract class CursorQuery extends Query {

    private final ResultCursor cursor;
    private boolean moved;
    // A row is current and not read yet: the cursor came on its first row.
    private boolean pending;

    CursorQuery(ResultCursor cursor, boolean onRow) {
        this.cursor = cursor;
        this.pending = onRow;
    }

    /**
     * Moves to the next row, the first one on the first call; false when the rows have run out.
     */
    public final boolean advance() {
        boolean row = pending || (moved ? cursor.moveToNext() : cursor.moveToFirst()) && !cursor.isAfterLast();
        pending = false;
        moved = true;
        return row;
    }

    public final boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public final boolean moveToNext() {
        return cursor.moveToNext();
    }

    public final boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    public final String getString(int column) {
        return cursor.getString(column);
    }

    @Override
    public final void close() {
        cursor.close();
    }
}
