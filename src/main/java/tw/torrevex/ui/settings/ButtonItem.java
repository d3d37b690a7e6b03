/*
 * Wraps a Swing JButton in an Item. When it is clicked, it calls the optional listener first and
 * then the action, both on the event thread. Text holding "\n" becomes centred HTML, and any other
 * text is shown literally.
 */
package tw.torrevex.ui.settings;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JComponent;

import tw.torrevex.ui.action.UiAction;

/**
 * A button that runs its action when clicked, after telling its listener. Its text is in a font
 * style (Font.PLAIN, BOLD, ITALIC); a "\n" in it starts a new line.
 */
public final class ButtonItem extends Item<ButtonItem> {
  private final String text;
  private final UiAction action;
  private final ItemListener listener;
  private final int style;

  public ButtonItem(final String text, final UiAction action) {
    this(text, action, null, Font.PLAIN);
  }

  /**
   * The byte style is widened to the int that Font uses.
   */
  public ButtonItem(final String text, final UiAction action, final byte style) {
    this(text, action, null, style);
  }

  public ButtonItem(final String text, final UiAction action, final ItemListener listener) {
    this(text, action, listener, Font.PLAIN);
  }

  private ButtonItem(final String text, final UiAction action, final ItemListener listener,
                     final int style) {
    // A button has no label and no key; it reports clicks but holds no setting value.
    super(null, null);
    this.text = text;
    this.action = action;
    this.listener = listener;
    this.style = style;
  }

  @Override
  protected JComponent create() {
    // "&" is escaped before "<" so the "&lt;" it makes is not escaped again; "A & B\nC" becomes
    // "<html><center>A &amp; B<br>C</center></html>".
    final JButton button = part(new JButton(text.contains("\n")
        ? "<html><center>" + text.replace("&", "&amp;").replace("<", "&lt;")
            .replace("\n", "<br>") + "</center></html>"
        : text));
    if (style != Font.PLAIN) {
      // deriveFont(int) changes only the style and keeps the family and size.
      button.setFont(button.getFont().deriveFont(style));
    }
    button.addActionListener(e -> {
      // Because the listener runs before the action, it can change the button first, for example
      // by disabling it.
      if (listener != null) {
        listener.changed(this, null);
      }
      action.perform();
    });
    return button;
  }
}
