package tw.torrevex.core.data;

/**
 * System phrases that continue the phrase, from the block of its first character in
 * phrases_sug.tab; count is the number of phrases in that block.
 */
public final class SuggestedPhraseCursor extends Query {

    public final String phrase;
    public int offset;
    public int endOffset;
    public int index;
    public boolean initialized;
    public boolean finished;

    SuggestedPhraseCursor(String phrase) {
        this.phrase = phrase;
    }
}
