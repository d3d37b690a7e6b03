package json.optimized.support;

/**
 * Stand-in for the json.optimized.support library (not served by Maven Central): marks a Gson
 * TypeAdapter that hands the work to its model's own writeJson and readJson.
 */
public interface GeneratedTypeAdapter {
}
