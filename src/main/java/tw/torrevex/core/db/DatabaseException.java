package tw.torrevex.core.db;

/**
 * A failure of the database, thrown on the thread that called it.
 */
public final class DatabaseException extends RuntimeException
{
    public DatabaseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(final String message) {
        super(message);
    }
}
