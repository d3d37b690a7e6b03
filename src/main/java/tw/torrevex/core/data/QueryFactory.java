/*
 * Makes every kind of Query that CandidateList steps through. The two user-database factories run
 * db.query at once, so their query holds an open ResultCursor that its close frees. The other
 * factories only store their arguments for Dictionary to read on the first step.
 */
package tw.torrevex.core.data;

import java.util.List;

import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.ResultCursor;

/**
 * Makes the queries; those on the user database run their SELECT here. A limit of 0 or less is
 * none.
 */
public final class QueryFactory {

    /**
     * Only static factories; no instances.
     */
    private QueryFactory() {
    }

    public static SystemPhraseQuery systemPhraseQuery(List<String> syllables, String phonetic, int limit) {
        return new SystemPhraseQuery(syllables, phonetic, limit);
    }

    public static CachedUserPhraseQuery cachedUserPhraseQuery(List<String> syllables, String key, int limit) {
        return new CachedUserPhraseQuery(syllables, key, limit);
    }

    public static UserPhraseCursor userPhraseCursor(String key, String phonetic, Database db, boolean distinct, String table,
            String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, int limit) {
        // A limit of 9 is passed as "9" and 0 as null; the cursor stays unmoved until advance
        // calls moveToFirst.
        return new UserPhraseCursor(key, phonetic, db.query(distinct, table, columns, selection, args, groupBy, having, orderBy,
                limit > 0 ? Integer.toString(limit) : null));
    }

    public static UserSuggestedCursor userSuggestedCursor(String phrase, Database db, boolean distinct, String table,
            String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, int limit) {
        return new UserSuggestedCursor(phrase, db.query(distinct, table, columns, selection, args, groupBy, having, orderBy,
                limit > 0 ? Integer.toString(limit) : null));
    }

    public static SuggestedPhraseCursor suggestedPhraseCursor(String phrase) {
        return new SuggestedPhraseCursor(phrase);
    }

    public static SystemWordCursor systemWordCursor(int max, int begin, int end, String phonetic, String tone) {
        return new SystemWordCursor(max, begin, end, tone);
    }

    /**
     * WordCursor takes the cursor as already on its first row: its first advance returns that row
     * without moving, so the caller must have moved it there.
     */
    public static WordCursor userWordCursor(ResultCursor cursor, String phonetic) {
        return new WordCursor(cursor);
    }
}
