// Stand-in for Minecraft's class_2852 (chunk serializer), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_2852 {
    private static final Codec<class_2841<class_2680>> BLOCK_STATES = class_2841.method_44343(class_2248.field_10651,
            class_2680.field_24734, class_2841.class_6563.field_34569, class_2246.field_10124.method_9564());

    private class_2852() {
    }

    /** Position, status, sections with their block states, and pending block entities. */
    public static class_2487 method_12410(class_3218 level, class_2839 chunk) {
        class_2487 tag = new class_2487();
        tag.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        tag.method_10569("xPos", chunk.method_12004().field_9181);
        tag.method_10569("yPos", chunk.method_32891());
        tag.method_10569("zPos", chunk.method_12004().field_9180);
        tag.method_10582("Status", String.valueOf(chunk.method_12009()));
        class_2499 sections = new class_2499();
        class_2826[] array = chunk.method_12006();
        for (int i = 0; i < array.length; i++) {
            class_2487 section = new class_2487();
            section.method_10567("Y", (byte) (chunk.method_32891() + i));
            class_2826 blocks = array[i];
            BLOCK_STATES.encodeStart(class_2509.field_11560, blocks.method_12265()).result()
                    .ifPresent(states -> section.method_10566("block_states", states));
            sections.add(section);
        }
        tag.method_10566("sections", sections);
        class_2499 blockEntities = new class_2499();
        blockEntities.addAll(chunk.method_12316().values());
        tag.method_10566("block_entities", blockEntities);
        tag.method_10566("Heightmaps", new class_2487());
        return tag;
    }
}
