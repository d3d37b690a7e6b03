package tw.torrevex.macos;

import com.almworks.sqlite4java.SQLiteException;

import java.io.File;

import tw.torrevex.core.Logger;
import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.dictionary.CharConverter;
import tw.torrevex.dictionary.DictionaryProvider;
import tw.torrevex.macos.database.SqliteDatabase;

/**
 * The input method's preferences as the dictionary's provider: the program's log, the data
 * folder, the user dictionary user_words_phrases.db in it and the character converter.
 */
public final class InputPreferences implements DictionaryProvider {

  private static final InputPreferences INSTANCE = new InputPreferences();

  private SqliteDatabase database;
  private CharConverter charConverter;

  private InputPreferences() {
  }

  public static InputPreferences getInstance() {
    return INSTANCE;
  }

  @Override
  public Logger getLogger() {
    return AppLog.logger;
  }

  @Override
  public File getDatabaseFolder() {
    return TorrevexService.getInstance().dataDirectory();
  }

  /** Opens the user dictionary on the service's thread, to which sqlite4java confines it. */
  @Override
  public synchronized void loadPhraseData() {
    if (database == null) {
      final File file = new File(getDatabaseFolder(), "user_words_phrases.db");
      database = TorrevexService.executor().executeForResult(() -> {
        try {
          return new SqliteDatabase(file);
        } catch (SQLiteException e) {
          throw new DatabaseException(e.getMessage(), e);
        }
      });
    }
  }

  @Override
  public synchronized Database getDatabase() {
    return database;
  }

  @Override
  public synchronized void releaseData() {
    if (database != null) {
      database.close();
      database = null;
    }
  }

  @Override
  public synchronized CharConverter getCharConverter() {
    if (charConverter == null) {
      charConverter = new CharConverter();
    }
    return charConverter;
  }
}
