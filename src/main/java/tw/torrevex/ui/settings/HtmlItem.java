package tw.torrevex.ui.settings;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * An HTML page, as wide as the tab, in the look's text colour and font.
 */
public final class HtmlItem extends Item<HtmlItem> {
  final JEditorPane pane;

  public HtmlItem(final String html) {
    super(null, null);
    pane = new JEditorPane("text/html", html);
    pane.setEditable(false);
    pane.setCaretPosition(0);
    pane.setOpaque(false);
    // the page's text takes the pane's colour and font
    pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
    fill = true;
    updateTheme();
  }

  /** Space around the page, in pixels. */
  public HtmlItem padding(final int padding) {
    pane.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    return this;
  }

  /** Takes the colour and font of the look now set, after the look changed. */
  public void updateTheme() {
    pane.setForeground(UIManager.getColor("Label.foreground"));
    pane.setFont(UIManager.getFont("Label.font"));
  }

  @Override
  protected JComponent create() {
    return pane;
  }
}
