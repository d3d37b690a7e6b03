package tw.torrevex.core.data;

import tw.torrevex.core.db.ResultCursor;

/**
 * The user's words (word, phonetic) for the phonetic, from a cursor already on its first row.
 */
public final class WordCursor extends CursorQuery {

    WordCursor(ResultCursor cursor) {
        super(cursor, true);
    }
}
