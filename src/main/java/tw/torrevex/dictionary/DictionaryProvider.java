package tw.torrevex.dictionary;

import java.io.File;

import tw.torrevex.core.Logger;
import tw.torrevex.core.db.Database;

/**
 * What a Dictionary takes from its host: the log, the folder of the dictionary files, the user
 * database and the traditional-to-simplified converter.
 */
public interface DictionaryProvider {

    Logger getLogger();

    File getDatabaseFolder();

    /**
     * Opens the user database, which getDatabase then returns.
     */
    void loadPhraseData();

    Database getDatabase();

    /**
     * Closes the user database.
     */
    void releaseData();

    CharConverter getCharConverter();
}
