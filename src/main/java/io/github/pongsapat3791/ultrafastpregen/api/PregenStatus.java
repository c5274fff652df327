/*
 * Snapshot of one run, passed to listeners and returned by start. ended() is true for every state
 * but RUNNING, so COMPLETED, FAILED and STOPPED all count as finished.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * A run at one moment. progress is 0..1; remainingMillis is -1 once the run has ended, and
 * while it has counted no chunk yet.
 */
public record PregenStatus(PregenRequest request, State state, long totalChunks, long completedChunks,
        long keptChunks, double progress, double chunksPerSecond, long elapsedMillis, long remainingMillis,
        String stage) {

    public enum State {
        RUNNING, COMPLETED, FAILED, STOPPED;

        public boolean ended() {
            return this != RUNNING;
        }
    }
}
