package tw.torrevex.core;

/**
 * Log sink of the dictionary engine: a tag names the part that writes.
 */
public interface Logger
{
    void trace(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable th);

    void warn(String tag, String msg);

    void error(String tag, String msg, Throwable th);
}
