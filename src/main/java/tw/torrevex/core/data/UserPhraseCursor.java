package tw.torrevex.core.data;

import tw.torrevex.core.db.ResultCursor;

/**
 * User phrases from a user_phrase_N table; key holds the first symbol of each syllable.
 */
public final class UserPhraseCursor extends CursorQuery {

    public final String key;
    public final String phonetic;

    UserPhraseCursor(String key, String phonetic, ResultCursor cursor) {
        super(cursor, false);
        this.key = key;
        this.phonetic = phonetic;
    }
}
