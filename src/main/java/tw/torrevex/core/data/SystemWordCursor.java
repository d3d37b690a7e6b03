package tw.torrevex.core.data;

/**
 * Words of words.tab whose record numbers lie in words.idx from position to end, two bytes
 * each; a tone, when given, selects among them.
 */
public final class SystemWordCursor extends Query {

    public int position;
    public final int end;
    public final String tone;

    SystemWordCursor(int max, int begin, int end, String tone) {
        this.limit = max;
        this.position = begin;
        this.end = end;
        this.tone = tone;
    }

    /**
     * Counts the word at position as taken and moves past it.
     */
    public void markFound() {
        count++;
        position += 2;
    }
}
