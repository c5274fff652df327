// Stand-in for Minecraft's class_2791 (chunk: sections, heightmaps, block entities, ticks, flags), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class class_2791 implements class_5539, class_4543.class_4544, class_8527 {
    private final class_1923 pos;
    final class_5539 heights;
    private final int minY;
    private final int height;
    private final class_2826[] sections;
    final Map<class_2902.class_2903, class_2902> heightmaps = new EnumMap<>(class_2902.class_2903.class);
    final Map<class_2338, class_2487> pendingBlockEntities = new HashMap<>();
    final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final ShortList[] postProcessing;
    private Map<Object, Object> structureStarts = new HashMap<>();
    private Map<Object, Object> structureReferences = new HashMap<>();
    private Object blendingData;
    long inhabitedTime;
    private volatile boolean lightCorrect;
    private volatile boolean unsaved;

    protected class_2791(class_1923 pos, class_5539 heights, class_2826[] sections) {
        this.pos = pos;
        this.heights = heights;
        this.minY = heights.method_31607();
        this.height = heights.method_31605();
        this.sections = sections;
        this.postProcessing = new ShortList[sections.length];
    }

    static class_2826[] emptySections(class_5539 heights) {
        class_2826[] sections = new class_2826[heights.method_31605() >> 4];
        class_2680 air = class_2246.field_10124.method_9564();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new class_2826(new class_2841<>(class_2248.field_10651, air, class_2841.class_6563.field_34569),
                    new class_2841<>(null, null, class_2841.class_6563.BIOMES));
        }
        return sections;
    }

    public abstract class_2806 method_12009();

    public abstract class_6762 method_12013();

    public abstract class_6762 method_12014();

    public class_1923 method_12004() { return pos; }
    public class_2826[] method_12006() { return sections; }
    @Override public int method_31607() { return minY; }
    @Override public int method_31605() { return height; }
    public int method_31602(int blockY) { return method_31603(blockY >> 4); }

    class_2680 blockAt(int x, int y, int z) {
        int index = method_31602(y);
        if (index < 0 || index >= sections.length) return class_2246.field_10124.method_9564();
        return sections[index].method_12254(x & 15, y & 15, z & 15);
    }

    public class_2680 method_8320(class_2338 pos) {
        return blockAt(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** Sets a block and updates the heightmaps the chunk holds; gives the previous state, or null outside the chunk's height. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int x = pos.method_10263() & 15, y = pos.method_10264(), z = pos.method_10260() & 15;
        int index = method_31602(y);
        if (index < 0 || index >= sections.length) return null;
        class_2680 old = sections[index].method_12254(x, y & 15, z);
        sections[index].method_12256(x, y & 15, z, state, false);
        synchronized (heightmaps) {
            for (class_2902 map : heightmaps.values()) map.method_12597(x, y, z, state);
        }
        return old;
    }

    @Override
    public class_6880<class_1959> method_16359(int quartX, int quartY, int quartZ) {
        // Only the section index is clamped here; Minecraft clamps the quart Y to the chunk's
        // range first, so a Y beyond the top or bottom reads the edge cell, while here quartY & 3
        // wraps, e.g. the first quart above the top reads the top section's lowest cell.
        int index = Math.max(0, Math.min(sections.length - 1, method_31603(quartY >> 2)));
        return sections[index].method_38294().method_12321(quartX & 3, quartY & 3, quartZ & 3);
    }

    public Collection<Map.Entry<class_2902.class_2903, class_2902>> method_12011() {
        synchronized (heightmaps) {
            // Gives a snapshot copy, so heightmaps added later do not show in it; Minecraft
            // returns a live, unmodifiable view of its map's entries.
            return new HashMap<>(heightmaps).entrySet();
        }
    }

    public boolean method_39295(class_2902.class_2903 type) {
        synchronized (heightmaps) {
            return heightmaps.containsKey(type);
        }
    }

    public class_2902 method_12032(class_2902.class_2903 type) {
        synchronized (heightmaps) {
            return heightmaps.computeIfAbsent(type, t -> new class_2902(this, t));
        }
    }

    public void method_12037(class_2902.class_2903 type, long[] data) {
        method_12032(type).setRaw(data);
    }

    public synchronized Set<class_2338> method_12021() {
        Set<class_2338> all = new HashSet<>(pendingBlockEntities.keySet());
        all.addAll(blockEntities.keySet());
        return all;
    }

    public synchronized class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public synchronized void method_12007(class_2586 blockEntity) {
        blockEntities.put(blockEntity.pos, blockEntity);
    }

    public synchronized void method_12042(class_2487 tag) {
        pendingBlockEntities.put(new class_2338(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z")), tag);
    }

    public synchronized void method_12041(class_2338 pos) {
        pendingBlockEntities.remove(pos);
        blockEntities.remove(pos);
    }

    public ShortList[] method_12012() { return postProcessing; }

    public void method_12039(class_2338 pos) {
        int x = pos.method_10263() & 15, y = pos.method_10264(), z = pos.method_10260() & 15;
        method_12029((short) (x | (y & 15) << 4 | z << 8), method_31602(y));
    }

    public synchronized void method_12029(short packed, int index) {
        if (postProcessing[index] == null) postProcessing[index] = new ShortArrayList();
        postProcessing[index].add(packed);
    }

    public Map<Object, Object> method_12016() { return structureStarts; }
    public void method_12034(Map<Object, Object> starts) { structureStarts = new HashMap<>(starts); }
    public Map<Object, Object> method_12179() { return structureReferences; }
    public void method_12183(Map<Object, Object> references) { structureReferences = new HashMap<>(references); }
    public Object method_38265() { return blendingData; }
    public void method_39294(Object blending) { blendingData = blending; }
    public void method_12028(long time) { inhabitedTime = time; }
    public boolean method_12038() { return lightCorrect; }
    public void method_12020(boolean correct) { lightCorrect = correct; }
    public void method_12008(boolean changed) { unsaved = changed; }
    public boolean method_12044() { return unsaved; }

    /** Sets up the chunk's light sources; the stand-in light engine reads the sections directly, so there is nothing to prepare. */
    public void method_51522() {
    }
}
