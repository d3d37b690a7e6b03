package tw.torrevex.macos;

/**
 * The key that switches between Chinese and English input, named by its settings combo box text.
 */
public enum ModeSwitchingKey {
  SHIFT("Shift"), LEFT_SHIFT("左Shift"), RIGHT_SHIFT("右Shift"), CAPS_LOCK("Caps Lock"),
  CONTROL("Control");

  private final String text;

  ModeSwitchingKey(final String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }

  /** The key with this combo box text; SHIFT for any other text. */
  public static ModeSwitchingKey fromString(final String text) {
    for (final ModeSwitchingKey key : values()) {
      if (key.text.equals(text)) {
        return key;
      }
    }
    return SHIFT;
  }
}
