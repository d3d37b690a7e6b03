package tw.torrevex.ui.settings;

/**
 * Told when an item changes: a combo box's new choice, or a click on a button.
 */
public interface ItemListener {
  /** value is the item's new value, null for a button. */
  void changed(Item<?> item, Object value);
}
