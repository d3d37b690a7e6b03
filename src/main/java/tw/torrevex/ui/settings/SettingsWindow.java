package tw.torrevex.ui.settings;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The settings window: a row of tabs, each a page of items, over OK and Cancel. Items bound to a
 * key start from the values map; getValue gives what the user set, else the map's value.
 */
public final class SettingsWindow {
  private final Map<String, Object> values;
  final Map<String, Object> changes = new HashMap<>();
  final Map<String, Item<?>> items = new HashMap<>();
  private final List<TabIcon[]> icons = new ArrayList<>();
  private final JDialog dialog;
  private final JTabbedPane tabs = new JTabbedPane();
  private boolean confirmed;

  private SettingsWindow(final Window owner, final Map<String, Object> values) {
    this.values = values;
    dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    tabs.putClientProperty(FlatClientProperties.TABBED_PANE_TAB_ICON_PLACEMENT, SwingConstants.TOP);
    tabs.putClientProperty(FlatClientProperties.TABBED_PANE_TAB_AREA_ALIGNMENT,
                           FlatClientProperties.TABBED_PANE_ALIGN_CENTER);
    tabs.addChangeListener(e -> showIcons());
    final JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    ok.addActionListener(e -> {
      confirmed = true;
      dialog.dispose();
    });
    cancel.addActionListener(e -> dialog.dispose());
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttons.setBorder(BorderFactory.createEmptyBorder(0, 0, UIScale.scale(4), UIScale.scale(8)));
    buttons.add(cancel);
    buttons.add(ok);
    dialog.getRootPane().setDefaultButton(ok);
    dialog.add(tabs, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
  }

  public static SettingsWindow create(final Window owner, final Map<String, Object> values) {
    return new SettingsWindow(owner, values);
  }

  public void setIcon(final Image icon) {
    dialog.setIconImage(icon);
  }

  /** A new tab; its icon is icon while it is selected, unselectedIcon otherwise. */
  public SettingsPage addPage(final TabIcon icon, final TabIcon unselectedIcon, final String title) {
    final SettingsPage page = new SettingsPage(this);
    icons.add(new TabIcon[] {icon, unselectedIcon});
    tabs.addTab(title, page.scroll);
    showIcons();
    return page;
  }

  private void showIcons() {
    for (int i = 0; i < icons.size(); i++) {
      tabs.setIconAt(i, icons.get(i)[i == tabs.getSelectedIndex() ? 0 : 1]);
    }
  }

  /** Builds and lays the window out at this size without showing it. */
  public void prepare(final Dimension size) {
    dialog.setPreferredSize(size);
    dialog.pack();
  }

  /** Shows the window until it is closed: true when the user pressed OK. */
  public boolean showModal(final Dimension size) {
    confirmed = false;
    prepare(size);
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
    return confirmed;
  }

  /** What the user set for the key, else the values map's value. */
  public Object getValue(final String key) {
    return changes.containsKey(key) ? changes.get(key) : values.get(key);
  }

  /** Whether the user can change the item bound to the key. */
  public void setEnabled(final String key, final boolean enabled) {
    items.get(key).setEnabled(enabled);
  }

  public void bringToFront() {
    SwingUtilities.invokeLater(() -> {
      dialog.toFront();
      dialog.requestFocus();
    });
  }

  public Window getWindow() {
    return dialog;
  }
}
