/*
 * Builds a settings window with one page, adds a ButtonItem, finds its Swing button by text and
 * clicks it to check the order of listener and action, and that the item's state reaches the
 * control.
 */
package tw.torrevex.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import tw.torrevex.ui.action.UiAction;

class SettingsWindowTest {
  private final SettingsWindow window = SettingsWindow.create(null, new HashMap<>());
  private final SettingsPage page = window.addPage(null, null, "page");

  @SuppressWarnings("unchecked")
  private <T extends Component> T find(Class<T> type, Predicate<T> test) {
    final List<Component> todo = new ArrayList<>(List.of(window.getWindow()));
    while (!todo.isEmpty()) {
      final Component c = todo.remove(0);
      if (type.isInstance(c) && test.test((T) c)) {
        return (T) c;
      }
      if (c instanceof Container) {
        todo.addAll(List.of(((Container) c).getComponents()));
      }
    }
    throw new AssertionError(type + " not found");
  }

  @Test
  void buttonClickTellsItsListenerThenRunsItsAction() {
    final List<Object> events = new ArrayList<>();
    final ButtonItem button = new ButtonItem("export\nfile", new UiAction() {
      @Override
      public void perform() {
        events.add("action");
      }
    }, (item, value) -> {
      events.add(item);
      ((ButtonItem) item).setEnabled(false);
    });
    page.add(button.width(188));
    // The item's line break shows up as an HTML br tag in the button text.
    final JButton control = find(JButton.class, b -> b.getText().contains("export<br>file"));
    control.doClick();
    // The listener gets the item before the action runs, and its setEnabled(false) must disable
    // the Swing button.
    assertEquals(List.of(button, "action"), events);
    assertFalse(control.isEnabled());
  }
}
