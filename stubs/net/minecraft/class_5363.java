// Stand-in for Minecraft's class_5363 (level stem: dimension type and generator), written for this project's callers.
package net.minecraft;

public record class_5363(class_6880<class_2874> type, class_2794 generator) {
}
