/*
 * Tests the dictionary on the shipped data inside a temporary home directory. open points
 * user.home at a JUnit temp folder, prepares the data directory, gets the singleton with
 * asynchronous writes on, then closes and reopens it; close puts user.home back. Helpers turn
 * syllables into cells, read a CandidateList to its end, query words and phrases, run a queued
 * write synchronously and read usage counts. Tests that write to the user database stop at
 * assumeTrue when SQLite does not load, but the read-only checks before that point still run.
 */
package tw.torrevex.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.sqlite4java.SQLite;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.macos.InputContext;
import tw.torrevex.macos.InputPreferences;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.Utils;

/**
 * The dictionary's jobs on the shipped data, one singleton Dictionary for all tests (built with
 * asyncEnabled on, so its writer thread runs). Each test learns its own words, on syllables no
 * other test looks up, so the tests pass in any order.
 */
final class DictionaryTest {

    @TempDir
    static Path home;
    /**
     * Evaluated when the class loads; any Throwable, a link error included, counts as SQLite being
     * unavailable.
     */
    static final boolean SQLITE = sqliteLoads();
    static String savedHome;
    static Dictionary d;

    static boolean sqliteLoads() {
        try {
            SQLite.loadLibrary();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @BeforeAll
    static void open() {
        // The old user.home is kept so that close can restore it for later test classes in the
        // same JVM.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Runs after user.home is switched, so the setup uses the temporary home.
        Utils.prepareDataDirectory(TorrevexService.getInstance().dataDirectory());
        Dictionary.asyncEnabled = true;
        d = Dictionary.getInstance(InputContext.getInstance(), InputPreferences.getInstance());
        // An input state is set, then close and ensureOpen run, so every test starts from a
        // dictionary that has been reopened.
        d.setInputState(new InputState("ㄊㄞˊ", "ㄨㄢ"));
        d.close();
        d.ensureOpen();
    }

    @AfterAll
    static void close() {
        d.close();
        System.setProperty("user.home", savedHome);
    }

    /**
     * One InputState.toCells array per syllable, in order, in the form addUserPhrase and
     * queueUserPhrase take.
     */
    static char[][] cells(String... syllables) {
        char[][] cells = new char[syllables.length][];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = InputState.toCells(syllables[i]);
        }
        return cells;
    }

    static List<String> read(CandidateList list) {
        List<String> phrases = new ArrayList<>();
        // Asks for candidates by index from 0 until candidateAt returns null, so the list is read
        // in order to its end.
        for (Candidate c; (c = list.candidateAt(phrases.size())) != null; ) {
            phrases.add(c.phrase);
        }
        return phrases;
    }

    static List<String> words(String phonetic) {
        CandidateList list = new CandidateList(d, null);
        d.queryCandidates(phonetic, 3, list);
        return read(list);
    }

    static List<String> phrases(String... syllables) {
        CandidateList list = new CandidateList(d, null);
        d.queryUserPhrases(List.of(syllables), 3, list);
        return read(list);
    }

    // queueUserPhrase writing on the caller's thread
    static void direct(Runnable write) {
        Dictionary.asyncEnabled = false;
        try {
            write.run();
        } finally {
            // finally turns asynchronous mode back on even when the write throws, so later tests
            // keep the writer thread.
            Dictionary.asyncEnabled = true;
        }
    }

    static List<Integer> usage(String table, String column, String value) {
        // Selects usage_cnt from every row where column equals value. An empty list means there is
        // no row, and two entries would mean a duplicate row.
        ResultCursor c = InputPreferences.getInstance().getDatabase().query(table, new String[]{"usage_cnt"}, column + "=?", new String[]{value}, null, null, null);
        List<Integer> counts = new ArrayList<>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            counts.add(c.getInt(0));
        }
        c.close();
        return counts;
    }

    @Test
    void wordCandidatesPutLearnedWordsFirst() {
        assertEquals(List.of("他", "她", "它"), words("ㄊㄚ"));
        assertEquals(List.of("他", "台", "她"), words("ㄊ"));
        assertEquals(List.of("是", "事", "世"), words("ㄕˋ"));
        // Everything below writes to the user database, so without SQLite the test is skipped from
        // here, after the checks above have passed.
        assumeTrue(SQLITE);
        d.setInputState(new InputState("ㄊㄞˊ", "ㄊㄚ"));
        // The learned 她 is written synchronously, so the very next query sees it and moves it
        // ahead of 他.
        direct(() -> d.queueUserPhrase("她", cells("ㄊㄚ"), 'U'));
        CandidateList list = new CandidateList(d, null);
        d.queryCandidatesForPhrase(3, list);
        assertEquals(List.of("她", "他", "它"), read(list));
    }

