package tw.torrevex.macos;

/**
 * Opens the install video. Its real address is not known here: an .example address stands in.
 */
final class OpenVideoAction extends BrowseAction {
  OpenVideoAction() {
    super("https://video.example/install");
  }
}
