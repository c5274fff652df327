/*
 * Keeps one process-wide set of switched-off parts. Every method locks the class, so a check, a
 * listing and a change never interleave.
 */
package com.example.pregen;

import java.util.EnumSet;
import java.util.Set;

/**
 * The parts of the mod that /pregen ufp|link|manager turn on and off. Every part starts on; the
 * state lasts until the game stops.
 */
public final class Parts {

    public enum Part {
        UFP("ufp"), LINK("link"), MANAGER("manager");

        final String key;

        Part(String key) {
            this.key = key;
        }
    }

    record Outcome(boolean done, String message) {
    }

    private static final Set<Part> OFF = EnumSet.noneOf(Part.class);

    private Parts() {
    }

    static synchronized boolean ufpOn() {
        return !OFF.contains(Part.UFP);
    }

    static synchronized String describe() {
        StringBuilder text = new StringBuilder("Parts:");
        for (Part part : Part.values()) {
            // UFP, the first constant, gets a space and the rest a comma, giving "Parts: ufp on,
            // link on, manager off", with § codes coloring each state.
            text.append(part == Part.UFP ? " " : ", ").append(part.key).append(OFF.contains(part) ? " §coff§7" : " §aon§7");
        }
        return text.append(" (change with /pregen <part> on|off)").toString();
    }

    /** Refuses only a change to the state the part already has. */
    static synchronized Outcome set(Part part, boolean on) {
        // Being in the set means off, so when that differs from the request the part is already
        // where it was asked to be and nothing changes.
        if (OFF.contains(part) != on) {
            return new Outcome(false, part.key + " is already " + (on ? "on." : "off."));
        }
        if (on) {
            OFF.remove(part);
        } else {
            OFF.add(part);
        }
        return new Outcome(true, part.key + " is now " + (on ? "on." : "off."));
    }
}
