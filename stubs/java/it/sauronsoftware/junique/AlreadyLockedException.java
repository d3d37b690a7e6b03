package it.sauronsoftware.junique;

/**
 * Stand-in for JUnique (not served by Maven Central): thrown when another instance holds the lock.
 */
public final class AlreadyLockedException extends Exception {

  public AlreadyLockedException(final String id) {
    super("Already locked: " + id);
  }
}
