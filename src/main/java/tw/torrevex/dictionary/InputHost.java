package tw.torrevex.dictionary;

/**
 * The input method that a Dictionary looks up candidates for.
 */
public interface InputHost {
}
