package tw.torrevex.core.data;

import java.util.List;

/**
 * System phrases of the syllables, read from the records between offset and endOffset (the start
 * of the last record) of phrases.tab.
 */
public final class SystemPhraseQuery extends Query {

    public final List<String> syllables;
    public final String phonetic;
    public int offset;
    public int endOffset;
    public int stride;
    // The encoded syllables
    public short[] records;

    SystemPhraseQuery(List<String> syllables, String phonetic, int limit) {
        this.syllables = syllables;
        this.phonetic = phonetic;
        this.limit = limit;
    }
}
