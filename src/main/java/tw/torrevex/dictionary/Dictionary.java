/*
 * Finds input candidates in six memory-mapped dictionary files and a user database. Lookups either
 * fill a list directly or attach a query object to a CandidateList through addQuery; public
 * readers such as addSystemPhrases and readSystemWords then take that query, stop after the first
 * match they add and store where to resume. encodePhonetic packs syllables into the 16-bit codes
 * the mapped records use. Writes go through queueUserPhrase, onto a queue drained by this object's
 * own thread in run or straight to addUserWord and addUserPhrase. composePhrase picks one
 * conversion by recursive splitting, memoised in the input state's caches.
 */
package tw.torrevex.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tw.torrevex.core.Logger;
import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.core.db.Statement;
import tw.torrevex.core.data.CachedUserPhraseQuery;
import tw.torrevex.core.data.Query;
import tw.torrevex.core.data.QueryFactory;
import tw.torrevex.core.data.SuggestedPhraseCursor;
import tw.torrevex.core.data.SystemPhraseQuery;
import tw.torrevex.core.data.SystemWordCursor;
import tw.torrevex.core.data.UserPhraseCursor;
import tw.torrevex.core.data.UserSuggestedCursor;
import tw.torrevex.core.data.WordCursor;
import tw.torrevex.macos.InputContext;
import tw.torrevex.macos.InputPreferences;

/**
 * Retrieves phrases from the mapped dictionary files and user preferences from the user database.
 */
public final class Dictionary extends Thread {

    /**
     * Read twice. The constructor uses it to decide whether the worker thread starts. Every
     * queueUserPhrase call uses it to choose between queuing the write and running it on the
     * caller's thread. Queued writes are consumed only if the thread was started, so both reads
     * need to see the same value.
     */
    public static boolean asyncEnabled = true;

    /**
     * Taken from the provider once, in the constructor. Later getInstance calls replace the
     * provider but keep this logger.
     */
    private final Logger logger;

