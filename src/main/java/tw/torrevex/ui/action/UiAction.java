package tw.torrevex.ui.action;

/**
 * What a button does when it is clicked.
 */
public abstract class UiAction {
  public abstract void perform();
}
