package tw.torrevex.dictionary;

import com.ibm.icu.text.Transliterator;

/**
 * Converts traditional characters to simplified ones through ICU's Traditional-Simplified
 * transliteration.
 */
public final class CharConverter {

    private final Transliterator transliterator = Transliterator.getInstance("Traditional-Simplified");

    /**
     * Returns the simplified form of c, or 0 when the conversion leaves c as it is.
     */
    public synchronized char convert(char c) {
        String result = transliterator.transliterate(String.valueOf(c));
        return result.length() == 1 && result.charAt(0) != c ? result.charAt(0) : 0;
    }
}
