/*
 * Pairs a user-database cursor with the phrase being continued; advance moves to the first row on
 * the first call.
 */
package tw.torrevex.core.data;

import tw.torrevex.core.db.ResultCursor;

/**
 * User phrases that continue the phrase.
 */
public final class UserSuggestedCursor extends CursorQuery {

    public final String phrase;

    UserSuggestedCursor(String phrase, ResultCursor cursor) {
        super(cursor, false);
        this.phrase = phrase;
    }
}
