/*
 * Describes a run's area in blocks around a centre. A square of radius 40 at 1080 covers blocks
 * 1040..1119. The factories leave batchSize at 0 and keepsExistingChunks false, so the config
 * decides both.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * The area of a run. A square has sides of twice the radius; batchSize 0 uses the configured
 * one; keepsExistingChunks keeps chunks already on disk whatever the config says.
 */
public record PregenRequest(String dimension, Shape shape, int centerX, int centerZ, int radius,
        int batchSize, boolean keepsExistingChunks) {

    public enum Shape {
        CIRCLE, SQUARE
    }

    public static PregenRequest circle(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, Shape.CIRCLE, centerX, centerZ, radius, 0, false);
    }

    public static PregenRequest square(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, Shape.SQUARE, centerX, centerZ, radius, 0, false);
    }
}
