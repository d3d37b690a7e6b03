package tw.torrevex.dictionary;

/**
 * The kind of one Zhuyin symbol, as InputState.typeOf tells it, in the order of the sound cells;
 * OTHER is anything else.
 */
public enum PhoneticType {
    INITIAL, MEDIAL, FINAL, TONE, OTHER
}
