/*
 * Callbacks a caller registers. Every method has an empty default, so an implementation overrides
 * only the events it reacts to.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/** Events of the server and of runs; override what you need. */
public interface PregenListener {
    default void onServerStarted() {
    }

    default void onServerStopping() {
    }

    default void onStart(PregenStatus status) {
    }

    default void onProgress(PregenStatus status) {
    }

    default void onFinish(PregenStatus status) {
    }

    /** Chunks written to disk, as packed chunk positions. */
    default void onChunksSaved(String dimension, long[] chunks) {
    }
}
