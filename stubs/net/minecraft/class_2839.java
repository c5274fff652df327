// Stand-in for Minecraft's class_2839 (proto chunk: a chunk while it is generated), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class class_2839 extends class_2791 {
    private volatile class_2806 status = class_2806.EMPTY;
    private final List<class_2487> entities = Collections.synchronizedList(new ArrayList<>());
    private final class_4296 blockTicks = new class_4296();
    private final class_4296 fluidTicks = new class_4296();
    private volatile class_3227 lightEngine;

    public class_2839(class_1923 pos, class_2843 upgrade, class_5539 heights, class_2378<class_1959> biomes, Object blending) {
        super(pos, heights, emptySections(heights));
    }

    @Override public class_2806 method_12009() { return status; }
    public void method_12308(class_2806 status) { this.status = status; }
    public class_5539 method_39460() { return heights; }
    @Override public class_6762 method_12013() { return blockTicks; }
    @Override public class_6762 method_12014() { return fluidTicks; }
    public class_2826 method_38259(int index) { return method_12006()[index]; }
    public void method_12302(class_2487 entity) { entities.add(entity); }
    public List<class_2487> method_12295() { return entities; }
    public Map<class_2338, class_2487> method_12316() { return pendingBlockEntities; }
    public Map<class_2338, class_2586> method_12309() { return blockEntities; }
    public void method_17032(class_3227 engine) { lightEngine = engine; }

    /** The tag a block entity at pos is saved with: its pending tag, or null when it has none. */
    public class_2487 method_20598(class_2338 pos, Object registries) {
        // Block entities already placed are not saved here; Minecraft's returns their saved tag
        // when one exists and falls back to the pending tag.
        synchronized (this) {
            return pendingBlockEntities.get(pos);
        }
    }
}
