package tw.torrevex.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tw.torrevex.ui.Themes;
import tw.torrevex.ui.action.UiAction;

class SettingsWindowTest {
  private final Map<String, Object> values = new HashMap<>();
  private final SettingsWindow window = SettingsWindow.create(null, values);
  private final SettingsPage page = window.addPage(null, null, "page");

  @BeforeAll
  static void look() {
    FlatLightLaf.setup();
  }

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
  void getValueGivesTheUsersChangesElseTheMapsValues() {
    final Font font = new Font("Dialog", Font.PLAIN, 14);
    values.putAll(Map.of("themeName", "dark", "font", font, "dimensionPercentage", 70,
        "candidateLines", 2, "outputFullShapePunctuation", false, "shiftViKeysLayout", ""));
    page.add(new SectionItem(""));
    page.add(new ComboBoxItem("", "themeName", (Object[]) Themes.names())
        .labels(Themes::displayName).margin(10));
    page.add(new FontItem("", "font").margin(10));
    page.add(new SectionItem("size"));
    page.add(new SliderItem("", "dimensionPercentage", 30, 99, 5).width(250).margin(10));
    page.add(new ComboBoxItem("", "candidateLines", 1, 2, 3, 4).width(50).margin(10));
    page.add(new CheckBoxItem("full", "outputFullShapePunctuation").width(280).margin(25));
    page.add(new LabelItem("move:").width(100).margin(25));
    page.add(new RadioGroupItem(null, "shiftViKeysLayout", "", "KJHL", "IKJL").width(350));
    window.prepare(new Dimension(480, 750));

    find(JSlider.class, s -> true).setValue(45);
    find(JComboBox.class, c -> c.getItemCount() == 4).setSelectedItem(3);
    find(JCheckBox.class, c -> true).doClick();
    find(JRadioButton.class, r -> r.getText().equals("IKJL")).doClick();
    assertEquals(45, window.getValue("dimensionPercentage"));
    assertEquals(3, window.getValue("candidateLines"));
    assertEquals(true, window.getValue("outputFullShapePunctuation"));
    assertEquals("IKJL", window.getValue("shiftViKeysLayout"));
    assertEquals("dark", window.getValue("themeName"));
    assertEquals(font, window.getValue("font"));
  }

  @Test
  void showModalIsTrueOnOkAndFalseOnCancel() {
    assertTrue(showAndPress("OptionPane.okButtonText"));
    assertFalse(showAndPress("OptionPane.cancelButtonText"));
  }

  private boolean showAndPress(final String button) {
    new Thread(() -> {
      while (!window.getWindow().isShowing()) {
        LockSupport.parkNanos(20_000_000);
      }
      SwingUtilities.invokeLater(() -> find(
          JButton.class, b -> b.getText().equals(UIManager.getString(button))).doClick());
    }).start();
    return window.showModal(new Dimension(300, 300));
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
    final JButton control = find(JButton.class, b -> b.getText().contains("export<br>file"));
    control.doClick();
    assertEquals(List.of(button, "action"), events);
    assertFalse(control.isEnabled());
  }

  @Test
  void comboBoxChoiceTellsItsListener() {
    values.putAll(Map.of("keyboardLayout", "b", "inputInFullForm", "half"));
    page.add(new ComboBoxItem("", "keyboardLayout", "a", "b"));
    final ComboBoxItem fullForm = new ComboBoxItem("", "inputInFullForm", "half", "full");
    page.add(fullForm);
    final List<Object> told = new ArrayList<>();
    fullForm.addListener((item, value) -> {
      told.add(item);
      told.add(value);
      window.setEnabled("keyboardLayout", !"full".equals(value));
    });
    find(JComboBox.class, c -> c.getItemAt(0).equals("half")).setSelectedItem("full");
    assertEquals(List.of(fullForm, "full"), told);
    assertEquals("full", window.getValue("inputInFullForm"));
    assertFalse(find(JComboBox.class, c -> c.getItemAt(0).equals("a")).isEnabled());
  }

  @Test
  void htmlTakesTheNewLooksColours() {
    final HtmlItem html = new HtmlItem("<html><body><p>revisions</p></body></html>").padding(2);
    page.add(html);
    FlatDarkLaf.setup();
    html.updateTheme();
    // the colour the text is drawn in
    View text = html.pane.getUI().getRootView(html.pane);
    while (text.getViewCount() > 0) {
      text = text.getView(text.getViewIndex(1, Position.Bias.Forward));
    }
    assertEquals(UIManager.getColor("Label.foreground"),
        ((HTMLDocument) html.pane.getDocument()).getStyleSheet().getForeground(text.getAttributes()));
    FlatLightLaf.setup();
  }
}
