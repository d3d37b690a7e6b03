package tw.torrevex.macos;

import tw.torrevex.dictionary.InputHost;

/**
 * The input method's context in the settings program: its preferences, account and license state,
 * kept in the data folder.
 */
public final class InputContext implements InputHost {

  private static final InputContext INSTANCE = new InputContext();

  private InputContext() {
  }

  public static InputContext getInstance() {
    return INSTANCE;
  }
}
