/*
 * Shows the five settings in a two-column grid inside a modal OK/Cancel dialog, prefilled from the
 * settings object. Only OK changes anything. The trimmed field values are then written back into
 * that same object, which is saved. The JVM's SOCKS properties are set or cleared, and the server
 * address and UDP port are copied into SettingsApp's static fields.
 */
package tw.torrevex.macos;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The SOCKS proxy and license server settings: OK saves them through InputContext and applies
 * them to this run.
 */
final class SettingsDialog {
  private final Window owner;
  private final SocksProxySettings settings;

  SettingsDialog(final Window owner, final SocksProxySettings settings) {
    this.owner = owner;
    this.settings = settings;
  }

  void open() {
    final JCheckBox enabled = new JCheckBox("SOCKS", settings.isSocksProxyEnabled());
    final JTextField host = new JTextField(settings.getSocksProxyHost(), 16);
    final JTextField port = new JTextField(settings.getSocksProxyPort(), 6);
    final JTextField server = new JTextField(settings.getTorrevexServerAddress(), 16);
    final JTextField udpPort = new JTextField(settings.getTorrevexServerUdpPort(), 6);
    final JPanel panel = new JPanel(new GridLayout(0, 2, Utils.scale(5), Utils.scale(5)));
    panel.add(enabled);
    // An empty label fills the second column so each following label lines up beside its field.
    panel.add(new JLabel());
    panel.add(new JLabel("SOCKS host"));
    panel.add(host);
    panel.add(new JLabel("SOCKS port"));
    panel.add(port);
    panel.add(new JLabel("Server"));
    panel.add(server);
    panel.add(new JLabel("UDP port"));
    panel.add(udpPort);
    // Any answer other than OK, including closing the dialog, returns with the settings object
    // untouched.
    if (JOptionPane.showConfirmDialog(owner, panel, "SOCKS", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    settings.setSocksProxyEnabled(enabled.isSelected());
    // Values are trimmed, so stray spaces around a typed host or port are not kept.
    settings.setSocksProxyHost(host.getText().trim());
    settings.setSocksProxyPort(port.getText().trim());
    settings.setTorrevexServerAddress(server.getText().trim());
    settings.setTorrevexServerUdpPort(udpPort.getText().trim());
    InputContext.getInstance().saveSocksProxySettings(settings);
    // Applies to connections opened after OK in this run.
    InputContext.applySocksProxy(settings);
    SettingsApp.serverHost = settings.getTorrevexServerAddress();
    SettingsApp.serverUdpPortText = settings.getTorrevexServerUdpPort();
  }
}