    @Test
    void phraseCandidatesComeFromSystemAndUserPhrases() {
        // Lone initials match system phrases by the first symbol of each syllable; eight of them
        // still find the eight-character phrase.
        assertEquals(List.of("台灣", "太晚", "圖文"), phrases("ㄊ", "ㄨ"));
        assertEquals(List.of("國立台灣師範大學"), phrases("ㄍ", "ㄌ", "ㄊ", "ㄨ", "ㄕ", "ㄈ", "ㄉ", "ㄒ"));
        assumeTrue(SQLITE);
        d.addUserPhrase("臺灣", cells("ㄊㄞˊ", "ㄨㄢ"), "U");
        // The user's 臺灣 comes after the system's 台灣 for the same two syllables.
        assertEquals(List.of("台灣", "臺灣"), phrases("ㄊㄞˊ", "ㄨㄢ"));
    }

    @Test
    void longerPhrasesBeginWithTheTypedSyllables() {
        d.setInputState(new InputState("ㄊㄞˊ", "ㄅㄟˇ"));
        CandidateList list = new CandidateList(d, null);
        // Only phrases exactly as long as the two typed syllables are asked for, giving 台北 alone.
        d.queryPhrasesByLength(2, 3, list);
        assertEquals(List.of("台北"), read(list));
        list = new CandidateList(d, null);
        d.queryPhraseRoughly(9, list, 3);
        assertEquals(List.of("台北市", "台北火車站", "台北市政府", "台北市立動物園"), read(list));
        assumeTrue(SQLITE);
        // The user's phrases first, each listed once
        d.addUserPhrase("台北市", cells("ㄊㄞˊ", "ㄅㄟˇ", "ㄕˋ"), "U");
        list = new CandidateList(d, null);
        d.queryPhraseRoughly(9, list, 3);
        assertEquals(List.of("台北市", "台北火車站", "台北市政府", "台北市立動物園"), read(list));
        // The list is unchanged, but priority 'U' shows its first 台北市 is now the user's entry.
        assertEquals('U', list.get(0).priority);
    }

    @Test
    void composedPhraseJoinsPhrasesAndWords() {
        d.setInputState(new InputState());
        assertEquals("台北市政府", d.composePhrase(List.of("ㄊㄞˊ", "ㄅㄟˇ", "ㄕˋ", "ㄓㄥˋ", "ㄈㄨˇ")).phrase);
        // The four syllables come back as one candidate, 台灣人是, marked hybrid.
        Candidate hybrid = d.composePhrase(List.of("ㄊㄞˊ", "ㄨㄢ", "ㄖㄣˊ", "ㄕˋ"));
        assertEquals("台灣人是", hybrid.phrase);
        assertTrue(hybrid.hybrid);
    }

    @Test
    void suggestionsContinueACommittedPhrase() {
        assumeTrue(SQLITE);
        d.addUserPhrase("台菜", cells("ㄊㄞˊ", "ㄘㄞˋ"), "U");
        d.setInputState(new InputState("台"));
        List<CandidateList> lists = d.buildPhraseCandidates().getLists();
        // List 0 holds continuations from the user's phrases (菜 from 台菜); list 1 holds those from
        // the shipped suggestions, each with 台 as its prefix.
        assertEquals(List.of("菜"), read(lists.get(0)));
        assertEquals(List.of("灣", "北", "北市"), read(lists.get(1)).subList(0, 3));
        assertEquals("台", lists.get(1).get(0).prefix);
    }

