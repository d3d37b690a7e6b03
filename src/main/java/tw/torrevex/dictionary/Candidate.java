package tw.torrevex.dictionary;

import java.util.Arrays;
import java.util.Objects;

/**
 * One word or phrase offered for the typed input; equal by its phrase.
 */
public final class Candidate {

    /**
     * A miss remembered by composePhrase: it has no phrase.
     */
    public static final Candidate EMPTY = new Candidate(null);

    public final String phrase;
    // Per character: initial, medial, final and tone.
    public char[][] soundCells;
    public char priority;
    public float frequency;
    public boolean boldFlag;
    public boolean vertical;
    public boolean tsiMarked;
    public boolean hybrid;
    // The committed text that a suggestion continues.
    public String prefix;
    private String phonetic;

    Candidate(String phrase) {
        this.phrase = phrase;
    }

    /**
     * Sets the phonetic text the candidate stands for.
     */
    public void setText(CharSequence phonetic) {
        this.phonetic = phonetic == null ? null : phonetic.toString();
    }

    public CharSequence getPhonetic() {
        return phonetic;
    }

    /**
     * Returns a new candidate of this phrase followed by the other one: phrases, sound cells and
     * frequencies joined.
     */
    public Candidate merge(Candidate other) {
        Candidate merged = new Candidate(phrase + other.phrase);
        merged.soundCells = Arrays.copyOf(soundCells, soundCells.length + other.soundCells.length);
        System.arraycopy(other.soundCells, 0, merged.soundCells, soundCells.length, other.soundCells.length);
        merged.frequency = frequency + other.frequency;
        return merged;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Candidate && Objects.equals(phrase, ((Candidate) o).phrase);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phrase);
    }

    @Override
    public String toString() {
        return phrase + "(" + phonetic + ", " + priority + ", " + frequency + ")";
    }
}
