package tw.torrevex.ui.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

/**
 * A choice among options of any type; the key's value is the chosen option.
 */
public final class ComboBoxItem extends Item<ComboBoxItem> {
  private final Object[] options;
  private final List<ItemListener> listeners = new ArrayList<>();
  private Function<String, String> labels = Function.identity();

  public ComboBoxItem(final String label, final String key, final Object... options) {
    super(label, key);
    this.options = options;
  }

  /** The text shown for each option, from the option's own text. */
  public ComboBoxItem labels(final Function<String, String> labels) {
    this.labels = labels;
    return this;
  }

  /** Told of each choice the user makes. */
  public void addListener(final ItemListener listener) {
    listeners.add(listener);
  }

  @Override
  protected JComponent create() {
    final JComboBox<Object> box = part(new JComboBox<>(options));
    final ListCellRenderer<Object> renderer = box.getRenderer();
    box.setRenderer((list, option, index, selected, focused) -> renderer.getListCellRendererComponent(
        list, labels.apply(String.valueOf(option)), index, selected, focused));
    box.setSelectedItem(value());
    box.addActionListener(e -> {
      final Object option = box.getSelectedItem();
      change(option);
      for (ItemListener listener : listeners) {
        listener.changed(this, option);
      }
    });
    return box;
  }
}
