package tw.torrevex.ui;

import java.util.Arrays;

/**
 * The themes of the candidate window (the themeName setting), and the name shown for each.
 */
public final class Themes {
  private static final String[] NAMES = {"system", "light", "dark"};
  private static final String[] DISPLAY_NAMES = {"跟隨系統", "淺色", "深色"};

  private Themes() {
  }

  public static String[] names() {
    return NAMES.clone();
  }

  public static String displayName(final String name) {
    final int i = Arrays.asList(NAMES).indexOf(name);
    return i < 0 ? name : DISPLAY_NAMES[i];
  }
}
