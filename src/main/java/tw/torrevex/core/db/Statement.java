package tw.torrevex.core.db;

/**
 * A compiled statement that is bound, executed and reset for each use.
 */
public interface Statement
{
    void reset();

    void close();

    void bindString(int index, String value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void execute();
}
