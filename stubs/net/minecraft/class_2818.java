// Stand-in for Minecraft's class_2818 (level chunk: a finished chunk the level holds), written for this project's callers.
package net.minecraft;

import java.util.Map;

public class class_2818 extends class_2791 {
    private final class_6755 blockTicks;
    private final class_6755 fluidTicks;

    public class_2818(class_3218 level, class_2839 proto, Object postLoad) {
        super(proto.method_12004(), proto.heights, proto.method_12006());
        heightmaps.putAll(proto.heightmaps);
        pendingBlockEntities.putAll(proto.method_12316());
        blockEntities.putAll(proto.method_12309());
        inhabitedTime = proto.inhabitedTime;
        method_12020(proto.method_12038());
        blockTicks = new class_6755(((class_4296) proto.method_12013()).method_39399());
        fluidTicks = new class_6755(((class_4296) proto.method_12014()).method_39399());
    }

    @Override public class_2806 method_12009() { return class_2806.field_12803; }
    @Override public class_6762 method_12013() { return blockTicks; }
    @Override public class_6762 method_12014() { return fluidTicks; }
    public Map<class_2338, class_2586> method_12214() { return blockEntities; }

    /**
     * Only empties the map here; Minecraft's also marks each block entity removed and drops its
     * tickers.
     */
    public synchronized void method_38289() {
        blockEntities.clear();
    }

    public void method_20530(long gameTime) {
        blockTicks.unpack(gameTime);
        fluidTicks.unpack(gameTime);
    }

    /** Registers the block entities with the level; the stand-in level keeps no ticking list. */
    public void method_31713() {
    }

    /** Runs the chunk's post-load work; the stand-in has none. */
    public void method_12221() {
    }
}