    // Columns of the user_phrase_N tables
    private static final String[] columnsPhrase2 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "type"};
    /**
     * Each columnsPhraseN array lists phrase, then three names per character, then type, which
     * gives 3N+2 names for N characters (11 for three). readUserPhrase depends on this order: from
     * column 1 onward it reads medial, final and tone triples, and the type comes last.
     */
    private static final String[] columnsPhrase3 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "type"};
    private static final String[] columnsPhrase4 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "type"};
    private static final String[] columnsPhrase5 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "type"};
    private static final String[] columnsPhrase6 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "type"};
    private static final String[] columnsPhrase7 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "m7", "v7", "s7", "type"};
    private static final String[] columnsPhrase8 = new String[]{"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "m7", "v7", "s7", "m8", "v8", "s8", "type"};

    // Columns including the index fields
    private static final String[] columnsWithIndex3 = new String[]{"phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "type"};
    private static final String[] columnsWithIndex4 = new String[]{"phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "type"};
    private static final String[] columnsWithIndex5 = new String[]{"phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "type"};
    private static final String[] columnsWithIndex6 = new String[]{"phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7", "m7", "v7", "s7", "type"};
    private static final String[] columnsWithIndex7 = new String[]{"phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7", "m7", "v7", "s7", "i8", "m8", "v8", "s8", "type"};

    // Singleton
    public static Dictionary instance;

    // Provides the logger, the user database and the dictionary files.
    private DictionaryProvider provider;

    // Input state the candidates are looked up for.
    private InputState inputState;

    // Converts traditional characters to simplified.
    private CharConverter charConverter;

    // Special traditional/simplified phrase pairs, built lazily.
    private String[][] simplifiedPairs;

    /**
     * phrases.tab holds fixed-stride records. Each record has n scrambled chars of 2 bytes, then n
     * encoded syllables of 2 bytes, then a 4-byte float frequency, so one record takes 4n+4 bytes
     * (16 for three syllables).
     */
    private MappedByteBuffer phrasesTab;
    /**
     * phrases.idx starts with eight-byte first-level entries at offset 6, each holding the start
     * and end of a node range. Each node is 17 bytes: a one-byte symbol index, the start and end
     * of its children, and the start and end of its records in phrases.tab.
     */
    private MappedByteBuffer phrasesIndex;
    /**
     * Each entry in phrases_sug.tab starts with a u16 count. When the count is above one, a table
     * of int offsets follows. After that come NUL-terminated, scrambled tails that leave out the
     * first character.
     */
    private MappedByteBuffer phrasesSugTab;
    /**
     * phrases_sug.idx has one 6-byte slot per character, counted from U+4E00 and starting at
     * offset 6. The slot's int is the entry offset in phrases_sug.tab, or -1 when there is no
     * entry.
     */
    private MappedByteBuffer phrasesSugIndex;
    /**
     * words.tab holds eight-byte records starting at offset 2: the character, its encoded syllable
     * and a float frequency.
     */
    private MappedByteBuffer wordsTab;
    /**
     * words.idx starts with 37 four-byte header entries, one per symbol index. Next come a u16
     * count at 148 and the phonetic entry table at 150, followed by lists of u16 word numbers that
     * point into words.tab.
     */
    private MappedByteBuffer wordsIndex;
    /**
     * Null until open succeeds, and null again after close. ensureOpen keeps retrying open while
     * this field or wordsIndex is null.
     */
    private Database database;

    // Reused builders
    private final StringBuilder phoneticBuilder = new StringBuilder(128);
    /**
     * Holds convertToSimplified's per-character output. Like pendingReplacements below, it is
     * reused across calls instead of being allocated each time.
     */
    private final StringBuilder outputBuilder = new StringBuilder(94);
    private final StringBuilder scratchBuilder = new StringBuilder();
    /**
     * Indices into simplifiedPairs whose placeholders convertToSimplified still has to turn back
     * into text. It is cleared at the start of each call and again after the placeholders are
     * replaced.
     */
    private final List<Integer> pendingReplacements = new ArrayList<>();

    // Compiled statements, reused across writes
    private Statement insertUserPhraseStmt;
    /**
     * One statement per length for user_phrase_2 to user_phrase_8. addUserPhrase compiles each on
     * first use and resets it before every reuse; open drops them and close closes them.
     * insertUserPhraseStmt and updateUserPhraseStmt serve the unsuffixed user_phrase table
     * instead.
     */
    private Statement insertUserPhrase2Stmt;
    private Statement insertUserPhrase3Stmt;
    private Statement insertUserPhrase4Stmt;
    private Statement insertUserPhrase5Stmt;
    private Statement insertUserPhrase6Stmt;
    private Statement insertUserPhrase7Stmt;
    private Statement insertUserPhrase8Stmt;
    /**
     * Update statements take time_grid, type and phrase as parameters 1 to 3, matching the order
     * prepareUpdateStatement builds.
     */
    private Statement updateUserPhraseStmt;
    private Statement updateUserPhrase2Stmt;
    private Statement updateUserPhrase3Stmt;
    private Statement updateUserPhrase4Stmt;
    private Statement updateUserPhrase5Stmt;
    private Statement updateUserPhrase6Stmt;
    private Statement updateUserPhrase7Stmt;
    private Statement updateUserPhrase8Stmt;

    // Writes handled on this thread
    private final BlockingQueue<PendingWrite> pendingWrites = new LinkedBlockingQueue<>();

    /**
     * Five-character phrases, keyed by one leading symbol per character as addUserPhrase builds
     * them. A null value turns off the cache paths in queryUserPhrases, lookupCachedUserPhrases,
     * addUserPhrase and removeUserPhrase.
     */
    private Map<String, List<PendingWrite>> userPhraseCache;

    /**
     * Replaced on every getInstance call after the first one.
     */
    private InputHost context;

    /**
     * Construct the Dictionary. Called only from getInstance().
     */
    private Dictionary(InputHost inputContext, DictionaryProvider provider) {
        // Stores the host and provider. With asyncEnabled, the object names itself, lowers its
        // priority and starts run, which blocks on the write queue until queueUserPhrase puts an
        // entry in it.
        context = inputContext;
        this.provider = provider;
        this.logger = provider.getLogger();
        logger.info("Dictionary", "Create Dictionary");

        if (asyncEnabled) {
            setName("Dictionary");
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        // Starts without a user phrase cache, so every five-character cache path below is skipped
        // until a cache is assigned.
        this.clearUserPhraseCache(context);
        // getInstance assigns the same object again after this returns; both assignments happen
        // while getInstance holds the class lock.
        instance = this;
    }

    /**
     * The first call creates the single instance and its worker thread. Later calls keep that
     * object and thread but swap in the new context and provider. The logger, the mapped files and
     * the database obtained from the old provider stay in use until close and a later open.
     */
    public synchronized static Dictionary getInstance(InputContext context, InputPreferences provider) {
        if (instance == null) {
            instance = new Dictionary(context, provider);
        } else {
            instance.context = context;
            instance.provider = provider;
        }

        return instance;
    }

    /**
     * Maps the whole file read-only and sets little-endian order, which every multi-byte read
     * below relies on. Closing the channel and the file when the try block ends does not
     * invalidate the mapping. A file larger than Integer.MAX_VALUE bytes makes map throw.
     */
    private static MappedByteBuffer mapFile(File indexFile) throws IOException {
        try (RandomAccessFile indexRaf = new RandomAccessFile(indexFile, "r"); FileChannel indexFc = indexRaf.getChannel()) {
            MappedByteBuffer mbb = indexFc.map(FileChannel.MapMode.READ_ONLY, 0, indexFc.size());
            mbb.order(ByteOrder.LITTLE_ENDIAN);
            return mbb;
        }
    }

    /**
     * Open the cached files.
     *
     * @param dbRoot The directory contains asset database files.
     */
    private synchronized void open(File dbRoot) {
        // Maps the six files in a fixed order, then loads the provider's phrase data and takes its
        // database. The first failure is logged and ends the sequence. Fields assigned before the
        // failure stay set, and later ones keep their old values, so ensureOpen tries again on its
        // next call.
        try {
            logger.info("Dictionary", "Dictionary.open()");
            phrasesTab = mapFile(new File(dbRoot, "phrases.tab"));
            phrasesIndex = mapFile(new File(dbRoot, "phrases.idx"));
            phrasesSugTab = mapFile(new File(dbRoot, "phrases_sug.tab"));
            phrasesSugIndex = mapFile(new File(dbRoot, "phrases_sug.idx"));
            wordsTab = mapFile(new File(dbRoot, "words.tab"));
            wordsIndex = mapFile(new File(dbRoot, "words.idx"));
            provider.loadPhraseData();
            database = provider.getDatabase();
        } catch (Exception e) {
            logger.error("Dictionary", "Open database failed.", e);
        } finally {
            // The cached statements were compiled against whatever database was open before, so
            // they are dropped here and addUserPhrase compiles fresh ones on next use. The finally
            // block runs this even when opening failed.
            insertUserPhraseStmt = null;
            insertUserPhrase2Stmt = null;
            insertUserPhrase3Stmt = null;
            insertUserPhrase4Stmt = null;
            insertUserPhrase5Stmt = null;
            insertUserPhrase6Stmt = null;
            insertUserPhrase7Stmt = null;
            insertUserPhrase8Stmt = null;
            updateUserPhraseStmt = null;
            updateUserPhrase2Stmt = null;
            updateUserPhrase3Stmt = null;
            updateUserPhrase4Stmt = null;
            updateUserPhrase5Stmt = null;
            updateUserPhrase6Stmt = null;
            updateUserPhrase7Stmt = null;
            updateUserPhrase8Stmt = null;
        }
    }

    /**
     * Sets the input state candidates are looked up for.
     */
    public final void setInputState(InputState is) {
        // The query and write methods read this without a null check; only buildPhraseCandidates
        // falls back to InputState.DEFAULT when it is null.
        inputState = is;
    }

    // The input state a CandidateList takes its text from.
    InputState getInputState() {
        return inputState;
    }

    /**
     * Open the database if necessary.
     */
    public final void ensureOpen() {
        // The null test runs outside the instance lock while open holds it, so callers that both
        // see null each run open in turn. wordsIndex is the last buffer open maps, so a null value
        // means the mapping step did not finish.
        if (wordsIndex == null || database == null) {
            open(provider.getDatabaseFolder());
        }
    }

    /**
     * Close the cached files.
     */
    public final synchronized void close() {
        // Dropping the buffer references leaves unmapping to garbage collection. Afterwards
        // ensureOpen sees wordsIndex as null and reopens on demand.
        try {
            // Close asset database
            phrasesTab = phrasesIndex = phrasesSugTab = phrasesSugIndex = wordsTab = wordsIndex = null;

            // Close user database
            if (insertUserPhraseStmt != null) {
                // If a close call throws, the catch at the end swallows the exception silently.
                // The remaining statements and the database reference are then left as they were.
                insertUserPhraseStmt.close();
                insertUserPhraseStmt = null;
            }
            if (insertUserPhrase2Stmt != null) {
                insertUserPhrase2Stmt.close();
                insertUserPhrase2Stmt = null;
            }
            if (insertUserPhrase3Stmt != null) {
                insertUserPhrase3Stmt.close();
                insertUserPhrase3Stmt = null;
            }
            if (insertUserPhrase4Stmt != null) {
                insertUserPhrase4Stmt.close();
                insertUserPhrase4Stmt = null;
            }
            if (insertUserPhrase5Stmt != null) {
                insertUserPhrase5Stmt.close();
                insertUserPhrase5Stmt = null;
            }
            if (insertUserPhrase6Stmt != null) {
                insertUserPhrase6Stmt.close();
                insertUserPhrase6Stmt = null;
            }
            if (insertUserPhrase7Stmt != null) {
                insertUserPhrase7Stmt.close();
                insertUserPhrase7Stmt = null;
            }
            if (insertUserPhrase8Stmt != null) {
                insertUserPhrase8Stmt.close();
                insertUserPhrase8Stmt = null;
            }
            if (updateUserPhraseStmt != null) {
                updateUserPhraseStmt.close();
                updateUserPhraseStmt = null;
            }
            if (updateUserPhrase2Stmt != null) {
                updateUserPhrase2Stmt.close();
                updateUserPhrase2Stmt = null;
            }
            if (updateUserPhrase3Stmt != null) {
                updateUserPhrase3Stmt.close();
                updateUserPhrase3Stmt = null;
            }
            if (updateUserPhrase4Stmt != null) {
                updateUserPhrase4Stmt.close();
                updateUserPhrase4Stmt = null;
            }
            if (updateUserPhrase5Stmt != null) {
                updateUserPhrase5Stmt.close();
                updateUserPhrase5Stmt = null;
            }
            if (updateUserPhrase6Stmt != null) {
                updateUserPhrase6Stmt.close();
                updateUserPhrase6Stmt = null;
            }
            if (updateUserPhrase7Stmt != null) {
                updateUserPhrase7Stmt.close();
                updateUserPhrase7Stmt = null;
            }
            if (updateUserPhrase8Stmt != null) {
                updateUserPhrase8Stmt.close();
                updateUserPhrase8Stmt = null;
            }
            // releaseData is called only when a database had been taken. database is cleared so
            // that ensureOpen opens again later.
            if (database != null) {
                provider.releaseData();
                database = null;
            }
            logger.trace("Dictionary", "Dictionary.close() finished.");
        } catch (Exception ignored) {
        }
    }

    /**
     * Lookup for phrase from phrases.tab
     */
    private int[] locatePhraseTabPosition(List<String> syllables) {
        // Result slots: [0] is 1 on success, [1] is the node's offset in phrases.idx, and [2] and
        // [3] are that node's record start and end in phrases.tab. All slots stay -1 when a symbol
        // is missing, a level has no children, or any read throws.
        int[] ret = new int[]{-1, -1, -1, -1};
        try {
            int numSyllable = syllables.size();
            // The first symbol of the first syllable picks a top-level entry: index k sits at 6 +
            // 8(k-1), so index 3 reads the ints at 22 and 26. An unknown symbol gives index -1,
            // which produces offset -10; that read throws, and the caller gets the all -1 result.
            int indexIndexAddr = 6 + (8 * (zhuyinToIndex(syllables.get(0).charAt(0)) - 1));
            int indexStart = readIndexInt(indexIndexAddr);
            int indexEnd = readIndexInt(indexIndexAddr + 4);
            int iIdx = 0;

            // Each later syllable descends one level, using a binary search over 17-byte nodes
            // between indexStart and indexEnd. Both bounds are inclusive node offsets.
            for (int i = 1; i < numSyllable; i++) {

                // No further index entries
                if (indexStart == -1) {
                    return ret;
                }

                int zhuyinCode = zhuyinToIndex(syllables.get(i).charAt(0));

                int iHigh = indexEnd;
                int iLow = indexStart;
                boolean found = false;

                do {
                    // The midpoint halves the node count, not the byte distance, so iMid always
                    // lands on a node boundary. For example, iLow 100 and iHigh 168 span five
                    // nodes: (68/17)/2 = 2, so iMid = 100 + 34 = 134, the third node.
                    int iMid = iLow + ((((iHigh - iLow) / 17) / 2) * 17);
                    // A node's first byte is its symbol index. get returns a signed byte, which is
                    // large enough for every index up to 42.
                    int midVal = phrasesIndex.get(iMid);
                    if (zhuyinCode == midVal) {
                        iIdx = iMid;
                        found = true;
                        break;
                    }
                    if (zhuyinCode > midVal) {
                        iLow = iMid + 17;
                    } else {
                        iHigh = iMid - 17;
                    }
                } while (iLow <= iHigh);

                if (!found) {
                    return ret;
                }

                // The child range is needed only when another syllable follows. After the last
                // syllable, the node just found supplies the record range instead.
                if (i < numSyllable - 1) {
                    indexStart = readIndexInt(iIdx + 1);
                    indexEnd = readIndexInt(iIdx + 1 + 4);
                }
            }

            // The node's record range sits 9 and 13 bytes past its start. It is read even when it
            // is -1; callers check slot 2 for that case.
            int tabOffset = readIndexInt(iIdx + 1 + 4 + 4);
            int tabLength = readIndexInt(iIdx + 1 + 4 + 4 + 4);
            ret[0] = 1;
            ret[1] = iIdx;
            ret[2] = tabOffset;
            ret[3] = tabLength;
            return ret;
        } catch (Exception e) {
            logger.warn("Dictionary", "locatePhraseTabPositionFromSyllables() failed: " + e);
            return ret;
        }
    }

    /**
     * Lookup for single phrases sug index.
     */
    public final boolean fillSuggestedSystemPhrase(SuggestedPhraseCursor c) {
        // Only the first character of the phrase is looked up. The slot number is its distance
        // from U+4E00, so U+4E01 reads the int at 12. A character below U+4E00 gives a negative
        // offset, and that read throws and returns false.
        try {
            int indexOffset = 6 + (6 * (c.phrase.charAt(0) - 0x4E00));
            int offset = phrasesSugIndex.getInt(indexOffset);
            if (offset == -1) {
                return false;
            }
            // The u16 count of tails stored under this character. readSuggestedCandidate uses this
            // count together with the offset to find the offset table and the tails.
            c.count = phrasesSugTab.getShort(offset) & 0xFFFF;
            c.offset = offset;
            return true;
        } catch (Exception e) {
            logger.warn("Dictionary", "lookupSuggestedSystemPhraseIdx() failed: " + e);
            return false;
        }
    }

    /**
     * Hands the query the cached list for its key and rewinds the query to index 0. The query
     * shares the live list, so later adds and removals by addUserPhrase and removeUserPhrase
     * change what addCachedUserPhrases walks. With no cache or no entry, the query is left
     * untouched and false is returned.
     */
    public final boolean lookupCachedUserPhrases(CachedUserPhraseQuery query) {
        if (userPhraseCache == null) {
            return false;
        }

        List<PendingWrite> list = userPhraseCache.get(query.key);

        if (list == null || list.isEmpty()) {
            logger.info("Dictionary", "UPC non-exist: " + query.key);
            return false;
        } else {
            logger.info("Dictionary", "UPC exist: " + query.key);
        }

        query.index = 0;
        query.phrases = list;
        return true;
    }

    /**
     * Prepares a SystemPhraseQuery for addSystemPhrases. It stores the record range of the node
     * matching each syllable's first symbol, the record stride, and each syllable's encoded code
     * for the medial, final and tone checks. It returns false when the index has no such node or
     * the node has no records.
     */
    public final boolean lookupSystemPhraseByKeys(SystemPhraseQuery query) {
        List<String> syllables = query.syllables;

        // Lookup in phrases.tab
        int[] phrasePos = locatePhraseTabPosition(syllables);
        if (phrasePos[0] != -1) {

            int phrasePosTabOffset = phrasePos[2];
            int phrasePosTabLength = phrasePos[3];

            // Each syllable takes 4 bytes (one char plus one code), plus 4 bytes for the
            // frequency: two syllables give 12, three give 16.
            int stride = 2 * syllables.size() + 2 * syllables.size() + 4;

            if (phrasePosTabOffset != -1) {
                query.offset = phrasePosTabOffset;
                // endOffset is an inclusive bound, because addSystemPhrases reads a record
                // starting exactly at endOffset.
                query.endOffset = phrasePosTabLength;
                query.stride = stride;

                short[] queryRecords = new short[syllables.size()];
                for (int i = 0; i < syllables.size(); i++) {
                    queryRecords[i] = encodePhonetic(syllables.get(i));
                }
                query.records = queryRecords;

                return true;
            }
        }

        return false;
    }

    /**
     * Adds the next matching cached user phrase, if any.
     */
    public final boolean addCachedUserPhrases(CachedUserPhraseQuery query, CandidateList candidateList) {
        // Walks query.phrases from query.index, adds the first matching entry that is not already
        // listed, and stores the next index. Repeated calls therefore add one cached phrase each,
        // until the end of the list makes the call return false.
        List<String> syllables = query.syllables;

        // Splits each typed syllable into cells once per query and keeps them for later calls.
        // Index 1 holds the medial, 2 the final and 3 the tone, the same layout readUserPhrase
        // fills.
        if (query.cells == null) {
            int i = 0;
            char[][] tempChars = new char[syllables.size()][];
            for (String syllable : syllables) {
                tempChars[i++] = InputState.toCells(syllable);
            }
            query.cells = tempChars;
        }

        boolean added = false;
        int numSyllable = syllables.size();
        char[][] phoneticCells = query.cells;

        int i = query.index;
        checkNext:
        while (i < query.phrases.size()) {
            PendingWrite pendingWrite = query.phrases.get(i);
            // Check if the phrase phonetic matches the input phonetic
            for (int j = 0; j < numSyllable; j++) {
                char c1 = phoneticCells[j][1];
                char c2 = phoneticCells[j][2];
                char c3 = phoneticCells[j][3];
                // A missing tone cell is read as a space, so it compares equal to a stored space
                // tone or a stored zero.
                c3 = c3 == 0 ? ' ' : c3;
                boolean wildTone = c3 == '*';
                char d1 = pendingWrite.cells[j][1];
                char d2 = pendingWrite.cells[j][2];
                // A '*' tone makes the syllable tone-free. The medial and final each match when
                // typed as '*' or equal to the stored one, and the stored tone is ignored.
                if (wildTone) {
                    if (!((c1 == '*' || c1 == d1) && (c2 == '*' || c2 == d2))) {
                        i++;
                        continue checkNext;
                    }
                } else {
                    // Special rule for a lone initial
                    if (phoneticCells[j][0] <= 0x3112 && c1 == '*' && c2 == '*' || c1 == d1 && c2 == d2) {
                        // The tone check runs after one of two tests passes. The first test
                        // accepts any stored medial and final when the first cell is at or below
                        // U+3112 (one of the first 14 symbols, or an empty cell) and the typed
                        // medial and final are both '*'. The second requires exact medial and
                        // final matches. Either way, the tone must equal the stored tone, with
                        // zero read as a space.
                        if (!(c3 == (pendingWrite.cells[j][3] == 0 ? ' ' : pendingWrite.cells[j][3]))) {
                            i++;
                            continue checkNext;
                        }
                    } else {
                        i++;
                        continue checkNext;
                    }
                }
            }

            // A cached phrase already in the group is not added again; only its displayed text is
            // refreshed from this list, and scanning continues. Without a group, a plain contains
            // check decides.
            Candidate candidate = CandidateFactory.create(pendingWrite.phrase);
            CandidateGroup candidateGroup = candidateList.getGroup();
            if (candidateGroup != null) {
                // Check if exist in same candidate list group
                Candidate duplicated = candidateGroup.find(candidate);
                if (duplicated != null) {
                    logger.info("Dictionary", "readCachedUserPhraseFromCursor(): Already exist in candidate list group:" + pendingWrite.phrase);
                    addCandidateWithTone(query, candidateList, candidateGroup, duplicated);
                    i++;
                    continue checkNext;
                }
            } else {
                // Candidate list not associate with a group
                logger.info("Dictionary", "Candidate list without associating a group:" + pendingWrite.phrase);
                if (candidateList.contains(candidate)) {
                    i++;
                    continue checkNext;
                }
            }

            // Copy phonetics
            char[][] soundCells = new char[pendingWrite.phrase.length()][4];
            // Copies four cells per character, so later edits to the cached entry do not reach the
            // candidate. The entry needs at least one cell row per character, each with four or
            // more cells.
            for (int j = 0; j < pendingWrite.phrase.length(); j++) {
                System.arraycopy(pendingWrite.cells[j], 0, soundCells[j], 0, 4);
            }
            candidate.soundCells = soundCells;
            // Cached entries are created only for types U and C, as addUserPhrase restricts them.
            candidate.priority = pendingWrite.type;
            // The same fixed frequency that readUserPhrase and lookupPhraseWithPhonetic assign to
            // user data.
            candidate.frequency = -8.650733f;
            logger.info("Dictionary", "Retrieve cached user phrase: " + candidate);

            addCandidateWithTone(query, candidateList, candidateGroup, candidate);
            // addCandidateWithTone runs before add so the text is set when the candidate enters
            // the list.
            candidateList.add(candidate);
            query.count++;

            added = true;
            i++;
            // Stops after one addition and leaves i past this entry, so the next call resumes
            // after it.
            break;
        }
        query.index = i;

        return added;
    }

    /**
     * True when the last character is a space or one of the four tone marks. null gives false,
     * while an empty sequence makes charAt(-1) throw.
     */
    private static boolean endsWithTone(CharSequence sequence) {
        return sequence != null && " \u02ca\u02c7\u02cb\u02d9".contains(String.valueOf(sequence.charAt(sequence.length() - 1)));
    }

    /**
     * Sets the candidate's displayed text and bold flag from the list's text. Only the three query
     * kinds tested here carry a phonetic; for any other query, or a null phonetic, the candidate
     * is left unchanged.
     */
    private void addCandidateWithTone(Query query, CandidateList candidateList, CandidateGroup candidateGroup, Candidate candidate) {
        String phonetic = null;
        if (query instanceof SystemPhraseQuery) phonetic = ((SystemPhraseQuery) query).phonetic;
        else if (query instanceof UserPhraseCursor)
            phonetic = ((UserPhraseCursor) query).phonetic;
        else if (query instanceof CachedUserPhraseQuery) phonetic = ((CachedUserPhraseQuery) query).phonetic;
        if (phonetic == null) return;

        CharSequence out = candidateList.getText();

        if (candidateList.groupOpen()) {
            // Drop the last char of the text when only the phonetic ends with a tone
            boolean replaceLast = !endsWithTone(out) && endsWithTone(phonetic);
            // Example with an open group: the list text has four symbols and no final tone mark,
            // and the phonetic ends in a tone mark. The text becomes the first three symbols and
            // is not bold. If the text already ends with a tone, or the phonetic does not, the
            // full text is used and bolded.
            if (replaceLast) {
                candidate.setText(out.subSequence(0, out.length() - 1));
                candidate.boldFlag = false;
            } else {
                candidate.setText(out);
                candidate.boldFlag = true;
            }
        } else {
            candidate.setText(out);
            candidate.boldFlag = false;
        }
    }

    /**
     * Adds the next matching system phrase, if any.
     */
    public final boolean addSystemPhrases(SystemPhraseQuery query, CandidateList candidateList) {
        // Scans fixed-stride records from query.offset up to the inclusive endOffset and adds the
        // first match not already listed. It then saves the offset after that record and returns
        // true. A call that runs past the end saves that final offset and returns false. On an
        // exception, query.offset keeps its previous value.
        try {
            List<String> syllables = query.syllables;
            int numSyllable = syllables.size();

            int startOffset = query.offset;
            int endOffset = query.endOffset;
            short[] queryRecords = query.records;
            int stride = query.stride;

            boolean added = false;

            int offset = startOffset;

            checkNext:
            while (offset <= endOffset) {

                // Whether every syllable matched exactly
                boolean exactMatch = true;

                for (int i = 0; i < numSyllable; i++) {
                    short queryRecord = queryRecords[i];
                    // The syllable codes follow the n chars, so syllable i of a record at offset
                    // sits at offset + 2n + 2i. The initial is never compared here; only the index
                    // walk, which matched each syllable's first symbol, constrains it.
                    short candidateRecord = (short) readPhraseShort(offset + 2 * numSyllable + (2 * (i)));
                    int queryTone = (queryRecord & 7);
                    // A query code with tone bits 0 came from a syllable with no tone character.
                    // In that case, medial or final bits of 0 act as wildcards.
                    boolean queryWildTone = queryTone == 0;
                    int queryMedial = (queryRecord & 0x180);
                    int queryFinal = (queryRecord & 0x78);
                    int candidateMedial = (candidateRecord & 0x180);
                    int candidateFinal = (candidateRecord & 0x78);
                    if (queryWildTone) {
                        // no-tone
                        if (!((queryMedial == 0 || queryMedial == candidateMedial) && (queryFinal == 0 || queryFinal == candidateFinal))) {
                            offset += stride;
                            continue checkNext;
                        }
                    } else {
                        // Lone-initial rule: when the syllable starts with a symbol at or below
                        // U+3112 and has no medial or final, any stored medial and final pass, but
                        // the tone must still be equal. In every other case the medial, final and
                        // tone must all be equal.
                        char c = syllables.get(i).charAt(0);
                        // Special rule for a lone initial
                        if (c <= 0x3112 && queryMedial == 0 && queryFinal == 0 || queryMedial == candidateMedial && queryFinal == candidateFinal) {
                            if (!(queryTone == (candidateRecord & 7))) {
                                offset += stride;
                                continue checkNext;
                            }
                        } else {
                            offset += stride;
                            continue checkNext;
                        }
                    }
                    // vertical ends up true only when every syllable's medial and final matched
                    // exactly, not through a wildcard or the lone-initial rule.
                    if (queryMedial != candidateMedial || queryFinal != candidateFinal) {
                        exactMatch = false;
                    }
                }

                String phrase = readPhraseString(offset, numSyllable);
                Candidate candidate = CandidateFactory.create(phrase);

                CandidateGroup candidateGroup = candidateList.getGroup();
                if (candidateGroup != null) {

                    Candidate found = candidateGroup.find(candidate);
                    if (found != null) {
                        logger.info("Dictionary", "readSystemPhraseFromCursor(): Already exist in candidate list group:" + phrase);
                        addCandidateWithTone(query, candidateList, candidateGroup, found);
                        offset += stride;
                        continue checkNext;
                    }
                } else if (candidateList.contains(candidate)) {
                    logger.info("Dictionary", "readSystemPhraseFromCursor(): Already exist, candidate list without associating a group:" + phrase);
                    offset += stride;
                    continue checkNext;
                }

                // Phonetic records follow the phrase characters
                int cellOffset = offset + 2 * numSyllable;

                // Decodes each stored syllable back into symbols, so soundCells uses the same cell
                // layout as user phrases. cellOffset finishes at offset + 4n, where the float
                // frequency sits.
                char[][] cells = new char[phrase.length()][4];
                for (int j = 0; j < numSyllable; j++) {
                    // System phrases
                    cells[j] = InputState.toCells(decodePhonetic((short) readPhraseShort(cellOffset)).toString());
                    cellOffset += 2;
                }
                candidate.frequency = readPhraseFloat(cellOffset);
                candidate.soundCells = cells;
                // 'S' marks a system phrase; user phrases carry their stored type or 'U'.
                candidate.priority = 'S';
                candidate.vertical = exactMatch;
                logger.info("Dictionary", "Retrieve system phrase: " + candidate);
                addCandidateWithTone(query, candidateList, candidateGroup, candidate);
                candidateList.add(candidate);
                query.count++;

                added = true;

                offset += stride;
                // Moves past the added record and stops, so each call adds one phrase at most.
                break;
            }

            query.offset = offset;

            return added;
        } catch (Exception e) {
            logger.warn("Dictionary", "readSystemPhraseFromCursor() failed: " + e);
            return false;
        }
    }

    /**
     * Turns the candidate into a forecasting candidate where the input allows it.
     */
    public final void morphToForecastingCandidate(Candidate candidate, CandidateGroup outer) {
        // Adjusts a candidate's displayed text to the current input. When more syllables are typed
        // than the candidate has characters, it may extend the text with suggestion characters;
        // otherwise it cuts the text back to the typed key. Any exception is logged, and the
        // candidate keeps whatever changes were already made.
        try {
            List<String> inputPages = inputState.getSyllables();
            if (inputPages == null) {
                return;
            }

            CharSequence candText = candidate.phrase;
            char[][] candSoundCells = candidate.soundCells;

            //
            // Morph to form cell candidate
            //
            if (inputPages.size() > candText.length()) {

                // Skip when the composing candidate already covers the input phonetic.
                String inputPhonetic = inputState.getInputPhonetic();
                String candidatePhonetic = candidate.getPhonetic() == null ? null : candidate.getPhonetic().toString();
                // startsWith combined with length >= means the two phonetics are equal. A bold
                // candidate already showing exactly the input phonetic is therefore left alone.
                if (candidate.boldFlag && inputPhonetic != null && candidatePhonetic != null && candidatePhonetic.length() >= inputPhonetic.length() && inputPhonetic.startsWith(candidatePhonetic)) {
                    logger.info("Dictionary", "Skip in tryMorphToForecastingCandidate(): " + candidate);
                    return;
                }

                // Find the outer suggestions
                StringBuilder[] outerSuggestions = inputState.getBuilders(candText.length());
                if (outerSuggestions == null) {
                    return;
                }

                String possibleChars = inputState.getSuggestionChars(candText.length());
                String pageOfTail = inputPages.get(candText.length() - 1);
                // Drops a trailing space or tone mark, so pageOfTail holds only the symbols typed
                // for the syllable on which the candidate ends.
                if (" \u02ca\u02c7\u02cb\u02d9".contains(pageOfTail.substring(pageOfTail.length() - 1))) {
                    pageOfTail = pageOfTail.substring(0, pageOfTail.length() - 1);
                }

                // Get valid sound cells on the tail
                String soundCellsNotOnTail = "";
                // Collects the symbols of the candidate's last syllable from cells 0 to 2,
                // skipping '*' and empty cells.
                for (int j = 0; j < 3; j++) {
                    char c = candSoundCells[candText.length() - 1][j];
                    if (c != '*' && c != 0) {
                        soundCellsNotOnTail += c;
                    }
                }

                // Extend the candidate text with the outer suggestion chars
                String possibleChar = inputState.getPhoneticKey(candText.length());
                // Each symbol the candidate has beyond the typed ones must appear in the matching
                // outer builder. With one symbol typed and three stored, symbols 2 and 3 are
                // checked against builders 0 and 1. Each hit appends one suggestion character and
                // sets the text at once, so a later miss returns with the earlier extension kept.
                for (int pageIndex = pageOfTail.length(), outerIndex = 0;
                     pageIndex < soundCellsNotOnTail.length() && outerIndex < outerSuggestions.length; pageIndex++, outerIndex++) {
                    char next = soundCellsNotOnTail.charAt(pageIndex);
                    if (outerSuggestions[outerIndex].indexOf(String.valueOf(next)) == -1) {
                        return;
                    }
                    possibleChar += possibleChars.charAt(outerIndex);
                    candidate.boldFlag = true;
                    candidate.setText(possibleChar);
                    logger.info("Dictionary", "Merge outer to make it to a forecasting candidate: " + candidate);
                }

                //
                // Morph to form key candidate
                //
            } else {

                // Reset phonetic for candidate.
                String inputPhonetic = inputState.getPhoneticKey(candText.length());
                String candidatePhonetic = candidate.getPhonetic() == null ? null : candidate.getPhonetic().toString();

                // If phonetic is too long, shorten it
                if (candidatePhonetic != null && candidatePhonetic.length() > inputPhonetic.length()) {
                    // When the candidate's phonetic is longer than the key for its length, the
                    // text is cut back to that key and unbolded. A null key with a non-null
                    // candidate phonetic throws, and the exception is logged.
                    logger.info("Dictionary", "Adjust original inputPhonetics "
                            + candidate.getPhonetic() + " to " + inputPhonetic + " of candidate: " + candidate);
                    candidate.boldFlag = false;
                    candidate.setText(inputPhonetic);
                }
            }
        } catch (Exception e) {
            logger.warn("Dictionary", "tryMorphToForecastingCandidate() failed: " + e);
        }
    }

    /**
     * Returns the first record in the node's range that fits all the syllables, or null;
     * composePhrase uses it to try a whole syllable list as one dictionary phrase. Unlike
     * addSystemPhrases, a toneless syllable here needs its medial and final to equal the stored
     * ones, so a missing medial matches only records that have none.
     */
    private Candidate querySingleSystemPhrase(List<String> syllables) {
        try {
            // Lookup in phrases.tab
            int[] phrasePos = locatePhraseTabPosition(syllables);
            if (phrasePos[0] != -1) {
                int phrasePosTabOffset = phrasePos[2];
                int phrasePosTabLength = phrasePos[3];
                if (phrasePosTabOffset != -1) {
                    int numSyllable = syllables.size();
                    short[] queryRecords = new short[numSyllable];
                    for (int i = 0; i < numSyllable; i++) {
                        queryRecords[i] = encodePhonetic(syllables.get(i));
                    }

                    int stride = 2 * numSyllable + 2 * numSyllable + 4;

                    int offset = phrasePosTabOffset;
                    while (offset <= phrasePosTabLength) {

                        // The labelled block lets any mismatch jump straight to the stride step.
                        // Reaching the end of the for loop means every syllable matched.
                        checkNext:
                        {
                            for (int i = 0; i < numSyllable; i++) {
                                short queryRecord = queryRecords[i];
                                short candidateRecord = (short) readPhraseShort(offset + 2 * numSyllable + (2 * (i)));
                                int queryTone = (queryRecord & 7);
                                boolean queryWildTone = queryTone == 0;
                                int queryMedial = (queryRecord & 0x180);
                                int queryFinal = (queryRecord & 0x78);
                                int candidateMedial = (candidateRecord & 0x180);
                                int candidateFinal = (candidateRecord & 0x78);
                                if (queryWildTone) {
                                    // no-tone
                                    if (!(queryMedial == candidateMedial && queryFinal == candidateFinal)) {
                                        break checkNext;
                                    }
                                } else {
                                    char c = syllables.get(i).charAt(0);
                                    // Special rule for a lone initial
                                    if (c <= 0x3112 && queryMedial == 0 && queryFinal == 0 || queryMedial == candidateMedial && queryFinal == candidateFinal) {
                                        if (!(queryTone == (candidateRecord & 7))) {
                                            break checkNext;
                                        }
                                    } else {
                                        break checkNext;
                                    }
                                }
                            }
                            return readSystemPhrase(offset, numSyllable);
                        }
                        offset += stride;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            logger.warn("Dictionary", "querySingleSystemPhrase() failed: " + e);
            return null;
        }
    }

    /**
     * Attaches lookups for an exact multi-syllable input to the list. First comes a system phrase
     * query limited to 3; then either the five-character cache query or a user_phrase_N cursor
     * ordered by recency and usage. Inputs of one syllable are left to the word queries.
     */
    public final void queryUserPhrases(List<String> syllables, int i, CandidateList candidateList) {
        if (syllables.size() <= 1) {
            return;
        }
        ensureOpen();

        // Prepare phonetic key
        StringBuilder keyBuilder = new StringBuilder();
        // The key takes each syllable's first symbol, so three syllables give a three-character
        // key and the table user_phrase_3.
        for (String syllable : syllables) {
            keyBuilder.append(syllable.charAt(0));
        }
        String phoneticKey = keyBuilder.toString();

        // System phrase query
        SystemPhraseQuery query = QueryFactory.systemPhraseQuery(syllables, phoneticKey, 3);
        candidateList.groupOpen();
        candidateList.addQuery(query);

        // Five-syllable phrases come from the user phrase cache when it exists.
        if (userPhraseCache != null && syllables.size() >= 5 && syllables.size() <= 5) {
            // With a cache present, exactly five syllables take this path, and the database cursor
            // is skipped.
            CachedUserPhraseQuery cachedQuery = QueryFactory.cachedUserPhraseQuery(syllables, phoneticKey, 3);
            candidateList.groupOpen();
            candidateList.addQuery(cachedQuery);
            return;
        }

        CharSequence phonetic = inputState.composeInputPhonetic(syllables, phoneticKey);
        String joinedSyllables = String.join("", syllables);
        if (database != null) {
            int length = phoneticKey.length();
            String[] columns;
            // Every length above 7 uses the eight-character column list, while the table name
            // still follows the actual length.
            switch (length) {
                case 2:
                    columns = columnsPhrase2;
                    break;
                case 3:
                    columns = columnsPhrase3;
                    break;
                case 4:
                    columns = columnsPhrase4;
                    break;
                case 5:
                    columns = columnsPhrase5;
                    break;
                case 6:
                    columns = columnsPhrase6;
                    break;
                case 7:
                    columns = columnsPhrase7;
                    break;
                default:
                    columns = columnsPhrase8;
                    break;
            }
            candidateList.groupOpen();
            UserPhraseCursor cursor = QueryFactory.userPhraseCursor(phoneticKey, joinedSyllables, database, true,
                    "user_phrase_" + length, columns, phonetic.toString(), null, null, null,
                    "time_grid DESC, usage_cnt DESC", 3);
            candidateList.groupOpen();
            candidateList.addQuery(cursor);
        }
    }

    /**
     * User phrases of roughLength are queried first with a budget of i. The system query, using
     * the suggestion syllables and key with a limit of 999, is attached only when the list still
     * holds fewer than i entries.
     */
    public final void queryPhrasesByLength(int roughLength, int i, CandidateList candidateList) {
        if (roughLength <= 1) {
            return;
        }
        ensureOpen();

        inputState.setRoughLength(roughLength);

        // User phrases come first.
        this.queryUserPhraseLength(roughLength, i, candidateList);
        if (candidateList.size() >= i) {
            return;
        }

        List<String> intervalSyllables = inputState.getSuggestionPhrases(roughLength);

        SystemPhraseQuery query = QueryFactory.systemPhraseQuery(intervalSyllables, inputState.getSuggestionKey(), 999);
        candidateList.addQuery(query);
    }

    /**
     * Builds a candidate from the record at offset: n scrambled chars, then n syllable codes
     * decoded into cells, then the float frequency at offset + 4n. Priority is set to 'S', and no
     * text is set here.
     */
    private Candidate readSystemPhrase(int offset, int numSyllable) {
        String phrase = readPhraseString(offset, numSyllable);
        offset += 2 * numSyllable;
        Candidate candidate = CandidateFactory.create(phrase);
        char[][] cells = new char[phrase.length()][4];
        for (int j = 0; j < numSyllable; j++) {
            // System phrases
            cells[j] = InputState.toCells(decodePhonetic((short) readPhraseShort(offset)).toString());
            offset += 2;
        }
        candidate.frequency = readPhraseFloat(offset);
        candidate.soundCells = cells;
        candidate.priority = 'S';
        return candidate;
    }

    /**
     * Collects dictionary phrases that start with the typed syllables and are longer than them.
     * User phrases for lengths indexValue to 8 are queried first. Then a breadth-first walk goes
     * through the index subtree below the node for the suggestion syllables, scanning the records
     * of every descendant node; the number of results is not capped.
     */
    public final void queryPhraseRoughly(int i, CandidateList candidateList, int indexValue) {
        try {
            int phraseLength = inputState.getRoughLength();
            inputState.setRoughLength(phraseLength);
            for (int length = indexValue; length <= 8; length++) {
                queryUserPhraseLength(length, i, candidateList);
            }
            List<String> intervalSyllables = inputState.getSuggestionPhrases(phraseLength);

            // Lookup in phrases.tab
            int[] phrasePos = locatePhraseTabPosition(intervalSyllables);
            if (phrasePos[0] != -1) {
                int indexOffset = phrasePos[1];
                int iIdxLow = readIndexInt(indexOffset + 1);
                int iIdxHigh = readIndexInt(indexOffset + 1 + 4);
                if (iIdxLow == -1) {
                    return;
                }

                short[] queryRecords = new short[intervalSyllables.size()];
                for (int j = 0; j < queryRecords.length; j++) {
                    queryRecords[j] = encodePhonetic(intervalSyllables.get(j));
                }

                // Children of the matched node hold phrases one syllable longer. Each queued child
                // carries that length L, so its record stride is 4L+4, for example 20 for L=4.
                phraseLength = intervalSyllables.size() + 1;

                // The two queues stay in step: each queued node offset is paired with the phrase
                // length of that node's records.
                Queue<Integer> indexOffsetQueue = new LinkedList<>();
                Queue<Integer> parentLengthQueue = new LinkedList<>();

                for (indexOffset = iIdxLow; indexOffset <= iIdxHigh; indexOffset += 17) {
                    indexOffsetQueue.add(indexOffset);
                    parentLengthQueue.add(phraseLength);
                }

                Integer currentIndexOffset;
                Integer currentParentLength;

                while ((currentIndexOffset = indexOffsetQueue.poll()) != null) {

                    if ((currentParentLength = parentLengthQueue.poll()) != null) {

                        // Search in tab to find system phrases
                        int phraseOffsetLow = readIndexInt(currentIndexOffset + 1 + 4 + 4); // u32 table offset
                        if (phraseOffsetLow != -1) {
                            int phraseOffsetHigh = readIndexInt(currentIndexOffset + 1 + 4 + 4 + 4);

                            int stride = 2 * currentParentLength + 2 * currentParentLength + 4;

                            int p = phraseOffsetLow;
                            while (p <= phraseOffsetHigh) {

                                checkNext:
                                {
                                    // Only the first queryRecords.length syllables are compared, so
                                    // any longer phrase that starts with the input matches.
                                    for (int j = 0; j < queryRecords.length; j++) {
                                        short queryRecord = queryRecords[j];
                                        short candidateRecord = (short) readPhraseShort(p + 2 * currentParentLength + (2 * j));
                                        int queryTone = (queryRecord & 7);
                                        boolean queryWildTone = queryTone == 0;
                                        int queryMedial = (queryRecord & 0x180);
                                        int queryFinal = (queryRecord & 0x78);
                                        int candidateMedial = (candidateRecord & 0x180);
                                        int candidateFinal = (candidateRecord & 0x78);
                                        if (queryWildTone) {
                                            // no-tone
                                            if (!((queryMedial == 0 || queryMedial == candidateMedial) && (queryFinal == 0 || queryFinal == candidateFinal))) {
                                                break checkNext;
                                            }
                                        } else {
                                            char c = intervalSyllables.get(j).charAt(0);
                                            // Special rule for a lone initial
                                            if (!(c <= 0x3112 && queryMedial == 0 && queryFinal == 0 || queryMedial == candidateMedial && queryFinal == candidateFinal)) {
                                                break checkNext;
                                            }
                                            if (!(queryTone == (candidateRecord & 7))) {
                                                break checkNext;
                                            }
                                        }
                                    }

                                    // Only a contains check guards against repeats here, and the
                                    // candidate takes the list's current text.
                                    Candidate candidate = readSystemPhrase(p, currentParentLength);

                                    // Skip phrases already listed
                                    if (!candidateList.contains(candidate)) {
                                        candidate.setText(candidateList.getText());
                                        candidateList.add(candidate);
                                    }
                                }

                                p += stride;
                            }
                        }

                        int indexOffsetLow = readIndexInt(currentIndexOffset + 1); // u32 table offset
                        int indexOffsetHigh = readIndexInt(currentIndexOffset + 1 + 4);

                        // -1 marks a node without children. Otherwise every child is queued one
                        // length deeper, so the walk ends when no deeper nodes remain.
                        if (indexOffsetLow != -1) {
                            int depthLength = currentParentLength + 1;
                            for (int offset = indexOffsetLow; offset <= indexOffsetHigh; offset += 17) {
                                indexOffsetQueue.add(offset);
                                parentLengthQueue.add(depthLength);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Dictionary", "queryPhraseRoughly() failed: " + e);
        }
    }

    /**
     * Returns the zero character for a null or empty column. readUserPhrase treats that as an
     * unset cell, and as an unset type in the priority slot.
     */
    private static char firstChar(String sequence) {
        return (sequence == null || sequence.isEmpty()) ? '\0' : sequence.charAt(0);
    }

    /**
     * Builds an active group of continuation suggestions for every suffix of the typed syllables,
     * longest first; for [a, b, c] the suffixes are abc, bc and c. Each suffix gets a user_phrase
     * cursor and a system suggestion cursor.
     */
    public final synchronized CandidateGroup buildPhraseCandidates() {
        if (inputState == null) {
            inputState = InputState.DEFAULT;
        }

        CandidateGroup group = new CandidateGroup();
        group.setActive(true);
        StringBuilder sb = new StringBuilder(12);
        List<String> syllables = inputState.getSyllables();
        for (int i = syllables.size(); i > 0; i--) {
            sb.setLength(0);
            for (int j = syllables.size() - i; j < syllables.size(); j++) {
                sb.append(syllables.get(j));
            }
            String phrase = sb.toString();

            {
                // User phrases that extend the text
                String escapedPhrase = phrase.replace("'", "''");
                // Single quotes are doubled so the text stays one SQL literal. The > test leaves
                // out the exact phrase, while every longer phrase with that prefix sorts after it
                // and passes.
                CandidateList list = new CandidateList(this, group);
                list.addQuery(QueryFactory.userSuggestedCursor(phrase, database, true,
                        "user_phrase", new String[]{"phrase"},
                        "phrase>'" + escapedPhrase + "' AND phrase LIKE '" + escapedPhrase + "%'", null, null, null,
                        "time_grid DESC, usage_cnt DESC", 0));
                group.addAll(list);
            }

            {
                // Suggested system phrases
                CandidateList list = new CandidateList(this, group);
                list.addQuery(QueryFactory.suggestedPhraseCursor(phrase));
                group.addAll(list);
            }
        }

        return group;
    }

    // Queries user phrases of the given length; adds a cursor when more than one result is wanted.
    private synchronized void queryUserPhraseLength(int roughLength, int maxResults, List<Candidate> candidateList) {
        // Finds user phrases of one length. With maxResults above 1 it attaches a cursor, which
        // requires candidateList to be a CandidateList; with 1 or less it reads rows right away
        // until the list holds maxResults. The cursor's limit is maxResults minus the current list
        // size.
        if (roughLength > 8) {
            return;
        }
        ensureOpen();
        if (database == null) {
            return;
        }

        phoneticBuilder.setLength(0);
        // The input state's prefix is used as given, as the WHERE clause of the query.
        phoneticBuilder.append(inputState.getPrefix());

        if (candidateList instanceof CandidateList) {
            CandidateList list = (CandidateList) candidateList;
            list.groupOpen();
        }

        String[] columns = null;
        switch (roughLength) {
            case 2:
                columns = columnsPhrase2;
                break;
            case 3:
                columns = columnsPhrase3;
                break;
            case 4:
                columns = columnsPhrase4;
                break;
            case 5:
                columns = columnsPhrase5;
                break;
            case 6:
                columns = columnsPhrase6;
                break;
            case 7:
                columns = columnsPhrase7;
                break;
            default:
                columns = columnsPhrase8;
        }

        {
            String selection = phoneticBuilder.toString();
            final String table = "user_phrase_" + roughLength;

            UserPhraseCursor cursor = QueryFactory.userPhraseCursor(inputState.getSuggestionKey(), inputState.getInputPhonetic(), database, true,
                    table, columns, selection, null, null, null, "time_grid DESC, usage_cnt DESC", maxResults - candidateList.size());
            if (maxResults > 1) {
                ((CandidateList) candidateList).addQuery(cursor);
            } else {
                // readUserPhrase returns false for repeats, so the loop keeps reading until enough
                // distinct rows have been added or the rows run out. The cursor is closed either
                // way.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        readUserPhrase(cursor, inputState.getSuggestionKey(), candidateList);
                        if (candidateList.size() >= maxResults) break;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Turns a word row of (word, phonetic) into a one-syllable candidate with the fixed user
     * frequency and adds it through addCandidate. The return value is false when the word was
     * already present.
     */
    public final boolean lookupPhraseWithPhonetic(WordCursor query, CandidateList candidateList) {
        String phrase = query.getString(0);
        String phonetic = query.getString(1);
        char[][] cells = new char[][]{InputState.toCells(phonetic)};

        Candidate candidate = CandidateFactory.create(phrase);
        candidate.soundCells = cells;
        candidate.frequency = -8.650733f;
        return addCandidate(candidateList, candidate);
    }

    /**
     * Steps through a run of u16 word numbers in words.idx, from query.position up to query.end,
     * two bytes at a time. A caught exception is logged and reported as no addition.
     */
    public final boolean readSystemWords(SystemWordCursor query, CandidateList candidateList) {
        try {
            while (query.position < query.end) {
                // Word number w has its record at 2 + 8w in words.tab. For w = 5 that gives the
                // character at 42, the syllable code at 44 and the frequency at 46.
                int base = 2 + readWordsIndexShort(query.position) * 8;
                String phrase = readWordChar(base);
                String phonetic = decodePhonetic((short) readWordsShort(base + 2)).toString();
                float frequency = readWordsFloat(base + 4);

                if (query.tone == null) {
                    // Add all to candidate list
                    if (addWordCandidate(candidateList, phrase, phonetic, frequency)) {
                        // Returns without advancing position, so the next call reads this word
                        // again. It then moves on once addWordCandidate reports the word as
                        // already present.
                        query.markFound();
                        return true;
                    }
                } else {
                    // Only add with specific tone
                    String tone = phonetic.substring(phonetic.length() - 1);
                    // A query tone of space accepts words whose decoded syllable ends in none of
                    // the four tone marks; decodePhonetic writes nothing for tone 1. Any other
                    // tone must equal the last symbol.
                    if ((query.tone.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(tone)) || query.tone.equals(tone)) {
                        if (addWordCandidate(candidateList, phrase, phonetic, frequency)) {
                            query.markFound();
                            return true;
                        }
                    }
                }
                query.position += 2;
            }

        } catch (Exception e) {
            logger.warn("Dictionary", "readSystemWordFromCursor failed: " + e);
        }
        return false;
    }

    /**
     * Builds a candidate from a user_phrase_N row and adds it unless it is already listed.
     * phonetic is the key, with one symbol per character: symbols that count as initials fill cell
     * 0. The row's medial, final and tone triples fill cells 1 to 3. candidateList must be a
     * CandidateList, because it is cast below.
     */
    public final boolean readUserPhrase(UserPhraseCursor query, String phonetic, List<Candidate> candidateList) {
        String phrase = query.getString(0);
        Candidate candidate = CandidateFactory.create(phrase);

        if (!candidateList.contains(candidate)) {
            char[][] cells = new char[phrase.length()][4];
            int i = 0;
            // i tracks the position of each key symbol, which ties key symbol k to character k.
            for (char c : phonetic.toCharArray()) {
                if (InputState.typeOf(c) == PhoneticType.INITIAL) {
                    cells[i][0] = c;
                }
                i++;
            }

            int iColumn = 1;
            for (int j = 0; j < phrase.length(); j++) {
                cells[j][1] = firstChar(query.getString(iColumn++)); // medial
                cells[j][2] = firstChar(query.getString(iColumn++)); // final
                cells[j][3] = firstChar(query.getString(iColumn++)); // tone
            }
            candidate.soundCells = cells;
            // The type column follows the last triple, at index 3n+1.
            candidate.priority = firstChar(query.getString(iColumn));
            candidate.frequency = -8.650733f;

            // An empty type column is filled in as 'U', both on the candidate and in the table
            // row.
            if (candidate.priority == 0) {
                markUserPhraseType(phrase, candidate);
            }

            CandidateList list = (CandidateList) candidateList;
            CandidateGroup candidateGroup = list.getGroup();
            if (candidateGroup != null) {
                Candidate found = candidateGroup.find(candidate);
                if (found != null) {
                    logger.info("Dictionary", "readUserPhraseFromCursor(): Already exist in candidate list group:" + phrase);
                    // An existing group entry only has its text refreshed, and false tells the
                    // caller nothing new was added.
                    addCandidateWithTone(query, list, candidateGroup, found);
                    return false;
                }
            } else if (candidateList.contains(candidate)) {
                logger.info("Dictionary", "readUserPhraseFromCursor(): Already exist, candidate list without associating a group:" + phrase);
                return false;
            }

            logger.info("Dictionary", "Retrieve user phrase: " + candidate);
            addCandidateWithTone(query, list, candidateGroup, candidate);
            candidateList.add(candidate);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes 'U' into the type column of the phrase's user_phrase_N row, with single quotes in the
     * phrase doubled. A failing update is logged, and the candidate still keeps 'U'.
     */
    private void markUserPhraseType(String phrase, Candidate candidate) {
        try {
            candidate.priority = 'U';
            String updateUserPhrase = "UPDATE user_phrase_" + phrase.length() + " SET type='" + candidate.priority + "' where phrase='" + phrase.replace("'", "''") + "'";
            database.execute(updateUserPhrase);
        } catch (Exception e) {
            logger.error("Dictionary", "Cannot find in system phrase: " + phrase, e);
            candidate.priority = 'U';
        }
    }

    /**
     * Maps a symbol to the 1-based index the files use. U+3105 to U+3129 give 1 to 37; the tone
     * marks U+02CA, U+02C7, U+02CB and U+02D9 give 38 to 41; space gives 42. Any other character
     * returns -1.
     */
    private static int zhuyinToIndex(char c) {

        switch (c) {
            case ' ':
                return 42;
            case '\u02ca':
                return 38;
            case '\u02c7':
                return 39;
            case '\u02cb':
                return 40;
            case '\u02d9':
                return 41;
            default:
                int retVal = c - 0x3105 + 1;
                if (retVal < 1 || retVal > 37) return -1;
                return retVal;
        }
    }

    /**
     * Packs a syllable into one short. Indexes 1 to 21 go to bits 9 and up as the initial; 22 to
     * 34 go to bits 3 to 6 as the final (index minus 21); 35 to 37 go to bits 7 and 8 as the
     * medial (index minus 34); the tone goes to bits 0 to 2. Example for U+3105, U+3128, U+02CB:
     * 1<<9 = 512, plus (36-34)<<7 = 256, plus tone 4, gives 772.
     */
    private short encodePhonetic(CharSequence syllable) {
        short phonetic = 0;

        // The tone stays 0 when the syllable has no tone mark or space, and the phrase readers
        // treat 0 as any tone. Space maps to tone 1.
        int tone = 0;

        for (char c : syllable.toString().toCharArray()) {
            short code = (short) zhuyinToIndex(c);

            if (code <= 21) {
                // Initial
                phonetic = (short) (phonetic | (code << 9));
            } else if (code <= 34) {
                // Final
                phonetic = (short) (phonetic | ((code - 21) << 3));
            } else if (code <= 37) {
                // Medial
                phonetic = (short) (phonetic | ((code - 34) << 7));
            } else {
                switch (code) {
                    case 38:
                        tone = 2;
                        break;
                    case 39:
                        tone = 3;
                        break;
                    case 40:
                        tone = 4;
                        break;
                    case 41:
                        tone = 5;
                        break;
                    case 42:
                        tone = 1;
                }
            }
        }

        return (short) (phonetic | tone);
    }

    /**
     * Reverses encodePhonetic. For 772: initial 772>>9 = 1 (U+3105), medial (772>>7)&3 = 2
     * (U+3128), final (772>>3)&15 = 0 (none), tone 4 (U+02CB). Tones 0 and 1 add nothing, so a
     * space tone does not survive the round trip.
     */
    public static CharSequence decodePhonetic(short phonetic) {
        StringBuilder sb = new StringBuilder(4); // including tone

        int initial = phonetic >> 9;
        if (initial != 0) sb.append((char) (0x3105 + (initial - 1)));
        int medial = (phonetic >> 7) & 0x3;
        if (medial != 0) sb.append((char) (0x3127 + (medial - 1)));
        int fin = (phonetic >> 3) & 0xF;
        if (fin != 0) sb.append((char) (0x311A + (fin - 1)));
        switch (phonetic & 0x7) {
            case 2:
                sb.append('\u02ca');
                break;
            case 3:
                sb.append('\u02c7');
                break;
            case 4:
                sb.append('\u02cb');
                break;
            case 5:
                sb.append('\u02d9');
                break;
        }

        return sb;
    }

    // Return false if candidate exist
    private boolean addWordCandidate(List<Candidate> candidateList, String phrase, String phonetic, float frequency) {
        // Wraps one character and its syllable into a single-cell candidate and passes on
        // addCandidate's return value.
        Candidate candidate = CandidateFactory.create(phrase);
        char[][] cells = new char[][]{InputState.toCells(phonetic)};
        candidate.soundCells = cells;
        candidate.frequency = frequency;
        return addCandidate(candidateList, candidate);
    }

    // Return false if candidate exist
    private static boolean addCandidate(List<Candidate> candidateList, Candidate candidate) {

        // With a CandidateList and a group, an equal group member is reused, has only its text and
        // bold flag refreshed, and false is returned; otherwise the candidate is added. With a
        // CandidateList but no group, text and bold are set and a contains check decides. A plain
        // List gets only the contains check. One particular single-character phrase is also added
        // as a copy with tsiMarked set, ahead of the original.
        if (candidateList instanceof CandidateList) {
            CandidateList list = (CandidateList) candidateList;
            CandidateGroup candidateGroup = list.getGroup();
            if (candidateGroup != null) {
                Candidate result = candidateGroup.find(candidate);
                if (result != null) {
                    candidate = result;
                } else {
                    // Also add a tsi-marked copy of this particle
                    if ("\u55ce".contentEquals(candidate.phrase)) {
                        Candidate newCandidate = CandidateFactory.copy(candidate);
                        newCandidate.tsiMarked = true;
                        newCandidate.setText(list.getText());
                        newCandidate.boldFlag = list.groupOpen();
                        candidateList.add(newCandidate);
                    }
                    candidateList.add(candidate);
                }
                // In this branch it runs after the add, so a new candidate enters the list first
                // and receives its text afterwards.
                candidate.setText(list.getText());
                candidate.boldFlag = list.groupOpen();
                return result == null;
            } else {
                candidate.setText(list.getText());
                candidate.boldFlag = list.groupOpen();
            }
        }

        if (!candidateList.contains(candidate)) {
            // Also add a tsi-marked copy of this particle
            if ("\u55ce".contentEquals(candidate.phrase)) {
                Candidate newCandidate = CandidateFactory.copy(candidate);
                newCandidate.tsiMarked = true;
                candidateList.add(newCandidate);
            }
            candidateList.add(candidate);
            return true;
        }

        return false;
    }

    // Query intention matches
    public final boolean addUserSuggestedCandidate(UserSuggestedCursor query, String prefix, CandidateGroup candidateGroup, CandidateList result) {
        // Offers the part of a user_phrase entry that follows the typed prefix: prefix ab and row
        // abcd give candidate cd, with prefix ab recorded on it. Rows as long as the prefix, rows
        // not starting with it, and tails the group already holds are skipped. Any exception is
        // logged and reported as nothing added.
        try {
            String phrase = query.getString(0);
            if (phrase.length() == prefix.length()) {
                return false;
            }

            if (!phrase.startsWith(prefix)) {
                return false;
            }

            boolean added = false;
            Candidate candidate = CandidateFactory.create(phrase.substring(prefix.length()));
            if (!candidateGroup.contains(candidate)) {
                candidate.prefix = prefix;
                result.add(candidate);
                added = true;
            }
            return added;
        } catch (Exception e) {
            logger.error("Dictionary", "readUserSuggestedCandidateWithPrefix", e);
            return false;
        }
    }

    // Query intention matches from suggested phrases
    public final boolean readSuggestedCandidate(SuggestedPhraseCursor query, String prefix, CandidateGroup candidateGroup, CandidateList result) {
        // Reads one suggestion per call from the phrases_sug.tab entry that
        // fillSuggestedSystemPhrase found for the prefix's first character, and offers the text
        // after the prefix. Stored tails leave out that first character, so each phrase is rebuilt
        // as that character plus the tail. query.finished is set when the entry is used up, a tail
        // stops matching, or result reaches 80.
        try {
            int count = query.count;
            int offset = query.offset;
            String phrase;
            char requiredFirstChar = prefix.charAt(0);

            // A one-character prefix matches every tail, so the tails are read in storage order.
            if (prefix.length() == 1) {

                // Initialize
                if (!query.initialized) {
                    query.initialized = true;
                    // Skips the u16 count and, when there is more than one tail, the table of
                    // count int offsets; count 3 skips 2 + 12 = 14 bytes.
                    offset += count == 1 ? 2 : 2 + (4 * count);
                }

                // If the target phrase has one-character only,
                // we can simply iterate through the index section.
                int iteratorIndex = query.index;
                if (iteratorIndex >= count) {
                    query.finished = true;
                    return false;
                }

                String tail = readSuggestedString(offset);
                // Moves past the tail's chars, its two-byte terminator and 4 more bytes that this
                // reader does not use.
                offset += 2 + (2 * tail.length()) + 4;
                query.index = iteratorIndex + 1;
                phrase = requiredFirstChar + tail;
            } else {
                // If the target phrase has at least two characters,
                // we can binary search the target substring

                if (count == 1) {
                    // A single tail follows the count directly, with no offset table, so it is
                    // read once and the query finishes.
                    offset += 2;
                    query.initialized = true;
                    String tail = readSuggestedString(offset);
                    phrase = requiredFirstChar + tail;
                    query.finished = true;
                } else {
                    if (!query.initialized) {
                        query.initialized = true;

                        // Binary search over the offset table, whose 4-byte slots run from offset
                        // + 2 to offset + 2 + 4(count - 1). It needs the tails sorted in
                        // String.compareTo order, and it stops at any slot whose phrase extends
                        // the prefix.
                        int iLow = offset + 2;
                        int iHigh = offset + 2 + 4 * (count - 1);
                        query.endOffset = iHigh;
                        int iMid = 0;
                        boolean found = false;
                        do {
                            // Halves the slot count, so iMid stays on a 4-byte slot. For iLow 2
                            // and iHigh 18 (five slots), ((16/4)/2)<<2 = 8, giving iMid 10, the
                            // third slot.
                            iMid = iLow + ((((iHigh - iLow) / 4) / 2) << 2);
                            int tabOffset = readSuggestedIndexInt(iMid);
                            String tail = readSuggestedString(tabOffset);
                            phrase = requiredFirstChar + tail;
                            if (phrase.startsWith(prefix) && !phrase.equals(prefix)) {
                                found = true;
                                break;
                            } else if (prefix.compareTo(phrase) >= 0) {
                                // A phrase that sorts at or before the prefix cannot extend it, so
                                // the search moves up past it.
                                iLow = iMid + 4;
                            } else {
                                iHigh = iMid - 4;
                            }
                        } while (iLow <= iHigh);

                        if (!found) {
                            query.finished = true;
                            return false;
                        }

                        // Scan backward
                        iMid = iMid - 4;
                        // Walks back to the first slot that still extends the prefix, so results
                        // start at the earliest match. Slots below iLow already compared at or
                        // before the prefix.
                        while (iLow <= iMid) {
                            int offsetBefore = readSuggestedIndexInt(iMid);
                            String phraseBefore = requiredFirstChar + readSuggestedString(offsetBefore);
                            if (!phraseBefore.startsWith(prefix) || phraseBefore.equals(prefix)) {
                                break;
                            }
                            phrase = phraseBefore;
                            iMid -= 4;
                        }
                        // iMid is the slot before the one returned, so later calls start after it.
                        offset = iMid + 8;

                    } else {
                        // Later calls read the slot at offset and step forward 4 bytes. Passing
                        // endOffset, the last slot, marks the query finished.
                        phrase = requiredFirstChar + readSuggestedString(readSuggestedIndexInt(offset));
                        offset += 4;

                        if (offset > query.endOffset) {
                            query.finished = true;
                        }
                    }
                }
            }

            query.offset = offset;

            // A phrase equal to the prefix is skipped without finishing the query. A phrase that
            // no longer starts with the prefix means the sorted run has ended.
            if (phrase.equals(prefix)) {
                return false;
            } else if (!phrase.startsWith(prefix)) {
                query.finished = true;
                return false;
            }

            boolean added = false;
            Candidate candidate = CandidateFactory.create(phrase.substring(prefix.length()));
            if (!candidateGroup.contains(candidate)) {
                candidate.prefix = prefix;
                result.add(candidate);
                added = true;
            }

            // Caps the suggestions at 80 entries in result.
            if (result.size() >= 80) {
                query.finished = true;
            }
            return added;
        } catch (Exception e) {
            // Unlike the other readers, errors here end the call with false and are not logged.
            return false;
        }
    }

    /**
     * Queries words for a phonetic made of a single symbol, optionally followed by a tone.
     */
    private void queryWordWithSinglePhonetic(int maxResultCount, String phonetic, List<Candidate> candidateList) {
        // Finds words whose syllable begins with the given symbol, optionally filtered by a tone.
        // The header u16 at 4 x index gives where that symbol's run starts in a list of word
        // numbers, and the next header entry gives where it ends. With maxResultCount 1 the run is
        // read at once; any other value attaches a SystemWordCursor, which needs a CandidateList.
        try {
            // The u16 at 148 counts the four-byte phonetic entries starting at 150. After them
            // come a u16 count and the first word-number list, and the list this method reads
            // starts after that, at startOffset.
            int tabSize = 4 * readWordsIndexShort(148);
            int indexTableOffset = 150 + tabSize;
            int numOfIndex = readWordsIndexShort(indexTableOffset);
            indexTableOffset += 2;
            int startOffset = indexTableOffset + (numOfIndex * 2);

            // Locate index
            int indexCode = phonetic.charAt(0) - 0x3105;
            // The index is 0-based here: U+3105 gives 0, so the run start comes from the header
            // u16 at 0 and the end from the one at 4.
            int begin = readWordsIndexShort(4 * indexCode);
            int end;
            // The last symbol, index 36, has no following header entry, so its run ends at
            // numOfIndex, the count read at indexTableOffset.
            if (indexCode < 36) {
                end = readWordsIndexShort(4 * (indexCode + 1));
            } else {
                end = numOfIndex;
            }

            // Locate phrase with tone
            String tone = null;
            if (phonetic.length() > 1) {
                String wouldBeTone = phonetic.substring(phonetic.length() - 1);
                if (" \u02ca\u02c7\u02cb\u02d9".contains(wouldBeTone)) {
                    tone = wouldBeTone;
                }
            }

            // Converts word-number positions into byte offsets; position 10 becomes startOffset +
            // 20.
            begin = startOffset + (begin << 1); // Times 2 for individual index
            end = startOffset + (end << 1);

            if (maxResultCount == 1) {
                for (int i = begin; i < end; i += 2) {
                    int base = 2 + readWordsIndexShort(i) * 8;
                    String phrase = readWordChar(base);
                    String wordPhonetic = decodePhonetic((short) readWordsShort(base + 2)).toString();
                    float frequency = readWordsFloat(base + 4);
                    if (tone == null) {
                        // Add all to candidate list
                        addWordCandidate(candidateList, phrase, wordPhonetic, frequency);
                        if (candidateList.size() >= maxResultCount) {
                            return;
                        }
                    } else {
                        String wordTone = wordPhonetic.substring(wordPhonetic.length() - 1);
                        if ((tone.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(wordTone)) || tone.equals(wordTone)) {
                            addWordCandidate(candidateList, phrase, wordPhonetic, frequency);
                            if (candidateList.size() >= maxResultCount) {
                                return;
                            }
                        }
                    }
                }
            } else {
                CandidateList resultList = (CandidateList) candidateList;
                resultList.groupOpen();
                resultList.addQuery(QueryFactory.systemWordCursor(maxResultCount, begin, end, phonetic, tone));
            }
        } catch (Exception e) {
            logger.error("Dictionary", "queryWordWithSinglePhonetic", e);
        }
    }

    /**
     * Finds words for a full syllable. Phonetic entries at 150 + 4k hold an encoded syllable and
     * the start of its run in the word-number list, and header slot 4 x index + 2 gives the first
     * entry for the leading symbol. The entries are scanned for one whose decoded symbols equal
     * the toneless input, and that run is then read or handed to a cursor.
     */
    private void queryWordWithMultiplePhonetics(int maxResultCount, String phonetic, List<Candidate> candidateList) {
        try {
            // Check if phonetic has tone and filter the tone
            String tone = null;
            String toneless;
            // The tone mark or space is split off so toneless is compared without it; the tone
            // filters individual words below.
            String wouldBeTone = phonetic.substring(phonetic.length() - 1);
            if (" \u02ca\u02c7\u02cb\u02d9".contains(wouldBeTone)) {
                tone = wouldBeTone;
                toneless = phonetic.substring(0, phonetic.length() - 1);
            } else {
                toneless = phonetic;
            }

            // Jump to correct position to lookup, index offset and block count
            int numOfIndex = readWordsIndexShort(148);
            int indexTableOffset = 150 + 4 * numOfIndex;
            int numOfWordInTab = readWordsIndexShort(indexTableOffset);
            int wordTableOffset = indexTableOffset + 2;

            int target = phonetic.charAt(0) - 0x3105;
            int beginOffset = readWordsIndexShort(target * 4 + 2);
            // For index 36 the scan bound is entry numOfIndex, where the entry table ends.
            int endOffset = target < 36 ? readWordsIndexShort((target + 1) * 4 + 2) : numOfIndex;

            // Entry numbers become byte offsets: entry 5 sits at 150 + 20 = 170.
            beginOffset = 150 + (beginOffset * 4);
            endOffset = 150 + (endOffset * 4);

            // Iterate in offset chain
            while (beginOffset <= endOffset) {
                // Find the entry whose phonetic matches
                if (decodePhonetic((short) readWordsIndexShort(beginOffset)).toString().equals(toneless)) {
                    // Since decodePhonetic writes no tone for codes 0 and 1, a match needs the
                    // stored entry to hold the same symbols as the input without its tone.
                    int begin = readWordsIndexShort(beginOffset + 2);
                    // A run ends where the next entry's run begins. For the final entry, whose
                    // successor would start at indexTableOffset, the run ends at the total word
                    // count.
                    int end = beginOffset + 4 >= indexTableOffset ? numOfWordInTab : readWordsIndexShort(beginOffset + 6);
                    // Convert indices to offsets in the word index
                    int topPriorityOffset = wordTableOffset + begin * 2;
                    int end1 = wordTableOffset + end * 2;

                    if (maxResultCount > 1) {
                        CandidateList resultList = (CandidateList) candidateList;
                        resultList.groupOpen();
                        resultList.addQuery(QueryFactory.systemWordCursor(maxResultCount, topPriorityOffset, end1, phonetic, tone));
                        return;
                    } else {
                        for (int i = topPriorityOffset; i < end1; i += 2) {
                            int base = 2 + readWordsIndexShort(i) * 8;

                            String wordPhonetic = decodePhonetic((short) readWordsShort(base + 2)).toString();
                            float frequency = readWordsFloat(base + 4);
                            if (tone == null) {
                                // Add all to candidate list
                                addWordCandidate(candidateList, readWordChar(base), wordPhonetic, frequency);
                            } else {
                                String wordTone = wordPhonetic.substring(wordPhonetic.length() - 1);
                                if ((tone.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(wordTone)) || tone.equals(wordTone)) {
                                    addWordCandidate(candidateList, readWordChar(base), wordPhonetic, frequency);
                                }
                            }
                            if (candidateList.size() >= maxResultCount) {
                                return;
                            }
                        }
                        return;
                    }
                }

                // If no entry matches, nothing is added and no cursor is attached.
                beginOffset += 4;
            }
        } catch (Exception e) {
            logger.error("Dictionary", "queryWordWithMultiplePhonetics", e);
        }
    }

    /**
     * Unsigned 16-bit reads. Callers cast the value back to short when it is a syllable code,
     * which keeps the bit layout intact.
     */
    private int readPhraseShort(int offset) { return phrasesTab.getShort(offset) & 0xFFFF; }

    private float readPhraseFloat(int offset) { return phrasesTab.getFloat(offset); }

    /**
     * Chars are 2 bytes apart, and each one passes through unscrambleChar before use.
     */
    private String readPhraseString(int offset, int numOfChar) {
        StringBuilder sb = new StringBuilder(numOfChar);
        for (int i = 0; i < numOfChar; i++) {
            sb.append(phrasesTab.getChar(offset + (i << 1)));
        }
        return unscrambleString(sb.toString());
    }

    private int readIndexInt(int offset) { return phrasesIndex.getInt(offset); }

    private int readWordsIndexShort(int offset) { return wordsIndex.getShort(offset) & 0xFFFF; }

    /**
     * Reads an int from phrases_sug.tab, where readSuggestedCandidate's offset slots live.
     */
    private int readSuggestedIndexInt(int offset) {
        return phrasesSugTab.getInt(offset);
    }

    /**
     * Reads 2-byte chars until a raw zero char. The terminator is tested before unscrambling and
     * is left out of the result.
     */
    private String readSuggestedString(int offset) {
        StringBuilder sb = new StringBuilder();
        for (char c; (c = phrasesSugTab.getChar(offset)) != '\0'; offset += 2) {
            sb.append(unscrambleChar(c));
        }
        return sb.toString();
    }

    public final int readSuggestedIndexShort(int offset) {
        return phrasesSugIndex.getShort(offset) & 0xFFFF;
    }

    private int readWordsShort(int offset) { return wordsTab.getShort(offset) & 0xFFFF; }

    private float readWordsFloat(int offset) { return wordsTab.getFloat(offset); }

    /**
     * Returns the stored char as it is, without unscrambleChar.
     */
    public final String readWordChar(int offset) { return String.valueOf(wordsTab.getChar(offset)); }

    /**
     * Query word candidates for the current key.
     */
    public final void queryCandidatesForPhrase(int i, CandidateList candidateList) {
        // Fills the list for the current key: user words first, then the system word files. The
        // labelled block is left early when the list is full or on any exception, which is
        // swallowed, but the system lookups after it still run. A key that ends in U+02D9 after
        // certain symbols gets a fixed single word or nothing.
        ensureOpen();
        userWords:
        if (database != null) {
            try {
                String key = inputState.getKey();
                char initial = key.charAt(0);
                int initialCode = zhuyinToIndex(initial);

                // Skips user words when the key starts with a tone mark or space. An unknown first
                // symbol gives -1 and still enters the block.
                if (initialCode < 38) {

                    // Common word for a lone initial
                    if (key.length() == 1) {
                        // Nine single symbols each have a fixed word, syllable and frequency. With
                        // i above 1 the word goes through addWord; otherwise it goes through
                        // addWordCandidate and may end the user-word step.
                        String word = null;
                        String phonetic = null;
                        float freq = -8.650733f;
                        switch (initial) {
                            case '\u3105':
                                word = "\u4e0d";
                                phonetic = "\u3105\u3128\u02cb";
                                freq = -9.323673f;
                                break;
                            case '\u3109':
                                word = "\u7684";
                                phonetic = "\u3109\u311c\u02d9";
                                freq = -6.5221314f;
                                break;
                            case '\u310a':
                                word = "\u4ed6";
                                phonetic = "\u310a\u311a";
                                freq = -5.9539433f;
                                break;
                            case '\u310b':
                                word = "\u4f60";
                                phonetic = "\u310b\u3127\u02c7";
                                freq = -7.8253646f;
                                break;
                            case '\u310c':
                                word = "\u4e86";
                                phonetic = "\u310c\u311c\u02d9";
                                freq = -6.0775504f;
                                break;
                            case '\u310f':
                                word = "\u548c";
                                phonetic = "\u310f\u3122\u02cb";
                                freq = -7.487231f;
                                break;
                            case '\u3115':
                                word = "\u662f";
                                phonetic = "\u3115\u02cb";
                                freq = -7.871696f;
                                break;
                            case '\u3127':
                                word = "\u4e00";
                                phonetic = "\u3127";
                                freq = -9.526341f;
                                break;
                            case '\u3128':
                                word = "\u6211";
                                phonetic = "\u3128\u311b\u02c7";
                                freq = -7.4620767f;
                                break;
                            default:
                                break;
                        }
                        if (word != null) {
                            if (i > 1) {
                                candidateList.addWord(word, new char[][]{InputState.toCells(phonetic)}, freq);
                            } else {
                                addWordCandidate(candidateList, word, phonetic, freq);
                                if (candidateList.size() >= i) {
                                    break userWords;
                                }
                            }
                        }
                    }

                    final char toneMark = key.charAt(key.length() - 1);
                    final boolean spaceTone = toneMark == ' ';
                    // Space counts as a tone here (index 42), so a key ending in space also takes
                    // the exact-match form.
                    final boolean keyEndsWithTone = zhuyinToIndex(toneMark) >= 38; // last char is a tone

                    // Build statement
                    String escapedKey = key.trim().replace("'", "''");
                    // A key ending in a tone matches the stored syllable exactly. trim removes a
                    // trailing space first, so a symbol followed by space matches the bare symbol.
                    // Any other key matches every stored syllable that starts with it.
                    String selection;
                    if (keyEndsWithTone) {
                        selection = "icmcvwsn='" + escapedKey + "'";
                    } else {
                        selection = "icmcvwsn LIKE '" + escapedKey + "%'";
                    }
                    // Applies to first indexes of 14 or lower (U+3105 to U+3112, or an unknown
                    // symbol at -1) with a two-symbol key ending in a tone. With space, it matches
                    // syllables that start with the symbol and end in none of the four marks; with
                    // a mark, syllables that start with the symbol and end in that mark.
                    if (initialCode <= 14 && key.length() == 2) {
                        char tone = key.charAt(1);
                        if (keyEndsWithTone) {
                            if (spaceTone) {
                                selection = "icmcvwsn LIKE '" + initial + "%'"
                                        + " AND substr(icmcvwsn,-1,1) NOT IN ('\u02ca','\u02c7','\u02cb','\u02d9')";
                            } else {
                                selection = "icmcvwsn LIKE '" + initial + "%" + tone + "'";
                            }
                        }
                    }

                    final String phonetic = key;

                    // The query is limited to i rows, with the limit passed as a string.
                    ResultCursor cursor = database.query(true, "user_word",
                            new String[]{"word", "icmcvwsn"},
                            selection, null, null, null, "time_grid DESC, usage_cnt DESC", i + "");
                    if (cursor != null && cursor.moveToFirst()) {
                        // With i of 1 or less the rows are read now. Otherwise the open cursor is
                        // handed to the list and is not closed here.
                        if (i <= 1) {
                            while (!cursor.isAfterLast()) {
                                addWordCandidate(candidateList, cursor.getString(0), cursor.getString(1), -8.650733f);
                                if (candidateList.size() >= i) {
                                    cursor.close();
                                    break userWords;
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                        } else {
                            candidateList.groupOpen();
                            candidateList.addQuery(QueryFactory.userWordCursor(cursor, phonetic));
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String key = inputState.getKey();
        // A single symbol uses the per-symbol word run.
        if (key.length() == 1) {
            queryWordWithSinglePhonetic(i, key, candidateList);
            return;
        }

        char initial = key.charAt(0);

        // Applies to a key of one symbol plus U+02D9. Symbols in the listed string yield nothing,
        // three other symbols yield a fixed word with its own cells and text, and the rest
        // continue below.
        if (key.length() == 2 && key.charAt(1) == '\u02d9') {
            if ("\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126"
                    .contains(String.valueOf(initial))) {
                return;
            }
            if (initial == '\u3110') {
                Candidate candidate = CandidateFactory.create("\u59ca");
                candidate.soundCells = new char[][]{InputState.toCells("\u3110\u3127\u311d\u02d9")};
                candidate.setText("\u3110\u3127\u311d\u02d9");
                candidateList.add(candidate);
                return;
            }
            if (initial == '\u3112') {
                Candidate word = CandidateFactory.create("\u897f");
                word.soundCells = new char[][]{InputState.toCells("\u3112\u3127\u02d9")};
                word.setText("\u3112\u3127\u02d9");
                candidateList.add(word);
                return;
            }
            if (initial == '\u3119') {
                Candidate word = CandidateFactory.create("\u601d");
                word.soundCells = new char[][]{InputState.toCells("\u3119\u02d9")};
                word.setText("\u3119\u02d9");
                candidateList.add(word);
                return;
            }
        }

        // Two symbols, the first among the first 14 and the second a space or tone mark, also use
        // the per-symbol run, with the tone as a filter. Everything else is looked up as a full
        // syllable.
        if (key.length() == 2 && initial >= 0x3105 && initial <= 0x3112 && " \u02ca\u02c7\u02cb\u02d9".contains(key.substring(1))) {
            queryWordWithSinglePhonetic(i, key, candidateList);
            return;
        }

        queryWordWithMultiplePhonetics(i, key, candidateList);
    }

    /**
     * The same dispatch as the system half of queryCandidatesForPhrase, for an explicit phonetic
     * and limit, without user words.
     */
    public final void queryCandidates(String phonetic, int maxResultCount, CandidateList candidateList) {
        if (phonetic.length() == 1) {
            queryWordWithSinglePhonetic(maxResultCount, phonetic, candidateList);
            return;
        }
        char initial = phonetic.charAt(0);

        if (phonetic.length() == 2 && phonetic.charAt(1) == '\u02d9') {
            if ("\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126"
                    .contains(String.valueOf(initial))) {
                return;
            }
            if (initial == '\u3110') {
                Candidate candidate = CandidateFactory.create("\u59ca");
                candidate.soundCells = new char[][]{InputState.toCells("\u3110\u3127\u311d\u02d9")};
                candidate.setText("\u3110\u3127\u311d\u02d9");
                candidateList.add(candidate);
                return;
            }
            if (initial == '\u3112') {
                Candidate word = CandidateFactory.create("\u897f");
                word.soundCells = new char[][]{InputState.toCells("\u3112\u3127\u02d9")};
                word.setText("\u3112\u3127\u02d9");
                candidateList.add(word);
                return;
            }
            if (initial == '\u3119') {
                Candidate word = CandidateFactory.create("\u601d");
                word.soundCells = new char[][]{InputState.toCells("\u3119\u02d9")};
                word.setText("\u3119\u02d9");
                candidateList.add(word);
                return;
            }
        }

        if (phonetic.length() == 2 && initial >= 0x3105 && initial <= 0x3112 && " \u02ca\u02c7\u02cb\u02d9".contains(phonetic.substring(1))) {
            queryWordWithSinglePhonetic(maxResultCount, phonetic, candidateList);
            return;
        }

        queryWordWithMultiplePhonetics(maxResultCount, phonetic, candidateList);
    }

    /**
     * Returns the top word for one syllable, or null. A plain ArrayList works because a limit of 1
     * keeps both word lookups on their direct-read branch, which never casts to CandidateList. The
     * three fixed U+02D9 words also carry fixed frequencies here, so composePhrase can compare
     * them.
     */
    private Candidate querySinglePhrase(String phonetic) {
        List<Candidate> list = new ArrayList<>(1);
        if (phonetic.length() == 1) {
            queryWordWithSinglePhonetic(1, phonetic, list);
        } else {
            char initial = phonetic.charAt(0);

            if (phonetic.length() == 2 && phonetic.charAt(1) == '\u02d9') {
                if ("\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126"
                        .contains(String.valueOf(initial))) {
                    return null;
                }
                if (initial == '\u3110') {
                    Candidate candidate = CandidateFactory.create("\u59ca");
                    candidate.soundCells = new char[][]{InputState.toCells("\u3110\u3127\u311d\u02d9")};
                    candidate.setText("\u3110\u3127\u311d\u02d9");
                    candidate.frequency = -11.44899f;
                    return candidate;
                }
                if (initial == '\u3112') {
                    Candidate candidate = CandidateFactory.create("\u897f");
                    candidate.soundCells = new char[][]{InputState.toCells("\u3112\u3127\u02d9")};
                    candidate.setText("\u3112\u3127\u02d9");
                    candidate.frequency = -9.607477f;
                    return candidate;
                }
                if (initial == '\u3119') {
                    Candidate candidate = CandidateFactory.create("\u601d");
                    candidate.soundCells = new char[][]{InputState.toCells("\u3119\u02d9")};
                    candidate.setText("\u3119\u02d9");
                    candidate.frequency = -10.201897f;
                    return candidate;
                }
            }

            if (phonetic.length() == 2 && initial >= 0x3105 && initial <= 0x3112 && " \u02ca\u02c7\u02cb\u02d9".contains(phonetic.substring(1))) {
                queryWordWithSinglePhonetic(1, phonetic, list);
            } else {
                queryWordWithMultiplePhonetics(1, phonetic, list);
            }
        }

        // Takes the first entry the lookup added, or null when nothing passed the filters.
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Get the maximum time_grid in the database.
     *
     * @return The maximum time_grid, or -1 if the database is unavailable or the query failed.
     */
    public final synchronized int getMaxTimeGrid() {
        // Takes the largest time_grid over user_word, user_phrase_2 to user_phrase_8 and
        // user_phrase, with empty tables counting as 0. A result with no row also gives 0, while a
        // missing database or a failed query gives -1. The cursor is closed in every case.
        ResultCursor cursor = null;
        try {
            ensureOpen();
            if (database == null) {
                return -1;
            }
            cursor = database.query(
                    "select max((select ifnull(max(time_grid),0) from user_word),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_2),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_3),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_4),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_5),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_6),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_7),"
                            + "(select ifnull(max(time_grid),0) from user_phrase_8),"
                            + "(select ifnull(max(time_grid),0) from user_phrase))",
                    null);
            return cursor.moveToFirst() && !cursor.isAfterLast() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            logger.info("Dictionary", "getMaxTimeGrid failed.", e);
            return -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Records one word under the instance lock; empty words, a missing database and words
     * InputState rejects are ignored. Only cells other than '*' and zero are kept, so an initial,
     * '*', a final and a space give initial+final+space, and trim then drops the space. An
     * existing row gets usage_cnt + 1 and the current time grid; otherwise a row with usage 1 is
     * inserted, all in one IMMEDIATE transaction.
     */
    private synchronized void addUserWord(CharSequence word, char[] phonetic) {
        if (word == null || word.length() == 0) {
            return;
        }
        ensureOpen();
        if (database == null) {
            return;
        }

        if (InputState.isInvalid(word)) {
            return;
        }

        StringBuilder phoneticBuilder = new StringBuilder(5);
        for (char c : phonetic) {
            if (c != '*' && c != 0) {
                phoneticBuilder.append(c);
            }
        }
        ResultCursor cursor = null;
        boolean transactionBegan = false;
        boolean transactionSuccess = false;
        try {
            database.execute("BEGIN IMMEDIATE");
            transactionBegan = true;
            cursor = database.query("user_word", new String[]{"word"},
                    "word=? AND icmcvwsn=?", new String[]{word.toString(), phoneticBuilder.toString().trim()}, null, null, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                database.execute("UPDATE user_word SET usage_cnt=usage_cnt+1,time_grid=? WHERE word=? AND icmcvwsn=?",
                        new Object[]{inputState.getTimeGrid(), word, phoneticBuilder.toString().trim()});
            } else {
                database.execute("INSERT INTO user_word VALUES (?,?,?,?)",
                        new Object[]{word, phoneticBuilder.toString().trim(), inputState.getTimeGrid(), 1});
            }
            // Set only after the write succeeds; it selects COMMIT instead of ROLLBACK below.
            transactionSuccess = true;
        } catch (Exception e) {
            logger.error("Dictionary", "addUserWord() failed", e);
        } finally {
            if (cursor != null) cursor.close();
            if (transactionBegan) {
                try {
                    if (transactionSuccess) {
                        database.execute("COMMIT");
                    } else {
                        database.execute("ROLLBACK");
                    }
                } catch (Exception e) {
                    // A failed COMMIT leaves the transaction open, so it is rolled back.
                    if (transactionSuccess) {
                        database.execute("ROLLBACK");
                    }
                }
            }
        }
    }

    /**
     * Parameter 1 is time_grid, 2 is type and 3 is phrase; the matched row's usage_cnt goes up by
     * one.
     */
    private static Statement prepareUpdateStatement(Database db, String table) {
        return db.compileStatement("UPDATE " + table + " SET usage_cnt=usage_cnt+1,time_grid=?,type=? WHERE phrase=?");
    }

    /**
     * Placeholders are phrase, time_grid and usage count, then four per character, then type; two
     * characters give 3 + 8 + 1 = 12. addUserPhrase binds them in this order starting from index
     * 1.
     */
    private static Statement prepareInsertStatement(Database db, String table, int numOfChar) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO ");
        sqlBuilder.append(table);
        sqlBuilder.append(" VALUES (?,?,?");
        for (int i = 0; i < (numOfChar << 2); i++) {
            sqlBuilder.append(",?");
        }
        sqlBuilder.append(",?)");
        return db.compileStatement(sqlBuilder.toString());
    }

    /**
     * Worker loop that takes pending writes one at a time, in queue order. Entries with cells are
     * written after a 168 ms pause: single characters as user words, longer phrases as user
     * phrases with their type char as a string. Entries without cells pass their phrase to
     * snapTimeGrid as the grid value. Every exception, including an interrupt, is logged, and the
     * loop carries on.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                PendingWrite pendingWrite = pendingWrites.take();
                if (pendingWrite.cells != null) {

                    // Wait for selection is stable
                    Thread.sleep(168);

                    if (pendingWrite.phrase.length() == 1) {
                        addUserWord(pendingWrite.phrase, pendingWrite.cells[0]);
                    } else {
                        addUserPhrase(pendingWrite.phrase, pendingWrite.cells, new StringBuilder().append(pendingWrite.type).toString());
                    }

                } else {
                    snapTimeGrid(pendingWrite.phrase);
                }
            } catch (Exception e) {
                logger.error("Dictionary", e.getMessage(), e);
            }
        }
    }

    /**
     * Copies four cells per character before passing the write on, so a queued write that runs
     * later is not affected by later edits to the caller's arrays. phonetic needs at least
     * phrase.length() rows of four or more cells. Nothing is written when there is no database or
     * the phrase is empty.
     */
    public final void queueUserPhrase(CharSequence phrase, char[][] phonetic, char priority) {
        try {
            ensureOpen();
            if (database != null && phrase.length() > 0) {
                // Copy the phonetic cells for the pending write
                char[][] copy = new char[phrase.length()][4];
                for (int i = 0; i < phrase.length(); i++) {
                    System.arraycopy(phonetic[i], 0, copy[i], 0, 4);
                }
                // Without asyncEnabled, the write runs now on the caller's thread and takes the
                // same instance lock that addUserWord and addUserPhrase hold.
                if (asyncEnabled) {
                    pendingWrites.put(new PendingWrite(phrase.toString(), copy, priority));
                } else {
                    if (copy.length == 1) {
                        addUserWord(phrase.toString(), copy[0]);
                    } else {
                        addUserPhrase(phrase.toString(), copy, new StringBuilder().append(priority).toString());
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.error("Dictionary", e.getMessage(), e);
        }
    }

    /**
     * Deletes a phrase from the five-character cache, from user_phrase, and from its user_phrase_N
     * table when its length is 2 to 8. The SQL embeds the phrase as a literal with single quotes
     * doubled. Errors, including a missing database, are logged and end the call.
     */
    public final void removeUserPhrase(Candidate candidate) {
        CharSequence phrase = candidate.phrase;
        if (phrase == null) {
            return;
        }
        try {
            // Remove from the user phrase cache
            if (userPhraseCache != null && phrase.length() >= 5 && phrase.length() <= 5) {
                // Builds the same key as addUserPhrase so the entry is found under the head it
                // was cached with. Every equal entry is removed, not just the first.
                StringBuilder key = new StringBuilder(phrase.length());
                for (int i = 0; i < phrase.length(); i++) {
                    char initial = candidate.soundCells[i][0];
                    char medial = candidate.soundCells[i][1];
                    char finals = candidate.soundCells[i][2];
                    if (initial != '*' && initial != 0) {
                        key.append(initial);
                    } else if (medial != '*' && medial != 0) {
                        key.append(medial);
                    } else if (finals != '*' && finals != 0) {
                        key.append(finals);
                    }
                }
                String keyString = key.toString();
                List<PendingWrite> pendingWrites = userPhraseCache.get(keyString);
                if (pendingWrites != null) {
                    // Entries are compared through PendingWrite's equals against one built from
                    // the candidate's phrase, cells and priority. The loop repeats until remove
                    // finds no more, which clears duplicates too.
                    PendingWrite cmpWrite = new PendingWrite(phrase.toString(), candidate.soundCells, candidate.priority);
                    boolean removed;
                    do {
                        removed = pendingWrites.remove(cmpWrite);
                    } while (removed);
                    logger.info("Dictionary", "Remove user phrase from cache: head=" + keyString + ", phrase=" + phrase);
                }
            }

            String escapedPhrase = phrase.toString().replace("'", "''");
            this.database.execute("delete from user_phrase where phrase='" + escapedPhrase + "'");
            int len = phrase.length();
            if (len >= 2 && len <= 8) {
                this.database.execute("delete from user_phrase_" + len + " where phrase='" + escapedPhrase + "'");
            }
        } catch (Exception e) {
            logger.error("Dictionary", "Cannot remove phrase: " + phrase, e);
        }
    }

    /**
     * Records a phrase of up to 8 characters in one IMMEDIATE transaction. It first checks
     * user_phrase_N using the input state's where clause for these cells with the phrase as
     * argument, then checks user_phrase by phrase. Existing rows get usage_cnt + 1, the time grid
     * and the type; new rows are inserted with usage 1. Over 8 characters or without a database,
     * it returns before the transaction begins.
     */
    public final synchronized void addUserPhrase(CharSequence phrase, char[][] phonetic, String type) {
        ResultCursor foundUserPhrase = null;
        boolean transactionBegan = false;
        boolean transactionSuccess = false;
        try {
            ensureOpen();
            if (database == null) return;
            int numOfChar = phrase.length();
            if (numOfChar > 8) return;

            database.execute("BEGIN IMMEDIATE");
            transactionBegan = true;
            final String table;
            table = "user_phrase_" + numOfChar;
            foundUserPhrase = database.query(table, new String[]{"phrase"},
                    inputState.whereClause(phonetic), new String[]{phrase.toString()}, null, null, null);
            boolean phraseExist = foundUserPhrase.moveToFirst() && !foundUserPhrase.isAfterLast();
            // Each check cursor is closed and cleared immediately, so the catch below only closes
            // one that is still open.
            foundUserPhrase.close();
            foundUserPhrase = null;

            final String table2 = "user_phrase";
            foundUserPhrase = database.query(table2, new String[]{"phrase"},
                    "phrase=?", new String[]{phrase.toString()}, null, null, null);
            boolean phraseExistInUserPhrase = foundUserPhrase.moveToFirst() && !foundUserPhrase.isAfterLast();
            foundUserPhrase.close();
            foundUserPhrase = null;

            if (phraseExist) {
                Statement updateStmt = null;
                // Statements are compiled once per length and reset before rebinding. A length
                // outside 2 to 8 matches no case and skips this write, but user_phrase is still
                // updated below.
                switch (numOfChar) {
                    case 2:
                        if (updateUserPhrase2Stmt == null) {
                            updateUserPhrase2Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase2Stmt.reset();
                        }
                        updateStmt = updateUserPhrase2Stmt;
                        break;
                    case 3:
                        if (updateUserPhrase3Stmt == null) {
                            updateUserPhrase3Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase3Stmt.reset();
                        }
                        updateStmt = updateUserPhrase3Stmt;
                        break;
                    case 4:
                        if (updateUserPhrase4Stmt == null) {
                            updateUserPhrase4Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase4Stmt.reset();
                        }
                        updateStmt = updateUserPhrase4Stmt;
                        break;
                    case 5:
                        if (updateUserPhrase5Stmt == null) {
                            updateUserPhrase5Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase5Stmt.reset();
                        }
                        updateStmt = updateUserPhrase5Stmt;
                        break;
                    case 6:
                        if (updateUserPhrase6Stmt == null) {
                            updateUserPhrase6Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase6Stmt.reset();
                        }
                        updateStmt = updateUserPhrase6Stmt;
                        break;
                    case 7:
                        if (updateUserPhrase7Stmt == null) {
                            updateUserPhrase7Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase7Stmt.reset();
                        }
                        updateStmt = updateUserPhrase7Stmt;
                        break;
                    case 8:
                        if (updateUserPhrase8Stmt == null) {
                            updateUserPhrase8Stmt = prepareUpdateStatement(database, table);
                        } else {
                            updateUserPhrase8Stmt.reset();
                        }
                        updateStmt = updateUserPhrase8Stmt;
                        break;
                    default:
                        break;
                }
                if (updateStmt != null) {
                    updateStmt.bindLong(1, inputState.getTimeGrid());
                    updateStmt.bindString(2, type);
                    updateStmt.bindString(3, phrase.toString());
                    updateStmt.execute();
                }
            } else {

                // Only new five-character phrases of type U or C enter the cache, and they are
                // added before the insert runs.
                if (userPhraseCache != null && numOfChar >= 5 && numOfChar <= 5 && (type.equals("U") || type.equals("C"))) {

                    // The key takes one symbol per character: the initial, or the medial when
                    // there is no initial, or else the final, with '*' and zero counting as none.
                    // A character with none of the three adds nothing, so the key can be shorter
                    // than the phrase.
                    StringBuilder key = new StringBuilder(phrase.length());
                    for (int i = 0; i < phrase.length(); i++) {
                        char initial = phonetic[i][0];
                        char medial = phonetic[i][1];
                        char finals = phonetic[i][2];
                        if (initial != '*' && initial != 0) {
                            key.append(initial);
                        } else if (medial != '*' && medial != 0) {
                            key.append(medial);
                        } else if (finals != '*' && finals != 0) {
                            key.append(finals);
                        }
                    }

                    String keyString = key.toString();
                    List<PendingWrite> pendingWrites = userPhraseCache.get(keyString);
                    if (pendingWrites == null) {
                        pendingWrites = new ArrayList<>();
                        userPhraseCache.put(keyString, pendingWrites);
                    }
                    PendingWrite cachedWrite = new PendingWrite(phrase.toString(), phonetic, type.charAt(0));
                    pendingWrites.add(cachedWrite);
                    logger.info("Dictionary", "Add user phrase to cache: head=" + keyString + ", phrase=" + cachedWrite);
                }

                Statement statement = null;
                switch (numOfChar) {
                    case 2:
                        if (insertUserPhrase2Stmt == null) {
                            insertUserPhrase2Stmt = prepareInsertStatement(database, table, 2);
                        } else {
                            insertUserPhrase2Stmt.reset();
                        }
                        statement = insertUserPhrase2Stmt;
                        break;
                    case 3:
                        if (insertUserPhrase3Stmt == null) {
                            insertUserPhrase3Stmt = prepareInsertStatement(database, table, 3);
                        } else {
                            insertUserPhrase3Stmt.reset();
                        }
                        statement = insertUserPhrase3Stmt;
                        break;
                    case 4:
                        if (insertUserPhrase4Stmt == null) {
                            insertUserPhrase4Stmt = prepareInsertStatement(database, table, 4);
                        } else {
                            insertUserPhrase4Stmt.reset();
                        }
                        statement = insertUserPhrase4Stmt;
                        break;
                    case 5:
                        if (insertUserPhrase5Stmt == null) {
                            insertUserPhrase5Stmt = prepareInsertStatement(database, table, 5);
                        } else {
                            insertUserPhrase5Stmt.reset();
                        }
                        statement = insertUserPhrase5Stmt;
                        break;
                    case 6:
                        if (insertUserPhrase6Stmt == null) {
                            insertUserPhrase6Stmt = prepareInsertStatement(database, table, 6);
                        } else {
                            insertUserPhrase6Stmt.reset();
                        }
                        statement = insertUserPhrase6Stmt;
                        break;
                    case 7:
                        if (insertUserPhrase7Stmt == null) {
                            insertUserPhrase7Stmt = prepareInsertStatement(database, table, 7);
                        } else {
                            insertUserPhrase7Stmt.reset();
                        }
                        statement = insertUserPhrase7Stmt;
                        break;
                    case 8:
                        if (insertUserPhrase8Stmt == null) {
                            insertUserPhrase8Stmt = prepareInsertStatement(database, table, 8);
                        } else {
                            insertUserPhrase8Stmt.reset();
                        }
                        statement = insertUserPhrase8Stmt;
                        break;
                    default:
                        break;
                }
                if (statement != null) {
                    statement.bindString(1, phrase.toString());
                    statement.bindLong(2, inputState.getTimeGrid());
                    statement.bindLong(3, 1L);
                    // Binds every cell of each character, with 0, '*' and space bound as NULL.
                    // Each row must hold exactly four cells for the count to match
                    // prepareInsertStatement's placeholders.
                    int index = 4;
                    for (int i = 0; i < numOfChar; i++) {
                        char[] phoneticSingle = phonetic[i];
                        for (char c : phoneticSingle) {
                            if (c != 0 && c != '*' && c != ' ') {
                                statement.bindString(index++, String.valueOf(c));
                            } else {
                                statement.bindNull(index++);
                            }
                        }
                    }
                    if (type == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindString(index, type);
                    }
                    statement.execute();
                }
            }
            // Save to `user_phrase` table
            if (phraseExistInUserPhrase) {
                // user_phrase is kept alongside the per-length tables: the row is updated when the
                // phrase was found there; otherwise phrase, time grid, usage 1 and type are
                // inserted.
                if (updateUserPhraseStmt == null) {
                    updateUserPhraseStmt = prepareUpdateStatement(database, table2);
                } else {
                    updateUserPhraseStmt.reset();
                }
                updateUserPhraseStmt.bindLong(1, inputState.getTimeGrid());
                updateUserPhraseStmt.bindString(2, type);
                updateUserPhraseStmt.bindString(3, phrase.toString());
                updateUserPhraseStmt.execute();
            } else {
                if (insertUserPhraseStmt == null) {
                    insertUserPhraseStmt = database.compileStatement("INSERT INTO user_phrase VALUES (?,?,?,?)");
                } else {
                    insertUserPhraseStmt.reset();
                }
                insertUserPhraseStmt.bindString(1, phrase.toString());
                insertUserPhraseStmt.bindLong(2, inputState.getTimeGrid());
                insertUserPhraseStmt.bindLong(3, 1L);
                if (type == null) insertUserPhraseStmt.bindNull(4);
                else insertUserPhraseStmt.bindString(4, type);
                insertUserPhraseStmt.execute();
            }
            transactionSuccess = true;
        } catch (Throwable t) {
            // On failure, closes any open check cursor and rolls back, since transactionSuccess is
            // still false at this point. Errors from the rollback are ignored, and the original
            // throwable is rethrown.
            if (foundUserPhrase != null) foundUserPhrase.close();
            if (transactionBegan) {
                try {
                    if (transactionSuccess) {
                        database.execute("COMMIT");
                    } else {
                        database.execute("ROLLBACK");
                    }
                } catch (Exception ignored) {
                }
            }
            throw t;
        }
        // The success path commits here; a failing COMMIT is rolled back and rethrown.
        try {
            database.execute("COMMIT");
        } catch (Exception e) {
            database.execute("ROLLBACK");
            throw e;
        }
    }

    /**
     * Returns one candidate for a syllable list, caching results in inputState.candidateCache
     * under the joined syllables; Candidate.EMPTY records a failed lookup and comes back as null.
     * Sources are tried in order: a cached group's first candidate (copied), the candidate cache,
     * a dictionary lookup, then a merge of smaller parts.
     */
    public final Candidate composePhrase(final List<String> phonetic) {
        CandidateList list;
        Candidate foundCandidate = null;

        int numSyllable = phonetic.size();

        String joinedPhonetic;
        if (numSyllable == 1) {
            joinedPhonetic = phonetic.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String s : phonetic) {
                sb.append(s);
            }
            joinedPhonetic = sb.toString();
        }

        // A group cache entry wins for multi-syllable input. Its first candidate is copied so that
        // setting the text does not change the group's member.
        if (numSyllable > 1 && (list = inputState.groupCache.get(joinedPhonetic)) != null) {
            Candidate candidate = list.candidateAt(0);
            if (candidate != null) {
                candidate = CandidateFactory.copy(candidate);
                candidate.setText(joinedPhonetic);
                return candidate;
            }
        }

        // The cached object itself is returned with its text reset, so every caller shares it.
        if ((foundCandidate = inputState.candidateCache.get(joinedPhonetic)) != null) {
            foundCandidate.setText(joinedPhonetic);
            if (foundCandidate.phrase == null) {
                return null;
            }
            return foundCandidate;
        }

        if (numSyllable == 1) {
            foundCandidate = querySinglePhrase(phonetic.get(0));
            if (foundCandidate != null) {
                inputState.candidateCache.put(joinedPhonetic, foundCandidate);
            } else {
                inputState.candidateCache.put(joinedPhonetic, Candidate.EMPTY);
            }
            return foundCandidate;
        } else if (numSyllable == 2) {
            foundCandidate = querySingleSystemPhrase(phonetic);
            if (foundCandidate != null) {
                inputState.candidateCache.put(joinedPhonetic, foundCandidate);
                foundCandidate.setText(joinedPhonetic);
                return foundCandidate;
            } else {
                // Two syllables with no dictionary phrase fall back to the top word for each,
                // merged and marked hybrid. If either word is missing, the pair is cached as
                // empty.
                Candidate cand1 = querySinglePhrase(phonetic.get(0));
                if (cand1 == null) {
                    inputState.candidateCache.put(joinedPhonetic, Candidate.EMPTY);
                    return null;
                }

                Candidate cand2 = querySinglePhrase(phonetic.get(1));
                if (cand2 == null) {
                    inputState.candidateCache.put(joinedPhonetic, Candidate.EMPTY);
                    return null;
                }

                Candidate candidate = cand1.merge(cand2);

                inputState.candidateCache.put(joinedPhonetic, candidate);
                candidate.setText(joinedPhonetic);
                candidate.hybrid = true;

                return candidate;
            }
        } else {

            foundCandidate = querySingleSystemPhrase(phonetic);
            if (foundCandidate != null) {
                inputState.candidateCache.put(joinedPhonetic, foundCandidate);
                foundCandidate.setText(joinedPhonetic);
                return foundCandidate;
            }

            Candidate maxCandidate = null;
            float maxFrequency = Float.NEGATIVE_INFINITY;
            // Tries every split point, starting from the right. For three syllables, pos 2 gives
            // [s0 s1]+[s2] and pos 1 gives [s0]+[s1 s2]. Both parts recurse through composePhrase,
            // so the cache keeps shared sub-lists from being computed again.
            for (int pos = numSyllable - 1; pos > 0; pos--) {
                // Split into two sub lists at pos
                List<String> headSyllables = phonetic.subList(0, pos);
                List<String> tailSyllables = phonetic.subList(pos, numSyllable);

                // Compose partial phrases
                Candidate head = composePhrase(headSyllables);
                if (head == null) continue;
                Candidate tail = composePhrase(tailSyllables);
                if (tail == null) continue;

                // Compare their frequencies
                float s = head.frequency + tail.frequency;
                // Frequencies are added, and only a strictly higher sum wins. With -10 + -8 = -18
                // at pos 2 and -9 + -7 = -16 at pos 1, pos 1 wins; on a tie the earlier, larger
                // pos stays.
                if (s > maxFrequency) {
                    maxFrequency = s;
                    maxCandidate = head.merge(tail);
                }
            }
            if (maxCandidate != null) {
                maxCandidate.setText(joinedPhonetic);
                inputState.candidateCache.put(joinedPhonetic, maxCandidate);
                maxCandidate.hybrid = true;
            } else {
                inputState.candidateCache.put(joinedPhonetic, Candidate.EMPTY);
            }
            return maxCandidate;
        }
    }

    /**
     * Rounds old time grids down to a multiple of 10: rows with time_grid below grid/10*8 get
     * time_grid/10*10. With grid 1000 and truncating integer division, the bound is 800 and 795
     * becomes 790. It covers user_word and user_phrase_2 to user_phrase_8, not user_phrase, and
     * gridString is placed into the SQL as written.
     */
    private synchronized void snapTimeGrid(String gridString) {
        logger.debug("Dictionary", "snapTimeGrid(" + gridString + ")");

        try {
            final StringBuilder postfix = new StringBuilder();
            postfix.append(" SET time_grid=time_grid/");
            postfix.append(10);
            postfix.append("*");
            postfix.append(10);
            postfix.append(" WHERE time_grid<");
            postfix.append(gridString);
            postfix.append("/");
            postfix.append(10);
            postfix.append("*");
            postfix.append(8);

            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE user_word").append(postfix);
            database.execute(sql.toString());

            for (int i = 2; i <= 8; i++) {
                sql.setLength(0);
                sql.append("UPDATE user_phrase_").append(i).append(postfix);
                database.execute(sql.toString());
            }
        } catch (Exception e) {
            logger.error("Dictionary", "snapTimeGridTask() failed", e);
        }
    }

    /**
     * Convert traditional characters to simplified.
     *
     * @param originalText traditional characters.
     * @return the text converted to simplified characters.
     */
    public final CharSequence convertToSimplified(final CharSequence originalText) {

        // Converts in three passes. Sequences listed in simplifiedPairs are swapped for
        // placeholders, every other character goes through the provider's converter, and then the
        // placeholders become the pairs' second forms. Calls must not overlap, because
        // outputBuilder and pendingReplacements are shared fields and the method takes no lock.
        String retString = originalText.toString();

        // The converter and the pair table are fetched and built on first use.
        if (charConverter == null) {
            charConverter = provider.getCharConverter();
        }

        // Special treatment
        if (simplifiedPairs == null) {
            simplifiedPairs = new String[][]{{"\u6170\u85c9", "\u6170\u85c9"},
                    {"\u77ad\u89e3", "\u4e86\u89e3"},
                    {"\u5bab\u5546\u89d2\u5fb5", "\u5bab\u5546\u89d2\u5fb5"},
                    {"\u9918\u5e74\u7121\u591a", "\u9980\u5e74\u65e0\u591a"},
                    {"\u5fb5\u72c0", "\u75c7\u72b6"},
                    {"\u700b\u967d", "\u6c88\u9633"},
                    {"\u8457\u540d", "\u8457\u540d"},
                    {"\u8457\u7a31", "\u8457\u79f0"},
                    {"\u986f\u8457", "\u663e\u8457"},
                    {"\u662d\u8457", "\u662d\u8457"},
                    {"\u5353\u8457", "\u5353\u8457"},
                    {"\u540d\u8457", "\u540d\u8457"},
                    {"\u5de8\u8457", "\u5de8\u8457"},
                    {"\u907a\u8457", "\u9057\u8457"},
                    {"\u8b6f\u8457", "\u8bd1\u8457"},
                    {"\u8457\u4f5c", "\u8457\u4f5c"},
                    {"\u571f\u8457", "\u571f\u8457"},
                    {"\u5e33\u865f", "\u8d26\u53f7"},
                    {"\u5e33\u672c", "\u8d26\u672c"},
                    {"\u7d50\u5e33", "\u7ed3\u8d26"},
                    {"\u4e00\u672c\u5e33", "\u4e00\u672c\u8d26"},
                    {"\u5e33\u55ae", "\u8d26\u5355"},
                    {"\u5e33\u518a", "\u8d26\u518c"},
                    {"\u7b97\u5e33", "\u7b97\u8d26"},
                    {"\u5165\u5e33", "\u5165\u8d26"},
                    {"\u5e33\u623f", "\u8d26\u623f"},
                    {"\u5e33\u9762", "\u8d26\u9762"},
                    {"\u73fe\u91d1\u5e33", "\u73b0\u91d1\u8d26"},
                    {"\u92b7\u5e33", "\u9500\u8d26"},
                    {"\u820a\u5e33", "\u65e7\u8d26"},
                    {"\u5012\u5e33", "\u5012\u8d26"},
                    {"\u9032\u5e33", "\u8fdb\u8d26"},
                    {"\u67e5\u5e33", "\u67e5\u8d26"},
                    {"\u5831\u5e33", "\u62a5\u8d26"},
                    {"\u904e\u5e33", "\u8fc7\u8d26"},
                    {"\u8f49\u5e33", "\u8f6c\u8d26"},
                    {"\u8cd2\u5e33", "\u8d4a\u8d26"},
                    {"\u4ed8\u5e33", "\u4ed8\u8d26"},
                    {"\u5047\u5e33", "\u5047\u8d26"},
                    {"\u8cf4\u5e33", "\u8d56\u8d26"},
                    {"\u7cca\u5857\u5e33", "\u7cca\u6d82\u8d26"},
                    {"\u62c6\u5e33", "\u62c6\u8d26"},
                    {"\u8a18\u5e33", "\u8bb0\u8d26"},
                    {"\u639b\u5e33", "\u6302\u8d26"},
                    {"\u7e3d\u5e33", "\u603b\u8d26"},
                    {"\u5e33\u6236", "\u8d26\u6237"},
                    {"\u505a\u5e33", "\u505a\u8d26"},
                    {"\u516c\u5e33", "\u516c\u8d26"},
                    {"\u7ffb\u8001\u5e33", "\u7ffb\u8001\u8d26"},
                    {"\u7ffb\u820a\u5e33", "\u7ffb\u65e7\u8d26"},
                    {"\u5206\u5e33", "\u5206\u8d26"}
            };
        }

        pendingReplacements.clear();

        // Pairs are tried in table order, so an earlier pair claims text before a later,
        // overlapping one. Several pairs map a sequence to itself; those entries only shield the
        // sequence from per-character conversion.
        for (int i = 0; i < simplifiedPairs.length; i++) {
            String trMatch = simplifiedPairs[i][0];
            if (retString.contains(trMatch)) {
                // Each placeholder is `@, the pair index and @~. Its characters must come out of
                // charConverter unchanged, or as 0, for the last pass to find them.
                retString = retString.replaceAll(trMatch, "`@" + i + "@~");
                pendingReplacements.add(i);
            }
        }

        outputBuilder.setLength(0);
        for (int i = 0; i < retString.length(); i++) {
            char c = retString.charAt(i);
            boolean hasNext = i + 1 < retString.length();

            // One particular character is copied unchanged when one of the listed characters
            // follows it. At the end of the text it falls through to the converter.
            if (c == '\u4e7e' && hasNext) {
                switch (retString.charAt(i + 1)) {
                    case '\u5143':
                    case '\u5366':
                    case '\u5716':
                    case '\u5764':
                    case '\u5b85':
                    case '\u65b7':
                    case '\u65e6':
                    case '\u66dc':
                    case '\u7d05':
                    case '\u7db1':
                    case '\u8c61':
                    case '\u9020':
                    case '\u9686':
                        outputBuilder.append(c);
                        continue;
                    default:
                }
            }

            char result = charConverter.convert(c);
            // A 0 from the converter means no mapping, and the original character is kept.
            outputBuilder.append(result == 0 ? c : result);
        }

        retString = outputBuilder.toString();

        if (!pendingReplacements.isEmpty()) {
            for (Integer index : pendingReplacements) {
                String replacement = simplifiedPairs[index][1];
                // replaceAll reads the placeholder as a regular expression, but none of its
                // characters are special. The closing @~ keeps the placeholder for index 1 from
                // matching inside the one for index 12.
                retString = retString.replaceAll("`@" + Integer.toString(index) + "@~", replacement);
            }
            pendingReplacements.clear();
        }

        return retString;
    }

    /**
     * Applies unscrambleChar to each char in turn, so the result has the same length as the input.
     */
    private static String unscrambleString(String carray) {
        // Unscramble database.
        StringBuilder sb = new StringBuilder(carray.length());
        for (int i = 0; i < carray.length(); i++) {
            sb.append(unscrambleChar(carray.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * XORs the char with a fixed mask, adds a fixed offset, and keeps the low 16 bits through the
     * cast.
     */
    private static char unscrambleChar(char cn) {
        return (char) ((cn ^ 0x3021) + 9876);
    }

    /**
     * Drops the cache; while it is null, queryUserPhrases, lookupCachedUserPhrases, addUserPhrase
     * and removeUserPhrase all skip their cache paths.
     */
    private void clearUserPhraseCache(InputHost context) {
        logger.info("Dictionary", "Clear user phrase cache");
        userPhraseCache = null;
    }
}