    @Test
    void forecastingCandidateTakesTheNextSyllableOrIsCutToTheInput() {
        d.setInputState(new InputState("ㄊ", "ㄞ", "ㄨ"));
        CandidateList list = new CandidateList(d, null);
        d.queryCandidates("ㄊ", 3, list);
        // Index 1 of the candidates for ㄊ is 台, as the first test's order 他, 台, 她 shows.
        Candidate tai = list.candidateAt(1);
        d.morphToForecastingCandidate(tai, null);
        // With ㄊ ㄞ ㄨ typed, 台 takes in the next symbol: its phonetic becomes ㄊㄞ and it turns bold.
        assertEquals("台 ㄊㄞ true", tai.phrase + " " + tai.getPhonetic() + " " + tai.boldFlag);
        d.setInputState(new InputState("ㄊㄞˊ"));
        Candidate city = d.composePhrase(List.of("ㄊㄞˊ", "ㄅㄟˇ", "ㄕˋ"));
        city.boldFlag = true;
        d.morphToForecastingCandidate(city, null);
        // With only ㄊㄞˊ typed, 台北市 is cut to that one syllable and loses its bold flag.
        assertEquals("台北市 ㄊㄞˊ false", city.phrase + " " + city.getPhonetic() + " " + city.boldFlag);
    }

    @Test
    void learnedWordsAndPhrasesAreFoundAndASecondUseCountsInTheSameRow() throws InterruptedException {
        assumeTrue(SQLITE);
        d.setInputState(new InputState("ㄇㄨˋ"));
        d.queueUserPhrase("木", cells("ㄇㄨˋ"), 'U');
        // The first write goes through the writer thread, so the loop polls up to 100 times at 50
        // ms, about five seconds, for its row before the second write.
        for (int n = 0; n < 100 && usage("user_word", "word", "木").isEmpty(); n++) {
            Thread.sleep(50);
        }
        direct(() -> d.queueUserPhrase("木", cells("ㄇㄨˋ"), 'U'));
        // The second use must raise the same row's count to 2 rather than add a second row.
        assertEquals(List.of(2), usage("user_word", "word", "木"));
        CandidateList list = new CandidateList(d, null);
        d.queryCandidatesForPhrase(3, list);
        assertEquals("木", list.candidateAt(0).phrase);
        direct(() -> d.queueUserPhrase("木馬", cells("ㄇㄨˋ", "ㄇㄚˇ"), 'U'));
        assertEquals(List.of("木馬"), phrases("ㄇㄨˋ", "ㄇㄚˇ"));
        d.addUserPhrase("木馬", cells("ㄇㄨˋ", "ㄇㄚˇ"), "U");
        // addUserPhrase of the queued 木馬 brings the counts to 2 in both user_phrase_2 and
        // user_phrase.
        assertEquals(List.of(2), usage("user_phrase_2", "phrase", "木馬"));
        assertEquals(List.of(2), usage("user_phrase", "phrase", "木馬"));
    }

    @Test
    void removedUserPhraseIsNotFoundAgain() {
        assumeTrue(SQLITE);
        d.addUserPhrase("海灣", cells("ㄏㄞˇ", "ㄨㄢ"), "U");
        CandidateList list = new CandidateList(d, null);
        d.queryUserPhrases(List.of("ㄏㄞˇ", "ㄨㄢ"), 3, list);
        assertEquals(List.of("海灣"), read(list));
        // The candidate just found is the one removed, so the same query afterwards must come back
        // empty.
        d.removeUserPhrase(list.get(0));
        assertEquals(List.of(), phrases("ㄏㄞˇ", "ㄨㄢ"));
    }

    @Test
    void simplifiedFormKeepsTheSpecialPairs() {
        // Most characters take their simplified form, but 乾 stays in 乾坤 and becomes 干 in 乾燥, and 瞭
        // becomes 了.
        assertEquals("台湾了解账号乾坤干燥国语", d.convertToSimplified("臺灣瞭解帳號乾坤乾燥國語").toString());
    }

    @Test
    void maxTimeGridIsTheLastWritesOrMinusOneWithoutDatabase(@TempDir Path fresh) {
        assumeTrue(SQLITE);
        d.close();
        System.setProperty("user.home", fresh.toString());
        try {
            // With a fresh home and nothing set up, the result is -1; after setup with no writes
            // it is 0.
            assertEquals(-1, d.getMaxTimeGrid());
            Utils.prepareDataDirectory(TorrevexService.getInstance().dataDirectory());
            assertEquals(0, d.getMaxTimeGrid());
            int before = new InputState().getTimeGrid();
            d.addUserPhrase("雨天", cells("ㄩˇ", "ㄊㄧㄢ"), "U");
            int grid = d.getMaxTimeGrid();
            // The grid of the last write lies between the grids read just before and just after
            // it.
            assertTrue(before <= grid && grid <= new InputState().getTimeGrid(), before + " " + grid);
        } finally {
            // finally closes, restores the shared home and reopens, so later tests see the shared
            // database even after a failed assertion.
            d.close();
            System.setProperty("user.home", home.toString());
            d.ensureOpen();
        }
    }

