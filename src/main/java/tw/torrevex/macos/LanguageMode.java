package tw.torrevex.macos;

/**
 * The input mode a new input starts in, named by its settings combo box text (the second text is
 * hidden in the combo box, so it is empty here too).
 */
public enum LanguageMode {
  REMEMBER_SHARED("記住目前模式（共用）"), REMEMBER_PER_APP(""), DEFAULT_ENGLISH("預設英文模式"),
  DEFAULT_CHINESE("預設中文模式");

  private final String text;

  LanguageMode(final String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }

  /** The mode with this combo box text; REMEMBER_SHARED for any other text. */
  public static LanguageMode fromString(final String text) {
    for (final LanguageMode mode : values()) {
      if (mode.text.equals(text)) {
        return mode;
      }
    }
    return REMEMBER_SHARED;
  }
}
