/*
 * Creates candidates, either with only a phrase or as a copy of another candidate.
 */
package tw.torrevex.dictionary;

/**
 * Makes candidates.
 */
public final class CandidateFactory {

    private CandidateFactory() {
    }

    public static Candidate create(String phrase) {
        return new Candidate(phrase);
    }

    /**
     * A new candidate with every value of the given one.
     */
    public static Candidate copy(Candidate candidate) {
        Candidate copy = new Candidate(candidate.phrase);
        // The sound cell array is shared, not copied, so a change to a cell shows in both
        // candidates.
        copy.soundCells = candidate.soundCells;
        copy.priority = candidate.priority;
        copy.frequency = candidate.frequency;
        copy.boldFlag = candidate.boldFlag;
        copy.vertical = candidate.vertical;
        copy.tsiMarked = candidate.tsiMarked;
        copy.hybrid = candidate.hybrid;
        copy.prefix = candidate.prefix;
        // The phonetic goes through setText, which keeps a null as null.
        copy.setText(candidate.getPhonetic());
        return copy;
    }
}
