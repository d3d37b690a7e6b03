package tw.torrevex.core.data;

import java.util.List;

import tw.torrevex.dictionary.PendingWrite;

/**
 * User phrases of the syllables from the Dictionary's cache, found under the key of their first
 * symbols.
 */
public final class CachedUserPhraseQuery extends Query {

    public final List<String> syllables;
    public final String key;
    public final String phonetic;
    public int index;
    public List<PendingWrite> phrases;
    public char[][] cells;

    CachedUserPhraseQuery(List<String> syllables, String key, int limit) {
        this.syllables = syllables;
        this.key = key;
        this.phonetic = String.join("", syllables);
        this.limit = limit;
    }
}
