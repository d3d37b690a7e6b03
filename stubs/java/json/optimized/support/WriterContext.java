package json.optimized.support;

/**
 * Stand-in for the json.optimized.support library (not served by Maven Central): the state a
 * generated adapter hands to a model's writeJson. The models write plain fields and need none.
 */
public final class WriterContext {
}
