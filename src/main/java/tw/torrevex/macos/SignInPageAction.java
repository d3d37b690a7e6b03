package tw.torrevex.macos;

/**
 * Opens the sign-in help page. Its real address is not known here: an .example address stands in.
 */
final class SignInPageAction extends BrowseAction {
  SignInPageAction() {
    super("https://signin.example/help");
  }
}
