// Stand-in for Minecraft's climate sampler (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record ClimateSampler(class_6910 density) {
}
