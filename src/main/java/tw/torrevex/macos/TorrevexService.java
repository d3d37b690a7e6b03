package tw.torrevex.macos;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The settings program's service: its data folder, the one thread that every sqlite4java
 * connection is used on, and the event thread it reports to.
 */
public final class TorrevexService {

  private static final TorrevexService INSTANCE = new TorrevexService();
  private static final Executor EXECUTOR = new Executor();

  private volatile Thread uiThread;

  private TorrevexService() {
  }

  public static TorrevexService getInstance() {
    return INSTANCE;
  }

  public static Executor executor() {
    return EXECUTOR;
  }

  /** The folder under the user's home that holds the dictionaries, preferences and logs. */
  public File dataDirectory() {
    return new File(System.getProperty("user.home"), ".torrevex");
  }

  public void setUiThread(final Thread thread) {
    this.uiThread = thread;
  }

  /** handler logs what the program's threads throw and nothing catches. */
  public void setHandler(final ServiceHandler handler) {
    Thread.setDefaultUncaughtExceptionHandler(handler);
  }

  /**
   * Runs each task on its one thread and waits for it, inline when already there; what the task
   * throws is thrown again on the calling thread.
   */
  public static final class Executor {
    private Thread thread;
    private final ExecutorService service = Executors.newSingleThreadExecutor(r -> {
      final Thread t = new Thread(r, "TorrevexService");
      t.setDaemon(true);
      thread = t;
      return t;
    });

    public void execute(final Runnable task) {
      executeForResult(() -> {
        task.run();
        return null;
      });
    }

    public int executeForInt(final IntSupplier task) {
      return executeForResult(task::getAsInt);
    }

    public <T> T executeForResult(final Supplier<T> task) {
      if (Thread.currentThread() == thread) {
        return task.get();
      }
      final Future<T> future = service.submit(task::get);
      try {
        return future.get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      } catch (ExecutionException e) {
        if (e.getCause() instanceof RuntimeException) {
          throw (RuntimeException) e.getCause();
        }
        if (e.getCause() instanceof Error) {
          throw (Error) e.getCause();
        }
        throw new IllegalStateException(e.getCause());
      }
    }
  }
}
