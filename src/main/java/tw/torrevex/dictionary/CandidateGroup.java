package tw.torrevex.dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Candidate lists shown together, so that a candidate appears only once among them.
 */
public final class CandidateGroup {

    private final List<CandidateList> lists = new ArrayList<>();
    boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addAll(CandidateList list) {
        lists.add(list);
    }

    public List<CandidateList> getLists() {
        return lists;
    }

    /**
     * Returns the equal candidate that one of the lists already holds, or null.
     */
    public Candidate find(Candidate candidate) {
        for (CandidateList list : lists) {
            int index = list.indexOf(candidate);
            if (index >= 0) {
                return list.get(index);
            }
        }
        return null;
    }

    public boolean contains(Candidate candidate) {
        return find(candidate) != null;
    }
}
