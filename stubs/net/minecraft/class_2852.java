// Stand-in for Minecraft's class_2852 (chunk serializer), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_2852 {
    private static final Codec<class_2841<class_2680>> BLOCK_STATES = class_2841.method_44343(class_2248.field_10651,
            class_2680.field_24734, class_2841.class_6563.field_34569, class_2246.field_10124.method_9564());

    private class_2852() {
    }

    /** Position, status, light flag, sections with their block states and the light the level's engine holds, pending block entities, kept heightmaps. */
    public static class_2487 method_12410(class_3218 level, class_2791 chunk) {
        // Unlike Minecraft's serializer, this one writes no biomes, ticks, entities, structures,
        // post-processing, InhabitedTime or LastUpdate.
        class_2487 tag = new class_2487();
        tag.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        tag.method_10569("xPos", chunk.method_12004().field_9181);
        tag.method_10569("yPos", chunk.method_32891());
        tag.method_10569("zPos", chunk.method_12004().field_9180);
        tag.method_10582("Status", String.valueOf(chunk.method_12009()));
        if (chunk.method_12038()) tag.method_10556("isLightOn", true);
        class_2499 sections = new class_2499();
        class_2826[] array = chunk.method_12006();
        class_3227 light = level.method_14178().method_17293();
        for (int y = light.method_31929(); y < light.method_31929() + light.method_31928(); y++) {
            int i = y - chunk.method_32891();
            class_4076 at = class_4076.method_18681(chunk.method_12004(), y);
            class_2804 block = light.method_15562(class_1944.field_9282).method_15544(at);
            class_2804 sky = light.method_15562(class_1944.field_9284).method_15544(at);
            boolean inChunk = i >= 0 && i < array.length;
            if (!inChunk && block == null && sky == null) continue;
            class_2487 section = new class_2487();
            section.method_10567("Y", (byte) y);
            if (inChunk) {
                BLOCK_STATES.encodeStart(class_2509.field_11560, array[i].method_12265()).result()
                        .ifPresent(states -> section.method_10566("block_states", states));
            }
            if (block != null && !block.method_12146()) section.method_10570("BlockLight", block.method_12137());
            if (sky != null && !sky.method_12146()) section.method_10570("SkyLight", sky.method_12137());
            sections.add(section);
        }
        tag.method_10566("sections", sections);
        class_2499 blockEntities = new class_2499();
        synchronized (chunk) {
            // Only pending tags are written; Minecraft's also saves the chunk's live block
            // entities.
            blockEntities.addAll(chunk.pendingBlockEntities.values());
        }
        tag.method_10566("block_entities", blockEntities);
        class_2487 heightmaps = new class_2487();
        for (java.util.Map.Entry<class_2902.class_2903, class_2902> entry : chunk.method_12011()) {
            if (chunk.method_12009().method_12160().contains(entry.getKey())) {
                heightmaps.method_10566(entry.getKey().method_12605(), new class_2501(entry.getValue().method_12598()));
            }
        }
        tag.method_10566("Heightmaps", heightmaps);
        return tag;
    }
}