    @Test
    void toneAndLoneInitialRules() {
        // No tone: every tone; a tone: only that one; a lone initial up to ㄒ: each of its
        // syllables (in the typed tone); above ㄒ a lone symbol is a whole syllable; space: tone 1
        assertEquals(List.of("台", "太"), words("ㄊㄞ"));
        assertEquals(List.of("台"), words("ㄊㄞˊ"));
        assertEquals(List.of("台", "題", "圖"), words("ㄊˊ"));
        assertEquals(List.of("他", "她", "它"), words("ㄊ "));
        assertEquals(List.of("時間", "事件"), phrases("ㄕ", "ㄐㄧㄢ"));
        assertEquals(List.of("事件"), phrases("ㄕ", "ㄐㄧㄢˋ"));
        // ㄒˊ expands to the tone-2 syllables of ㄒ, such as ㄒㄩㄝˊ for 學.
        assertEquals(List.of("學生"), phrases("ㄒˊ", "ㄕ"));
        assertEquals(List.of("世界", "事件", "視覺"), phrases("ㄕˋ", "ㄐ"));
        assertEquals(List.of("他們", "她們", "它們"), phrases("ㄊ ", "ㄇ"));
        assumeTrue(SQLITE);
        // The same rules for the user's phrases, in SQL
        d.addUserPhrase("八百", cells("ㄅㄚ", "ㄅㄞˇ"), "U");
        // 八百 is ㄅㄚ ㄅㄞˇ, so lone initials, no tones, and a space for tone 1 on the first syllable
        // all match it.
        for (String[] typed : new String[][]{{"ㄅ", "ㄅ"}, {"ㄅㄚ", "ㄅㄞ"}, {"ㄅ ", "ㄅㄞˇ"}}) {
            assertTrue(phrases(typed).contains("八百"), typed[0] + typed[1]);
        }
        // ㄅˇ asks for tone 3 where 八 has tone 1, and ㄅㄞˋ asks for tone 4 where 百 has tone 3, so
        // neither matches.
        for (String[] typed : new String[][]{{"ㄅˇ", "ㄅ"}, {"ㄅㄚ", "ㄅㄞˋ"}}) {
            assertFalse(phrases(typed).contains("八百"), typed[0] + typed[1]);
        }
    }

    @Test
    void failedWritesRollBackAndLeaveNoTransactionOpen() {
        assumeTrue(SQLITE);
        d.close();
        d.ensureOpen();
        Database db = InputPreferences.getInstance().getDatabase();
        char[][] cells = cells("ㄕㄢ", "ㄕㄨㄟˇ");
        // Tables whose inserts cannot be compiled: addUserPhrase fails after its user_phrase_2 row
        db.execute("ALTER TABLE user_phrase RENAME TO up; CREATE TABLE user_phrase (phrase TEXT);"
                + "ALTER TABLE user_word RENAME TO uw; CREATE TABLE user_word (word TEXT, icmcvwsn TEXT)");
        // Both writes run against the substitute tables inside try, and finally puts the real
        // tables back whatever happens.
        try {
            assertThrows(DatabaseException.class, () -> d.addUserPhrase("山水", cells, "U"));
            direct(() -> d.queueUserPhrase("山", cells, 'U'));
        } finally {
            db.execute("DROP TABLE user_phrase; ALTER TABLE up RENAME TO user_phrase;"
                    + "DROP TABLE user_word; ALTER TABLE uw RENAME TO user_word");
        }
        // No user_phrase_2 row for 山水 is left, so the row written before the failure was rolled
        // back.
        assertEquals(List.of(), usage("user_phrase_2", "phrase", "山水"));
        d.addUserPhrase("山水", cells, "U");
        direct(() -> d.queueUserPhrase("山", cells, 'U'));
        // Counts of 1 show that only the writes made after the restore were stored, and that
        // writing works again.
        assertEquals(List.of(1), usage("user_phrase_2", "phrase", "山水"));
        assertEquals(List.of(1), usage("user_word", "word", "山"));
    }
}
