/*
 * Runs the dictionary from the command line for two to eight syllables. It checks the argument
 * count, prepares the data folder and log, builds an InputState and prints the candidates of
 * several lookups, each into a fresh CandidateList. It then composes a phrase from the syllables
 * and prints it, its simplified form and suggestions that follow it. When user_phrase lacks that
 * phrase, the code adds it, prints, and removes it again.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.dictionary.Candidate;
import tw.torrevex.dictionary.CandidateList;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.InputState;
import tw.torrevex.macos.AppLog;
import tw.torrevex.macos.InputContext;
import tw.torrevex.macos.InputPreferences;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.Utils;

/**
 * Plays the input method's part: looks up the Zhuyin syllables given on the command line (two to
 * eight, e.g. ㄊㄞˊ ㄨㄢ) in the dictionary of the data folder ~/.torrevex, and logs there.
 */
public class DictionaryExample {

    static final Logger SQLITE_LOG = Logger.getLogger("com.almworks.sqlite4java");
    static Dictionary d;

    public static void main(String[] args) {
        if (args.length < 2 || args.length > 8) {
            System.err.println("Give two to eight Zhuyin syllables, e.g. ㄊㄞˊ ㄨㄢ");
            System.exit(1);
        }
        SQLITE_LOG.setLevel(Level.WARNING);
        // The data folder is prepared before the log is set up in it.
        Utils.prepareDataDirectory(TorrevexService.getInstance().dataDirectory());
        AppLog.init(TorrevexService.getInstance().dataDirectory());
        d = Dictionary.getInstance(InputContext.getInstance(), InputPreferences.getInstance());
        InputState input = new InputState(args);
        d.setInputState(input);
        d.ensureOpen();

        // A null group makes groupOpen false for every list here.
        CandidateList l = new CandidateList(d, null);
        d.queryCandidates(args[0], 3, l);
        print("Word candidates of " + args[0], l);
        l = new CandidateList(d, null);
        d.queryCandidatesForPhrase(9, l);
        print("Word candidates of " + input.getKey() + " (learned words first)", l);
        l = new CandidateList(d, null);
        d.queryUserPhrases(input.getSyllables(), 9, l);
        // The joined text is kept for the simplified conversion below.
        String phrases = print("Phrase candidates", l);
        // One more than the input length, so two syllables ask for phrases of three or more.
        print("Longer phrases", userAndLonger(args.length + 1));

        Candidate composed = d.composePhrase(input.getSyllables());
        if (composed == null) {
            System.out.println("Nothing composes");
            System.exit(0);
        }
        System.out.println("Phrase candidates simplified: " + d.convertToSimplified(phrases));
        System.out.println("Composed phrase: " + composed.phrase);
        // The composed phrase becomes the input for the suggestions; the typed input is restored
        // before learning.
        d.setInputState(new InputState(composed.phrase));
        for (CandidateList list : d.buildPhraseCandidates().getLists()) {
            // candidateAt(0) reads queries until one candidate exists, so empty lists are skipped
            // and get(0) below has a row.
            if (list.candidateAt(0) != null) {
                print("Suggestions after " + list.get(0).prefix, list);
            }
        }

        // Learns and forgets the phrase, unless it is the user's own already
        d.setInputState(input);
        ResultCursor c = InputPreferences.getInstance().getDatabase().query("user_phrase",
                new String[]{"phrase"}, "phrase=?", new String[]{composed.phrase}, null, null, null);
        // A row exists only when the phrase is already in user_phrase; the cursor is closed before
        // any write.
        boolean own = c.moveToFirst();
        c.close();
        if (!own) {
            d.addUserPhrase(composed.phrase, composed.soundCells, "U");
            // Uses the input length itself, so two syllables show phrases of two or more.
            print("Learned " + composed.phrase + "; user and longer phrases", userAndLonger(args.length));
            System.out.println("Max time grid: " + d.getMaxTimeGrid());
            d.removeUserPhrase(composed);
            print("Forgot it; user and longer phrases", userAndLonger(args.length));
        }
        System.out.println("Max time grid: " + d.getMaxTimeGrid());
        System.exit(0);
    }

    // The user's phrases of minLength syllables or more, then longer system phrases, that begin with the input
    static CandidateList userAndLonger(int minLength) {
        CandidateList l = new CandidateList(d, null);
        d.queryPhraseRoughly(9, l, minLength);
        return l;
    }

    static String print(String title, CandidateList l) {
        List<String> shown = new ArrayList<>();
        // candidateAt reads queries only as far as the index asks, unlike size, which reads them
        // all; the loop stops at twelve or at the first null.
        for (Candidate c; shown.size() < 12 && (c = l.candidateAt(shown.size())) != null; ) {
            // Candidates of priority 'U', as given when learning, are marked.
            shown.add(c.phrase + (c.priority == 'U' ? "(U)" : ""));
        }
        System.out.println(title + ": " + String.join(" ", shown));
        return String.join(" ", shown);
    }
}
