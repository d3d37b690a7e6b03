/*
 * Opens a SettingsDialog over SettingsApp's parent window, showing the SocksProxySettings held by
 * the InputContext instance.
 */
package tw.torrevex.macos;

final class OpenSettingsAction extends tw.torrevex.ui.action.UiAction
{
    @Override
    public final void perform() {
        SocksProxySettings settings = InputContext.getInstance().socksProxySettings();
        new SettingsDialog(SettingsApp.parentWindow(), settings).open();
    }
}
