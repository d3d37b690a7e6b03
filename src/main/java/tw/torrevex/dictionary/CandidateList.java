package tw.torrevex.dictionary;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import tw.torrevex.core.data.CachedUserPhraseQuery;
import tw.torrevex.core.data.CursorQuery;
import tw.torrevex.core.data.Query;
import tw.torrevex.core.data.SuggestedPhraseCursor;
import tw.torrevex.core.data.SystemPhraseQuery;
import tw.torrevex.core.data.SystemWordCursor;
import tw.torrevex.core.data.UserPhraseCursor;
import tw.torrevex.core.data.UserSuggestedCursor;
import tw.torrevex.core.data.WordCursor;

/**
 * Candidates for one lookup. Queries added to it are read only as far as candidateAt asks, and
 * in full before a candidate is added, looked for or counted from outside them.
 */
public final class CandidateList extends ArrayList<Candidate> {

    private final Dictionary dictionary;
    private final CandidateGroup group;
    private final Queue<Query> queries = new ArrayDeque<>();
    // True while the queries add their own candidates
    private boolean reading;

    public CandidateList(Dictionary dictionary, CandidateGroup group) {
        this.dictionary = dictionary;
        this.group = group;
    }

    public CandidateGroup getGroup() {
        return group;
    }

    /**
     * Whether the list belongs to an active group.
     */
    public boolean groupOpen() {
        return group != null && group.active;
    }

    /**
     * The input phonetic that the Dictionary looks up for.
     */
    public CharSequence getText() {
        InputState inputState = dictionary.getInputState();
        return inputState == null ? null : inputState.getInputPhonetic();
    }

    public void addQuery(Query query) {
        queries.add(query);
    }

    /**
     * Adds a word with its sound cells and frequency, unless the list already holds it.
     */
    public void addWord(String word, char[][] cells, float frequency) {
        Candidate candidate = CandidateFactory.create(word);
        candidate.soundCells = cells;
        candidate.frequency = frequency;
        candidate.setText(getText());
        candidate.boldFlag = groupOpen();
        if (!contains(candidate)) {
            add(candidate);
        }
    }

    /**
     * Returns candidate i, reading the queries in order until the list holds it, or null when
     * they run out first.
     */
    public Candidate candidateAt(int i) {
        if (!reading) {
            reading = true;
            try {
                while (super.size() <= i && !queries.isEmpty()) {
                    if (!step(queries.peek())) {
                        queries.remove().close();
                    }
                }
            } finally {
                reading = false;
            }
        }
        return i < super.size() ? get(i) : null;
    }

    // A query's candidates enter the list in the order the query was added: what comes from
    // outside the queries waits for them.
    @Override
    public boolean add(Candidate candidate) {
        candidateAt(Integer.MAX_VALUE);
        return super.add(candidate);
    }

    @Override
    public boolean contains(Object candidate) {
        candidateAt(Integer.MAX_VALUE);
        return super.contains(candidate);
    }

    @Override
    public int size() {
        candidateAt(Integer.MAX_VALUE);
        return super.size();
    }

    // One step of the query through its Dictionary member; false when the query has run out.
    private boolean step(Query query) {
        if (query.limit > 0 && query.count >= query.limit) {
            return false;
        }
        if (query instanceof SystemPhraseQuery) {
            SystemPhraseQuery q = (SystemPhraseQuery) query;
            return !(q.first() && !dictionary.lookupSystemPhraseByKeys(q)) && dictionary.addSystemPhrases(q, this);
        }
        if (query instanceof CachedUserPhraseQuery) {
            CachedUserPhraseQuery q = (CachedUserPhraseQuery) query;
            return !(q.first() && !dictionary.lookupCachedUserPhrases(q)) && dictionary.addCachedUserPhrases(q, this);
        }
        if (query instanceof SystemWordCursor) {
            return dictionary.readSystemWords((SystemWordCursor) query, this);
        }
        if (query instanceof SuggestedPhraseCursor) {
            SuggestedPhraseCursor q = (SuggestedPhraseCursor) query;
            if (q.first() && !dictionary.fillSuggestedSystemPhrase(q) || q.finished) {
                return false;
            }
            int offset = q.offset;
            int index = q.index;
            // A step that neither adds nor moves on has failed to read: the query ends there.
            return dictionary.readSuggestedCandidate(q, q.phrase, group, this) || q.offset != offset || q.index != index;
        }
        if (!((CursorQuery) query).advance()) {
            return false;
        }
        if (query instanceof UserPhraseCursor) {
            dictionary.readUserPhrase((UserPhraseCursor) query, ((UserPhraseCursor) query).key, this);
        } else if (query instanceof WordCursor) {
            dictionary.lookupPhraseWithPhonetic((WordCursor) query, this);
        } else {
            dictionary.addUserSuggestedCandidate((UserSuggestedCursor) query, ((UserSuggestedCursor) query).phrase, group, this);
        }
        return true;
    }
}
