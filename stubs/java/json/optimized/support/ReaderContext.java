package json.optimized.support;

/**
 * Stand-in for the json.optimized.support library (not served by Maven Central): the state a
 * generated adapter hands to a model's readJson. The models read plain fields and need none.
 */
public final class ReaderContext {
}
