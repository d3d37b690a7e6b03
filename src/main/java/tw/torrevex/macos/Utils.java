package tw.torrevex.macos;

/**
 * Helpers of the settings program.
 */
public final class Utils {

  private Utils() {
  }

  /** The text as it is: hidden strings are not decoded here. */
  public static String text(final String s) {
    return s;
  }
}
