package tw.torrevex.core.db;

/**
 * Rows of one query, read column by column.
 */
public interface ResultCursor
{
    boolean moveToFirst();

    boolean moveToNext();

    boolean isAfterLast();

    String getString(int column);

    int getInt(int column);

    void close();
}
