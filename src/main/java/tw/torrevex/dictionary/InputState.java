package tw.torrevex.dictionary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The typed input: a list of syllables, each of Zhuyin symbols followed by a tone mark or a space
 * when one was typed. Where clauses it builds test the i, m, v and s columns (initial, medial,
 * final, tone) of the user_phrase_N tables, with a missing symbol stored as NULL.
 */
public final class InputState {

    /**
     * No input.
     */
    public static final InputState DEFAULT = new InputState();

    // Lookups already made, by joined phonetic.
    public final Map<String, Candidate> candidateCache = new HashMap<>();
    public final Map<String, CandidateList> groupCache = new HashMap<>();

    private final List<String> syllables;
    private int roughLength;

    public InputState(String... syllables) {
        this.syllables = List.of(syllables);
        this.roughLength = syllables.length;
    }

    public List<String> getSyllables() {
        return syllables;
    }

    /**
     * The last syllable.
     */
    public String getKey() {
        return syllables.isEmpty() ? "" : syllables.get(syllables.size() - 1);
    }

    public String getInputPhonetic() {
        return String.join("", syllables);
    }

    /**
     * The first n syllables joined.
     */
    public String getPhoneticKey(int n) {
        return String.join("", getSuggestionPhrases(n));
    }

    /**
     * The first n syllables.
     */
    public List<String> getSuggestionPhrases(int n) {
        return syllables.subList(0, Math.min(n, syllables.size()));
    }

    /**
     * The first symbol of each of the first roughLength syllables.
     */
    public String getSuggestionKey() {
        return firstSymbols(getSuggestionPhrases(roughLength));
    }

    public int getRoughLength() {
        return roughLength;
    }

    public void setRoughLength(int roughLength) {
        this.roughLength = roughLength;
    }

    /**
     * The symbols of each syllable after the first n.
     */
    public StringBuilder[] getBuilders(int n) {
        List<String> rest = syllables.subList(Math.min(n, syllables.size()), syllables.size());
        StringBuilder[] builders = new StringBuilder[rest.size()];
        for (int i = 0; i < builders.length; i++) {
            builders[i] = new StringBuilder(rest.get(i));
        }
        return builders;
    }

    /**
     * The first symbol of each syllable after the first n.
     */
    public String getSuggestionChars(int n) {
        return firstSymbols(syllables.subList(Math.min(n, syllables.size()), syllables.size()));
    }

    /**
     * The current time in whole minutes, the grid that orders user entries by recency.
     */
    public int getTimeGrid() {
        return (int) (System.currentTimeMillis() / 60000L);
    }

    /**
     * The where clause for user phrases of the syllables, whose first symbols make the key. As for
     * system phrases, a typed tone must be equal, and then so must medial and final unless the
     * syllable is a lone symbol up to 0x3112; without a tone only the typed medial and final count.
     */
    public CharSequence composeInputPhonetic(List<String> syllables, String key) {
        StringBuilder where = new StringBuilder();
        for (int n = 0; n < syllables.size(); n++) {
            char[] cells = toCells(syllables.get(n));
            char first = key.charAt(n);
            String col = Integer.toString(n + 1);
            test(where, "i" + col, typeOf(first) == PhoneticType.INITIAL ? first : 0);
            boolean lone = first <= 0x3112 && cells[1] == 0 && cells[2] == 0;
            if (cells[3] != 0) {
                test(where, "s" + col, cells[3]);
            }
            if (cells[3] != 0 && !lone || cells[1] != 0) {
                test(where, "m" + col, cells[1]);
            }
            if (cells[3] != 0 && !lone || cells[2] != 0) {
                test(where, "v" + col, cells[2]);
            }
        }
        return where;
    }

    /**
     * The where clause for user phrases that begin with the first roughLength syllables.
     */
    public CharSequence getPrefix() {
        List<String> prefix = getSuggestionPhrases(roughLength);
        return composeInputPhonetic(prefix, firstSymbols(prefix));
    }

    /**
     * The where clause for one phrase, given as the parameter, with exactly these sound cells.
     */
    public String whereClause(char[][] cells) {
        StringBuilder where = new StringBuilder("phrase=?");
        for (int n = 0; n < cells.length; n++) {
            for (int j = 0; j < 4; j++) {
                test(where, "imvs".charAt(j) + Integer.toString(n + 1), cells[n][j]);
            }
        }
        return where.toString();
    }

    // 0, '*' and ' ' are stored as NULL.
    private static void test(StringBuilder where, String column, char c) {
        where.append(where.length() == 0 ? "" : " AND ").append(column);
        where.append(c == 0 || c == '*' || c == ' ' ? " IS NULL" : "='" + String.valueOf(c).replace("'", "''") + "'");
    }

    private static String firstSymbols(List<String> syllables) {
        StringBuilder sb = new StringBuilder(syllables.size());
        for (String syllable : syllables) {
            sb.append(syllable.charAt(0));
        }
        return sb.toString();
    }

    /**
     * The syllable's initial, medial, final and tone, 0 where it has none.
     */
    public static char[] toCells(String syllable) {
        char[] cells = new char[4];
        for (char c : syllable.toCharArray()) {
            PhoneticType type = typeOf(c);
            if (type != PhoneticType.OTHER) {
                cells[type.ordinal()] = c;
            }
        }
        return cells;
    }

    public static PhoneticType typeOf(char c) {
        if (c >= '\u3105' && c <= '\u3119') {
            return PhoneticType.INITIAL;
        } else if (c >= '\u3127' && c <= '\u3129') {
            return PhoneticType.MEDIAL;
        } else if (c >= '\u311a' && c <= '\u3126') {
            return PhoneticType.FINAL;
        }
        return " \u02ca\u02c7\u02cb\u02d9".indexOf(c) >= 0 ? PhoneticType.TONE : PhoneticType.OTHER;
    }

    /**
     * Whether the word is not one to learn: it holds anything but CJK ideographs.
     */
    public static boolean isInvalid(CharSequence word) {
        return word.codePoints().anyMatch(c -> !Character.isIdeographic(c));
    }
}
