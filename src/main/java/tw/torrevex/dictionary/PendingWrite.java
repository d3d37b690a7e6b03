package tw.torrevex.dictionary;

import java.util.Arrays;
import java.util.Objects;

/**
 * A user word or phrase waiting to be written, with its sound cells and type; equal by all three.
 */
public final class PendingWrite {

    public final String phrase;
    public final char[][] cells;
    public final char type;

    public PendingWrite(String phrase, char[][] cells, char type) {
        this.phrase = phrase;
        this.cells = cells;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PendingWrite && Objects.equals(phrase, ((PendingWrite) o).phrase)
                && Arrays.deepEquals(cells, ((PendingWrite) o).cells) && type == ((PendingWrite) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(phrase, Arrays.deepHashCode(cells), type);
    }

    @Override
    public String toString() {
        return phrase + "/" + type;
    }
}
