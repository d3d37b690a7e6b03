package tw.torrevex.core.data;

/**
 * A source of candidates that a CandidateList reads one step at a time through the Dictionary
 * member made for its kind.
 */
public abstract class Query {

    // Candidates taken so far; a positive limit stops the query when count reaches it.
    public int count;
    public int limit;
    private boolean started;

    /**
     * True on the first call only, when the query is looked up before its first step.
     */
    public final boolean first() {
        boolean first = !started;
        started = true;
        return first;
    }

    /**
     * Frees what the query holds once it is read out.
     */
    public void close() {
    }
}
