/*
 * Outcome of a start or resume request. The factories keep started and status consistent, so a
 * refusal never carries a status.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/** The answer to a start or resume; status is null when it was refused. */
public record StartResult(boolean started, String message, PregenStatus status) {

    public static StartResult started(String message, PregenStatus status) {
        return new StartResult(true, message, status);
    }

    public static StartResult refused(String message) {
        return new StartResult(false, message, null);
    }
}
