package tw.torrevex.macos;

/**
 * The kind of a message, which picks MessageDialog's icon by ordinal: NONE shows none.
 */
public enum MessageType {
  NONE, INFO, WARNING, ERROR
}
