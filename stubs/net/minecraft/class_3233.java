// Stand-in for Minecraft's class_3233 (world-generation region: the neighbourhood a step reads and writes through), written for this project's callers.
package net.minecraft;

public class class_3233 implements class_5281, class_4538, class_4543.class_4544 {
    private final class_3218 field_14093;
    private final class_9762<class_9761> field_14098;
    private final class_4543 field_20668;
    private final class_9770 field_51876;
    private final class_2839 center;

    public class_3233(class_3218 level, class_9762<class_9761> cache, class_9770 step, class_2839 center) {
        this.field_14093 = level;
        this.field_14098 = cache;
        this.field_51876 = step;
        this.center = center;
        this.field_20668 = new class_4543(this, class_4543.method_27984(level.method_8412()));
    }

    @Override public int method_31605() { return field_14093.method_31605(); }
    @Override public int method_31607() { return field_14093.method_31607(); }

    /** The biome manager over this region's noise biomes. */
    public class_4543 method_22385() {
        return field_20668;
    }

    /** The biome of a chunk of the region that has its biomes, else the one the generator gives. */
    @Override
    public class_6880<class_1959> method_16359(int quartX, int quartY, int quartZ) {
        class_2791 chunk = method_8402(quartX >> 2, quartZ >> 2, class_2806.field_12794, false);
        return chunk != null ? chunk.method_16359(quartX, quartY, quartZ) : method_22387(quartX, quartY, quartZ);
    }

    public class_6880<class_1959> method_22387(int quartX, int quartY, int quartZ) {
        class_3215 source = field_14093.method_14178();
        return source.method_12129().method_12098().method_38109(quartX, quartY, quartZ, source.method_41248().method_42371());
    }

    public class_5455 method_30349() {
        return field_14093.method_30349();
    }

    public class_1923 method_33561() {
        return center.method_12004();
    }

    public boolean method_8393(int chunkX, int chunkZ) {
        return field_14098.method_60485(chunkX, chunkZ);
    }

    /** Whether chunks saved by an older version lie within the radius; the stand-in keeps none. */
    public boolean method_42109(class_1923 pos, int radius) {
        return false;
    }

    @Override
    public class_2791 method_8392(int chunkX, int chunkZ) {
        return method_8402(chunkX, chunkZ, class_2806.EMPTY, true);
    }

    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean required) {
        class_9761 holder = field_14098.method_60482(chunkX, chunkZ);
        class_2791 chunk = holder == null ? null : holder.method_60457(status);
        if (chunk == null && required) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: ["
                    + chunkX + ", " + chunkZ + "] at " + status + " from a region at " + field_51876.comp_2803());
        }
        return chunk;
    }

    /** Sets a block in a chunk of the region, as a feature does; a chunk outside the region is not written. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        int chunkX = pos.method_10263() >> 4, chunkZ = pos.method_10260() >> 4;
        // This returns false when the chunk reports no change, where Minecraft returns true for
        // any writable position. It also writes to any chunk the cache holds, with no check
        // against the step's write radius.
        return method_8393(chunkX, chunkZ) && method_8392(chunkX, chunkZ).method_12010(pos, state, false) != null;
    }

    public class_1266 method_8404(class_2338 pos) {
        // A chunk outside the region gives an inhabited time of 0 here. Minecraft's region throws
        // for such a chunk instead, and always passes 0 for the inhabited time.
        class_2791 chunk = method_8402(pos.method_10263() >> 4, pos.method_10260() >> 4, class_2806.EMPTY, false);
        return new class_1266(field_14093.method_8407(), field_14093.method_8532(),
                chunk == null ? 0L : chunk.inhabitedTime, field_14093.method_30272());
    }
}
