// Stand-in for Minecraft's class_5216 (normal noise; here only its parameters), written for this project's callers.
package net.minecraft;

public final class class_5216 {
    private class_5216() {
    }

    public record class_5487(int firstOctave, double firstAmplitude, double... amplitudes) {
    }
}
