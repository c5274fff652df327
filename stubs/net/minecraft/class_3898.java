// Stand-in for Minecraft's class_3898 (chunk map: the server's chunk holders and pending unloads), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.List;
import java.util.function.IntSupplier;

public class class_3898 extends class_3977 {
    private final Long2ObjectLinkedOpenHashMap<class_3193> updating = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<class_3193> visible = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<class_3193> field_18807 = new Long2ObjectLinkedOpenHashMap<>();

    public class_3898(class_4698 worker) {
        super(worker);
    }

    /** Holds a chunk at a level: a finished one at full level (33, as around the spawn), a proto chunk beside them higher. */
    public void hold(class_2791 chunk, int level) {
        class_3193 holder = new class_3193(chunk.method_12004(), level);
        holder.chunk = chunk;
        updating.put(chunk.method_12004().method_8324(), holder);
        visible.put(chunk.method_12004().method_8324(), holder);
    }

    /** The chunks held, finished and proto. */
    List<class_2791> held() {
        return visible.values().stream().<class_2791>map(class_9761::method_60471).toList();
    }

    protected class_3193 method_17255(long pos) {
        return updating.get(pos);
    }

    protected class_3193 method_17216(long pos) {
        return visible.get(pos);
    }

    /** The queue level of the holder at pos; positions without a holder sort last. */
    protected IntSupplier method_17604(long pos) {
        return () -> {
            class_3193 holder = method_17216(pos);
            // Minecraft caps this at the sorter's last priority level, both for a missing holder
            // and for a level above it; here a missing holder gives MAX_VALUE and a held one its
            // raw level.
            return holder == null ? Integer.MAX_VALUE : holder.method_17208();
        };
    }

    /** The players that see the chunk; the stand-in server tracks none yet. */
    public List<class_3222> method_17210(class_1923 pos, boolean boundaryOnly) {
        return List.of();
    }
}
