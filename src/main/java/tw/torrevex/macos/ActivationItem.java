/*
 * Builds a settings row that shows the machine id above a code field and a button. Pressing the
 * button trims the code, disables the item and registers the code on a new thread, so the event
 * thread stays free while the license server answers. The result returns through
 * SwingUtilities.invokeLater, which re-enables the item. On acceptance the page is rebuilt with
 * the account and contact sections; otherwise a warning dialog titled with the button's label
 * appears.
 */
package tw.torrevex.macos;

import com.google.api.services.oauth2.model.Userinfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import tw.torrevex.ui.settings.Dialogs;
import tw.torrevex.ui.settings.Item;
import tw.torrevex.ui.settings.SettingsPage;

/**
 * Shows the machine id and takes an activation code, which it registers with the license server
 * off the event thread. Accepted: the page shows the account as a licensed one; refused: a warning.
 */
final class ActivationItem extends Item<ActivationItem> {
  /**
   * ic and server are only handed on to SettingsApp.registerLicense; info supplies the e-mail
   * shown once the code is accepted, and panel is the page that is then rebuilt.
   */
  private final String buttonLabel;
  private final String id;
  private final InputContext ic;
  private final Userinfo info;
  private final UserInfo server;
  private final SettingsPage panel;

  ActivationItem(final String label, final String buttonLabel, final String id,
                 final InputContext ic, final Userinfo info, final UserInfo server,
                 final SettingsPage panel) {
    super(label, null);
    this.buttonLabel = buttonLabel;
    this.id = id;
    this.ic = ic;
    this.info = info;
    this.server = server;
    this.panel = panel;
  }

  @Override
  protected JComponent create() {
    final JPanel box = new JPanel(new FlowLayout(FlowLayout.LEADING, Utils.scale(5), 0));
    box.setOpaque(false);
    final JTextField code = part(new JTextField(12));
    final JButton button = part(new JButton(buttonLabel));
    button.addActionListener(e -> {
      final String activationCode = code.getText().trim();
      // The item stays disabled while registration runs and is re-enabled on the event thread
      // whichever way it ends.
      setEnabled(false);
      new Thread(() -> {
        final boolean accepted = SettingsApp.registerLicense(ic, server, activationCode);
        // Swing components must be touched on the event thread, so the worker thread posts the
        // result here instead of updating the page itself.
        SwingUtilities.invokeLater(() -> {
          setEnabled(true);
          if (accepted) {
            // The page's contents are replaced, and refresh comes last so it sees the newly added
            // sections.
            panel.clear();
            SettingsApp.addAccountInfo(panel, info.getEmail());
            SettingsApp.addContactSection(panel);
            panel.refresh();
          } else {
            Dialogs.showWarning(SettingsApp.parentWindow(), buttonLabel, "啟用碼未被接受");
          }
        });
      }).start();
    });
    box.add(code);
    box.add(button);
    final JPanel item = new JPanel(new BorderLayout());
    item.setOpaque(false);
    item.add(new JLabel(id), BorderLayout.NORTH);
    item.add(box, BorderLayout.CENTER);
    return item;
  }
}
