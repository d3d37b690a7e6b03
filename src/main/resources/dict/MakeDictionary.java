import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the six files that tw.torrevex.dictionary.Dictionary maps (phrases.tab/.idx,
 * phrases_sug.tab/.idx, words.tab/.idx) from a plain-text word list, laid out as Dictionary's
 * readers expect; every number is little-endian. Run from the project root:
 * {@code java src/main/resources/dict/MakeDictionary.java src/main/resources/dict/wordlist.txt src/main/resources/dict}
 */
public final class MakeDictionary {

    /** One line of the list: its text, one syllable per character, its count. */
    record Entry(String text, String[] syllables, double count) {
    }

    /** One character with one reading: a words.tab record. */
    record Word(char ch, String syllable, double count) {
        String toneless() {
            return syllable.replaceAll("[\u02ca\u02c7\u02cb\u02d9]", "");
        }
    }

    public static void main(String[] args) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.strip().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            String[] syllables = Arrays.copyOfRange(f, 1, f.length - 1);
            if (syllables.length != f[0].length() || syllables.length > 8) throw new IllegalArgumentException(line);
            entries.add(new Entry(f[0], syllables, Double.parseDouble(f[f.length - 1])));
        }
        // A character's count sums every entry it appears in, under the reading it has there.
        Map<String, Double> counts = new TreeMap<>();
        for (Entry e : entries) {
            for (int i = 0; i < e.syllables.length; i++) counts.merge(e.text.charAt(i) + e.syllables[i], e.count, Double::sum);
        }
        List<Word> words = new ArrayList<>();
        counts.forEach((k, v) -> words.add(new Word(k.charAt(0), k.substring(1), v)));
        Path out = Path.of(args[1]);
        writeWords(words, out);
        writePhrases(entries, out);
        writeSuggestions(entries, words, out);
    }

    /** Dictionary.encodePhonetic: initial << 9 | medial << 7 | final << 3 | tone; the first tone is stored as a typed space (1). */
    static short encode(String s) {
        if (!s.matches("[\u3105-\u3119]?[\u3127-\u3129]?[\u311a-\u3126]?[\u02ca\u02c7\u02cb\u02d9]?") || code(s.charAt(0)) < 1) throw new IllegalArgumentException(s);
        int v = 0, tone = 1;
        for (char c : s.toCharArray()) {
            int i = code(c);
            if (i < 1) tone = "\u02ca\u02c7\u02cb\u02d9".indexOf(c) + 2;
            else v |= i <= 21 ? i << 9 : i <= 34 ? (i - 21) << 3 : (i - 34) << 7;
        }
        return (short) (v | tone);
    }

    /** Dictionary.zhuyinToIndex for the 37 symbols: 1 to 37, else below 1. */
    static int code(char c) {
        return c >= 0x3105 && c <= 0x3129 ? c - 0x3104 : -1;
    }

    /** Dictionary.unscrambleChar undone. */
    static char scramble(char c) {
        return (char) ((c - 9876) ^ 0x3021);
    }

    static ByteBuffer buffer() {
        return ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void save(Path dir, String name, ByteBuffer b) throws IOException {
        Files.write(dir.resolve(name), Arrays.copyOf(b.array(), b.position()));
    }

    /**
     * words.tab: a 2-byte record count, then 8-byte records (char, syllable, float frequency), in
     * the order of words.idx's first list. words.idx: 37 entries of 4 bytes, one per symbol
     * U+3105..U+3129 (where its words start in the second list, where its syllables start in the
     * syllable table); at 148 the syllable count K; from 150 K entries (toneless syllable, where its
     * words start in the first list); the word count W; the first list (record numbers by toneless
     * syllable, most frequent first); the second list (record numbers by first symbol, most
     * frequent first).
     */
    static void writeWords(List<Word> words, Path out) throws IOException {
        double total = words.stream().mapToDouble(Word::count).sum();
        words.sort(Comparator.comparing(Word::toneless).thenComparing(w -> -w.count));
        List<String> syllables = words.stream().map(Word::toneless).distinct().toList();
        List<Integer> bySymbol = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) bySymbol.add(i);
        bySymbol.sort(Comparator.comparing((Integer i) -> words.get(i).syllable.charAt(0)).thenComparing(i -> -words.get(i).count));
        ByteBuffer tab = buffer().putShort((short) words.size());
        for (Word w : words) tab.putChar(w.ch).putShort(encode(w.syllable)).putFloat((float) Math.log(w.count / total));
        ByteBuffer idx = buffer();
        for (char s = 0x3105; s <= 0x3129; s++) {
            final char symbol = s;
            idx.putShort((short) words.stream().filter(w -> w.syllable.charAt(0) < symbol).count());
            idx.putShort((short) syllables.stream().filter(y -> y.charAt(0) < symbol).count());
        }
        idx.putShort((short) syllables.size());
        for (String y : syllables) {
            int first = 0;
            while (!words.get(first).toneless().equals(y)) first++;
            idx.putShort((short) (encode(y) & ~7)).putShort((short) first);
        }
        idx.putShort((short) words.size());
        for (int i = 0; i < words.size(); i++) idx.putShort((short) i);
        for (int i : bySymbol) idx.putShort((short) i);
        save(out, "words.tab", tab);
        save(out, "words.idx", idx);
    }

    /**
     * phrases.tab: per key (the first symbol of each syllable), most frequent first, records of n
     * scrambled chars, n syllables and a float frequency. phrases.idx: 6 reserved bytes; from 6 one
     * 8-byte entry per first symbol code 1..37 (first and last offset of its children, -1 for
     * none); then one 17-byte entry per key prefix of two or more symbols, by length and then key:
     * the code of its last symbol, the first and last offset of its children (one symbol longer),
     * the offsets of the first and last phrases.tab record under exactly this key (-1 for none).
     */
    static void writePhrases(List<Entry> entries, Path out) throws IOException {
        TreeMap<String, List<Entry>> byKey = new TreeMap<>();
        double total = 0;
        for (Entry e : entries) {
            if (e.syllables.length < 2) continue;
            StringBuilder key = new StringBuilder();
            for (String s : e.syllables) key.append(s.charAt(0));
            byKey.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(e);
            total += e.count;
        }
        ByteBuffer tab = buffer();
        Map<String, int[]> records = new HashMap<>();
        List<String> nodes = new ArrayList<>();
        for (Map.Entry<String, List<Entry>> group : byKey.entrySet()) {
            group.getValue().sort(Comparator.comparing(e -> -e.count));
            int first = tab.position(), last = first;
            for (Entry e : group.getValue()) {
                last = tab.position();
                for (char c : e.text.toCharArray()) tab.putChar(scramble(c));
                for (String s : e.syllables) tab.putShort(encode(s));
                tab.putFloat((float) Math.log(e.count / total));
            }
            records.put(group.getKey(), new int[]{first, last});
            for (int n = 2; n <= group.getKey().length(); n++) {
                if (!nodes.contains(group.getKey().substring(0, n))) nodes.add(group.getKey().substring(0, n));
            }
        }
        nodes.sort(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
        ByteBuffer idx = buffer().putInt(0).putShort((short) 0);
        for (char s = 0x3105; s <= 0x3129; s++) putChildren(idx, nodes, String.valueOf(s));
        for (String node : nodes) {
            idx.put((byte) code(node.charAt(node.length() - 1)));
            putChildren(idx, nodes, node);
            int[] r = records.getOrDefault(node, new int[]{-1, -1});
            idx.putInt(r[0]).putInt(r[1]);
        }
        save(out, "phrases.tab", tab);
        save(out, "phrases.idx", idx);
    }

    static void putChildren(ByteBuffer idx, List<String> nodes, String parent) {
        int first = -1, last = -1;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).length() == parent.length() + 1 && nodes.get(i).startsWith(parent)) {
                last = 6 + 8 * 37 + 17 * i;
                if (first < 0) first = last;
            }
        }
        idx.putInt(first).putInt(last);
    }

    /**
     * phrases_sug.tab: per first character, a block of the phrase count, then (for more than one)
     * the offsets of their tails ordered by phrase, then the tails most frequent first, each its
     * scrambled chars, a 0 char and a float frequency. phrases_sug.idx: 6 reserved bytes, then for
     * each character U+4E00..U+9F9C 6 bytes: its block's offset (-1 for none) and its most frequent
     * reading.
     */
    static void writeSuggestions(List<Entry> entries, List<Word> words, Path out) throws IOException {
        Map<Character, Map<String, Double>> byFirst = new HashMap<>();
        double total = 0;
        for (Entry e : entries) {
            if (e.text.length() < 2) continue;
            byFirst.computeIfAbsent(e.text.charAt(0), c -> new HashMap<>()).merge(e.text, e.count, Double::sum);
            total += e.count;
        }
        Map<Character, Word> reading = new HashMap<>();
        for (Word w : words) reading.merge(w.ch, w, (a, b) -> a.count >= b.count ? a : b);
        ByteBuffer tab = buffer(), idx = buffer().putInt(0).putShort((short) 0);
        for (char c = 0x4E00; c <= 0x9F9C; c++) {
            Map<String, Double> block = byFirst.get(c);
            idx.putInt(block == null ? -1 : tab.position());
            idx.putShort(reading.containsKey(c) ? encode(reading.get(c).syllable) : 0);
            if (block == null) continue;
            List<String> byCount = new ArrayList<>(block.keySet());
            byCount.sort(Comparator.comparing((String p) -> -block.get(p)).thenComparing(p -> p));
            int n = byCount.size(), at = tab.position() + 2 + (n > 1 ? 4 * n : 0);
            Map<String, Integer> offsets = new TreeMap<>();
            for (String p : byCount) {
                offsets.put(p, at);
                at += 2 * p.length() + 4;
            }
            tab.putShort((short) n);
            if (n > 1) offsets.values().forEach(tab::putInt);
            for (String p : byCount) {
                for (char ch : p.substring(1).toCharArray()) {
                    if (scramble(ch) == 0) throw new IllegalArgumentException(p);
                    tab.putChar(scramble(ch));
                }
                tab.putChar('\0').putFloat((float) Math.log(block.get(p) / total));
            }
        }
        save(out, "phrases_sug.tab", tab);
        save(out, "phrases_sug.idx", idx);
    }
}
