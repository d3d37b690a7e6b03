package tw.torrevex.macos;

/**
 * Logs what a thread of the program throws and nothing catches (TorrevexService.setHandler).
 */
public final class ServiceHandler implements Thread.UncaughtExceptionHandler {

  @Override
  public void uncaughtException(final Thread thread, final Throwable th) {
    AppLog.error("Uncaught in thread " + thread.getName(), th);
  }
}
