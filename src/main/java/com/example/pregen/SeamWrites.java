package com.example.pregen;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.class_155;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2804;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2841;
import net.minecraft.class_2902;

final class SeamWrites {
    /**
     * A block change at a world position: the state it replaces, the state it sets, and an optional block entity.
     */
    record Write(int x, int y, int z, class_2680 before, class_2680 after,
                 class_2487 blockEntity) {
    }

    static final Codec<class_2841<class_2680>> BLOCK_STATE_CODEC =
        class_2841.method_44343(class_2248.field_10651, class_2680.field_24734,
            class_2841.class_6563.field_34569, class_2246.field_10124.method_9564());

    /**
     * Feature switches. importStoredChunks and readBackAlways take their defaults from system properties.
     */
    static volatile boolean enabled = true;
    static volatile boolean importStoredChunks =
        Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));
    static volatile boolean readBackAlways = Boolean.getBoolean("fastpregen.readBackAlways");
    static volatile boolean joinStoredChunks = true;

    /**
     * Writes waiting for their target chunk, keyed by chunk position. Guarded by this object's lock.
     */
    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();
    /**
     * Per region 32 by 32 chunk bitmaps, allocated only for regions that are touched. handled: chunks the run has
     * dealt with.
     */
    private final Map<Long, long[]> handled = new HashMap<>();
    /**
     * written: chunks whose writes go back to the saved chunk; generated: chunks this run's generation produced, until
     * the server keeps them.
     */
    private final Map<Long, long[]> written = new HashMap<>();
    private final Map<Long, long[]> generated = new HashMap<>();

    /**
     * Tracked block states and heightmaps of a chunk, together with the writes merged into it.
     */
    record Final(class_2841<class_2680>[] states, Map<class_2902.class_2903, long[]> heightmaps,
                 List<Write> merged) {
    }

    private final Map<Long, Final> finals = new HashMap<>();

    /**
     * Stored chunks that have already been read.
     */
    private final LongOpenHashSet storedRead = new LongOpenHashSet();
    private int minSection;
    private long carried;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;
    private long ringChunksSaved;
    private long continuedChunks;
    private long relitChunks;

    /**
     * Clears all per-run chunk state. Counters and switches stay.
     */
    synchronized void forgetRun() {
        // Counters are not reset, so they add up across runs.
        this.pending.clear();
        this.handled.clear();
        this.written.clear();
        this.generated.clear();
        this.finals.clear();
        this.storedRead.clear();
    }

    /**
     * Marks the chunk handled; when it was written, also marks it written and generated.
     */
    synchronized void markHandled(long chunk, boolean writtenByGeneration) {
        set(this.handled, chunk);
        if (writtenByGeneration) {
            set(this.written, chunk);
            set(this.generated, chunk);
        }
    }

    /**
     * The server kept these chunks, so they no longer count as generated.
     */
    synchronized void keptByServer(Iterable<Long> chunks) {
        // Only the generated mark is cleared. The chunk stays written, so later writes still merge
        // back into it.
        for (long chunk : chunks) {
            clear(this.generated, chunk);
        }
    }

    synchronized boolean isGenerated(long chunk) {
        return isSet(this.generated, chunk);
    }

    /**
     * Keeps only the writes aimed at chunks marked generated.
     */
    synchronized Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> writes) {
        // Returns a new map and leaves the argument unchanged. Lists are shared, not copied.
        Map<Long, List<Write>> ours = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : writes.entrySet()) {
            if (isSet(this.generated, entry.getKey())) {
                ours.put(entry.getKey(), entry.getValue());
            }
        }
        return ours;
    }

    synchronized void markExisting(long chunk) {
        set(this.written, chunk);
        this.joinedExisting++;
    }

    synchronized boolean isHandled(long chunk) {
        return isSet(this.handled, chunk);
    }

    synchronized boolean isMergeable(long chunk) {
        return isSet(this.written, chunk);
    }

    synchronized boolean storedWasRead(long chunk) {
        return this.storedRead.contains(chunk);
    }

    synchronized void markStoredRead(long chunk) {
        this.storedRead.add(chunk);
    }

    synchronized void countBorderSaved(int chunks) {
        this.borderChunksSaved += chunks;
    }

    synchronized void countRingSaved(int chunks) {
        this.ringChunksSaved += chunks;
    }

    synchronized long ringChunksSaved() {
        return this.ringChunksSaved;
    }

    synchronized void countContinued() {
        this.continuedChunks++;
    }

    synchronized void countRelit(int chunks) {
        this.relitChunks += chunks;
    }

    synchronized long relit() {
        return this.relitChunks;
    }

    synchronized long continued() {
        return this.continuedChunks;
    }

    /**
     * Queues a stored chunk's writes ahead of anything already pending for it.
     */
    synchronized void importStored(long chunk, List<Write> writes) {
        if (writes.isEmpty()) {
            return;
        }
        // Inserted at index 0, so the stored writes run before writes routed earlier. Later writes
        // can then build on the stored blocks.
        this.pending.computeIfAbsent(chunk, c -> new ArrayList<>()).addAll(0, writes);
        this.importedWrites += writes.size();
    }

    synchronized List<Write> peek(long chunk) {
        List<Write> writes = this.pending.get(chunk);
        // Returns a snapshot, so the caller can read it while routing continues to change the
        // pending list.
        return writes == null ? List.of() : List.copyOf(writes);
    }

    synchronized boolean hasPending(long chunk) {
        List<Write> writes = this.pending.get(chunk);
        return writes != null && !writes.isEmpty();
    }

    /**
     * Splits a batch's writes: those aimed at written chunks are returned to be merged into the saved chunk (and
     * applied to its tracked final state); the rest are queued as pending, unless their target is already handled (in
     * the area) or not held by the server (outside it).
     */
    synchronized Map<Long, List<Write>> route(Map<Long, List<Write>> writes, ChunkBatchPlan plan,
                                              LongPredicate heldByServer) {
        Map<Long, List<Write>> backToSaved = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : writes.entrySet()) {
            long chunk = entry.getKey();
            // Written chunks take priority. Their writes go back to the saved chunk, are counted
            // as merged back and are applied to the tracked final state, even when the chunk was
            // already handled.
            if (isSet(this.written, chunk)) {
                backToSaved.put(chunk, entry.getValue());
                this.mergedBack += entry.getValue().size();
                updateFinal(chunk, entry.getValue());
                continue;
            }
            // The rule depends on where the chunk lies. Inside the plan's area, writes are queued
            // only while the chunk is still unhandled. Outside it, they are queued only while the
            // server does not hold the chunk. Any other writes are dropped and not returned.
            if (plan.generates(class_1923.method_8325(chunk), class_1923.method_8332(chunk))
                ? !isSet(this.handled, chunk)
                : !heldByServer.test(chunk)) {
                this.pending.computeIfAbsent(chunk, c -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        return backToSaved;
    }

    /**
     * Keeps a writable copy of a saved chunk's block states and heightmaps, so later merged writes can be tracked.
     */
    synchronized void keepFinal(long chunk, class_2791 saved) {
        class_2826[] sections = saved.method_12006();
        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] copy = new class_2841[sections.length];
        for (int y = 0; y < sections.length; y++) {
            // Copied so later writes to the tracked state never touch the live chunk's sections.
            copy[y] = writableCopy(sections[y].method_12265());
        }
        Map<class_2902.class_2903, long[]> heightmaps = new EnumMap<>(class_2902.class_2903.class);
        for (Map.Entry<class_2902.class_2903, class_2902> entry : saved.method_12011()) {
            // Cloned so the tracked heightmap data does not share the array with the saved chunk.
            heightmaps.put(entry.getKey(), entry.getValue().method_12598().clone());
        }
        this.finals.put(chunk, new Final(copy, heightmaps, new ArrayList<>()));
        // minSection is one value shared by every tracked chunk, and the latest keepFinal sets it.
        // updateFinal uses it to find the section index for every chunk.
        this.minSection = saved.method_32891();
    }

    /**
     * Keeps final state that was read back from a stored chunk.
     */
    synchronized void keepFinal(long chunk, Final stored, int minSectionY) {
        this.finals.put(chunk, stored);
        this.minSection = minSectionY;
    }

    /**
     * Whether the stored DataVersion equals the running game's data version exactly.
     */
    private static boolean currentVersion(class_2487 stored) {
        // The version must match exactly. Data from both older and newer versions is rejected, so
        // its status reads as null.
        return stored.method_10573("DataVersion", 99)
            && stored.method_10550("DataVersion") == class_155.method_16673().method_37912().method_38494();
    }

    /**
     * The stored chunk's saved status, or null when the version differs or the status is missing.
     */
    static class_2806 storedStatus(class_2487 stored) {
        if (!currentVersion(stored) || !stored.method_10573("Status", 8)) {
            return null;
        }
        return class_2806.method_12168(stored.method_10558("Status"));
    }

    /**
     * A stored chunk at or beyond the given status, as Final data: block states for every section (sections absent in
     * the file become air) plus the stored heightmaps. Block entities are not read. Null when the status is unknown or
     * too early, or a section's block states fail to parse.
     */
    static Final finalFromStored(class_2487 stored, int minSection, int sectionCount) {
        return finalFromStored(stored, minSection, sectionCount, class_2806.field_12803);
    }

    static Final finalFromStored(class_2487 stored, int minSection, int sectionCount, class_2806 minStatus) {
        class_2806 status = storedStatus(stored);
        if (status == null || !status.method_12165(minStatus)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] states = new class_2841[sectionCount];
        class_2499 sections = stored.method_10554("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            int index = section.method_10571("Y") - minSection;
            // Sections outside the expected range, or sections without block states, are left null
            // here and become air below.
            if (index < 0 || index >= sectionCount || !section.method_10573("block_states", 10)) {
                continue;
            }
            class_2841<class_2680> decoded = BLOCK_STATE_CODEC.parse(class_2509.field_11560,
                section.method_10562("block_states")).result().orElse(null);
            if (decoded == null) {
                // A single unreadable section fails the whole chunk, because a partial Final would
                // look like air where blocks may exist. diffStored skips such a section instead.
                return null;
            }
            states[index] = writableCopy(decoded);
        }
        for (int y = 0; y < sectionCount; y++) {
            // Sections absent from the file become an all-air container, so every index from 0 to
            // sectionCount - 1 is non-null.
            if (states[y] == null) {
                states[y] = new class_2841<>(class_2248.field_10651, class_2246.field_10124.method_9564(),
                    class_2841.class_6563.field_34569);
            }
        }
        Map<class_2902.class_2903, long[]> heightmaps = new EnumMap<>(class_2902.class_2903.class);
        class_2487 storedHeightmaps = stored.method_10562("Heightmaps");
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            if (storedHeightmaps.method_10573(type.method_12605(), 12)) {
                heightmaps.put(type, storedHeightmaps.method_10565(type.method_12605()));
            }
        }
        return new Final(states, heightmaps, new ArrayList<>());
    }

    /**
     * The blocks where a stored chunk differs from the regenerated one, with the stored block entity for each changed
     * block that has one. Only chunks stored with the matching status are compared; others give no writes.
     */
    static List<Write> diffStored(class_2487 stored, class_2839 generated) {
        // Only the exact status is compared. Any other status, or a version mismatch that makes
        // storedStatus null, gives no writes.
        if (storedStatus(stored) != class_2806.field_12801) {
            return List.of();
        }
        int baseX = generated.method_12004().method_8326();
        int baseZ = generated.method_12004().method_8328();
        Map<Long, class_2487> blockEntities = new HashMap<>();
        class_2499 storedBlockEntities = stored.method_10554("block_entities", 10);
        for (int i = 0; i < storedBlockEntities.size(); i++) {
            class_2487 entity = storedBlockEntities.method_10602(i);
            blockEntities.put(class_2338.method_10064(
                entity.method_10550("x"), entity.method_10550("y"), entity.method_10550("z")), entity);
        }
        List<Write> writes = new ArrayList<>();
        class_2826[] sections = generated.method_12006();
        class_2499 storedSections = stored.method_10554("sections", 10);
        for (int i = 0; i < storedSections.size(); i++) {
            class_2487 section = storedSections.method_10602(i);
            int sectionY = section.method_10571("Y");
            // Sections outside the generated chunk's range are skipped, as are sections without
            // block states or whose parse fails.
            int index = generated.method_31603(sectionY);
            if (index < 0 || index >= sections.length || !section.method_10573("block_states", 10)) {
                continue;
            }
            class_2841<class_2680> afterStates = BLOCK_STATE_CODEC.parse(class_2509.field_11560,
                section.method_10562("block_states")).result().orElse(null);
            if (afterStates == null) {
                continue;
            }
            class_2841<class_2680> beforeStates = sections[index].method_12265();
            for (int dy = 0; dy < 16; dy++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        class_2680 after = afterStates.method_12321(dx, dy, dz);
                        class_2680 before = beforeStates.method_12321(dx, dy, dz);
                        if (after == before) {
                            continue;
                        }
                        int x = baseX + dx;
                        // Section Y times 16 plus the local y. For example, section -4 with dy 0
                        // gives y = -64.
                        int y = (sectionY << 4) + dy;
                        int z = baseZ + dz;
                        // The stored block entity is attached only when the new state has one. A
                        // missing entry in the file gives null.
                        class_2487 entity = after.method_31709()
                            ? blockEntities.get(class_2338.method_10064(x, y, z))
                            : null;
                        writes.add(new Write(x, y, z, before, after, entity));
                    }
                }
            }
        }
        return writes;
    }

    /**
     * Copies the block states into a fresh, writable container filled with air.
     */
    static class_2841<class_2680> writableCopy(class_2841<class_2680> source) {
        class_2680 fill = class_2246.field_10124.method_9564();
        class_2841<class_2680> copy = new class_2841<>(class_2248.field_10651, fill,
            class_2841.class_6563.field_34569);
        // All-air source: the fresh container already matches it, so the per-block copy is
        // skipped.
        if (!source.method_19526(state -> state != fill)) {
            return copy;
        }
        for (int dy = 0; dy < 16; dy++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int dx = 0; dx < 16; dx++) {
                    class_2680 state = source.method_12321(dx, dy, dz);
                    // Air cells are skipped because the copy starts filled with air.
                    if (state != fill) {
                        copy.method_16678(dx, dy, dz, state);
                    }
                }
            }
        }
        return copy;
    }

    synchronized Final finalOf(long chunk) {
        return this.finals.get(chunk);
    }

    synchronized boolean hasUnhandledNeighbor(long chunk, ChunkBatchPlan plan) {
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Only the eight neighbours count, and only those the plan generates. A neighbour
                // outside the area never counts as unhandled.
                if ((dx != 0 || dz != 0) && plan.generates(x + dx, z + dz)
                    && !isSet(this.handled, class_1923.method_8331(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized void pruneFinals(ChunkBatchPlan plan) {
        // Drop tracked finals once the chunk and its 3 by 3 neighbours are settled, and pending writes for chunks
        // outside the area once no neighbour in the area is still unhandled.
        this.finals.keySet().removeIf(chunk -> settled(chunk, plan));
        // Pending writes for chunks inside the area are always kept here. Only pending writes for
        // outside chunks whose neighbours in the area are all handled are dropped.
        this.pending.keySet().removeIf(chunk -> !plan.generates(class_1923.method_8325(chunk),
            class_1923.method_8332(chunk)) && !hasUnhandledNeighbor(chunk, plan));
    }

    private boolean settled(long chunk, ChunkBatchPlan plan) {
        boolean inArea = plan.generates(class_1923.method_8325(chunk), class_1923.method_8332(chunk));
        // A chunk outside the area needs only its neighbours settled. A chunk inside the area must
        // also be handled itself.
        return (!inArea || isSet(this.handled, chunk)) && !hasUnhandledNeighbor(chunk, plan);
    }

    synchronized int keptFinals() {
        return this.finals.size();
    }

    synchronized void putBack(long chunk, List<Write> writes) {
        if (writes.isEmpty()) {
            return;
        }
        // Put back at the front, keeping their order ahead of writes that arrived since.
        // Subtracting undoes the count added by take, so a take followed by putBack nets zero in
        // carriedForward.
        this.pending.computeIfAbsent(chunk, c -> new ArrayList<>()).addAll(0, writes);
        this.carried -= writes.size();
    }

    /**
     * Detach and return a chunk's pending writes, or an empty list.
     */
    synchronized List<Write> take(long chunk) {
        // Removed from pending. Each write taken counts toward carriedForward until putBack
        // returns it.
        List<Write> writes = this.pending.remove(chunk);
        if (writes == null) {
            return List.of();
        }
        this.carried += writes.size();
        return writes;
    }

    synchronized long carriedForward() {
        return this.carried;
    }

    synchronized long mergedBack() {
        return this.mergedBack;
    }

    synchronized int pendingChunks() {
        return this.pending.size();
    }

    synchronized long joinedExisting() {
        return this.joinedExisting;
    }

    synchronized long importedWrites() {
        return this.importedWrites;
    }

    synchronized long borderChunksSaved() {
        return this.borderChunksSaved;
    }

    /**
     * Applies the writes to a chunk that is still generating: sets each block, marks blocks with fluid for a post
     * process, and adds the block entities.
     */
    static void applyToGenerating(class_2839 chunk, List<Write> writes) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (Write write : writes) {
            pos.method_10103(write.x(), write.y(), write.z());
            chunk.method_12010(pos, write.after(), false);
            // Blocks carrying fluid are marked for post-processing.
            if (!write.after().method_26227().method_15769()) {
                chunk.method_12039(pos.method_10062());
            }
            if (write.blockEntity() != null) {
                // A copy is added, so each chunk gets its own block entity data.
                chunk.method_12042(write.blockEntity().method_10553());
            }
        }
    }

    /**
     * Patches a stored chunk's serialized sections in place. Writes whose stored block no longer matches their before
     * state are skipped. Returns whether anything changed.
     */
    static boolean applyToSaved(class_2487 stored, List<Write> writes) {
        class_2499 sections = stored.method_10554("sections", 10);
        Map<Integer, class_2487> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            byY.put((int) section.method_10571("Y"), section);
        }
        Map<Integer, class_2841<class_2680>> states = new HashMap<>();
        class_2499 blockEntities = stored.method_10554("block_entities", 10);
        boolean modified = false;
        for (Write write : writes) {
            int y = write.y() >> 4;
            class_2487 section = byY.get(y);
            // Writes into sections missing from the file are skipped. Unlike putLayer, no section
            // is created here.
            if (section == null || !section.method_10573("block_states", 10)) {
                continue;
            }
            // Each section is decoded once and shared by all its writes. A failed parse maps to
            // null, which computeIfAbsent does not store, so the parse is tried again for the next
            // write in that section.
            class_2841<class_2680> decoded = states.computeIfAbsent(y, key -> BLOCK_STATE_CODEC.parse(
                class_2509.field_11560, section.method_10562("block_states")).result().orElse(null));
            if (decoded == null) {
                continue;
            }
            int dx = write.x() & 15;
            int dy = write.y() & 15;
            int dz = write.z() & 15;
            // Block states are compared by reference, as elsewhere in this class. A write applies
            // only if the block is still its before state. Writes are applied in list order, so a
            // later write can chain on an earlier one.
            if (decoded.method_12321(dx, dy, dz) != write.before()) {
                continue;
            }
            decoded.method_16678(dx, dy, dz, write.after());
            // Any block entity at the position is removed even when the write brings none, so a
            // replaced block does not keep its old entity.
            removeBlockEntity(blockEntities, write.x(), write.y(), write.z());
            if (write.blockEntity() != null) {
                blockEntities.add(write.blockEntity().method_10553());
            }
            modified = true;
        }
        if (!modified) {
            return false;
        }
        for (Map.Entry<Integer, class_2841<class_2680>> entry : states.entrySet()) {
            // Sections whose parse failed are skipped. An encode failure leaves that section's
            // stored states unchanged.
            if (entry.getValue() == null) {
                continue;
            }
            BLOCK_STATE_CODEC.encodeStart(class_2509.field_11560, entry.getValue()).result().ifPresent(encoded ->
                byY.get(entry.getKey()).method_10566("block_states", encoded));
        }
        stored.method_10566("block_entities", blockEntities);
        // The changed blocks make the selected heightmaps stale, so they are dropped.
        class_2487 heightmaps = stored.method_10562("Heightmaps");
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            if (type.method_20454()) {
                heightmaps.method_10551(type.method_12605());
            }
        }
        stored.method_10566("Heightmaps", heightmaps);
        // The changed blocks also make the stored light stale.
        stored.method_10556("isLightOn", false);
        return true;
    }

    /**
     * Writes computed block and sky light into stored section NBT, one layer per section starting at bottomSection.
     * Unless brighterOnly, all stored light is removed first; with brighterOnly, stored layers of equal length are
     * merged by taking the brighter value. Returns whether anything changed.
     */
    static boolean putLight(class_2487 stored, class_2804[] block, class_2804[] sky, int bottomSection,
                            boolean brighterOnly, boolean keepChunk) {
        class_2499 sections = stored.method_10554("sections", 10);
        Map<Integer, class_2487> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            byY.put((int) section.method_10571("Y"), section);
        }
        boolean modified = false;
        // Without brighterOnly, every stored light layer is cleared first. Sections beyond the
        // computed layers then end up with no light.
        if (!brighterOnly) {
            for (class_2487 section : byY.values()) {
                if (section.method_10545("BlockLight")) {
                    section.method_10551("BlockLight");
                    modified = true;
                }
                if (section.method_10545("SkyLight")) {
                    section.method_10551("SkyLight");
                    modified = true;
                }
            }
        }
        // Block light sets the layer count when given, otherwise sky light does. When both are
        // given, they are indexed together and are expected to be the same length.
        int count = block != null ? block.length : sky != null ? sky.length : 0;
        boolean sectionCreated = false;
        for (int i = 0; i < count; i++) {
            int sectionCount = sections.size();
            modified |= putLayer(sections, byY, bottomSection + i, "BlockLight",
                block != null ? block[i] : null, brighterOnly, false);
            modified |= putLayer(sections, byY, bottomSection + i, "SkyLight",
                sky != null ? sky[i] : null, brighterOnly, keepChunk);
            // The list is stored back only when a section was added. Existing sections are edited
            // in place.
            sectionCreated |= sections.size() != sectionCount;
        }
        if (sectionCreated) {
            stored.method_10566("sections", sections);
        }
        return modified;
    }

    /**
     * Writes one light layer of one section. With brighterOnly, a stored layer of the same length is merged by the
     * brighter value, and otherwise keepChunk leaves the section untouched. Missing sections are created.
     */
    private static boolean putLayer(class_2499 sections, Map<Integer, class_2487> byY, int y, String key,
                                    class_2804 computed, boolean brighterOnly, boolean keepChunk) {
        if (computed == null || computed.method_12146()) {
            return false;
        }
        byte[] incoming = computed.method_12137();
        class_2487 section = byY.get(y);
        byte[] stored = section == null ? null
            : section.method_10573(key, 7) ? section.method_10547(key) : null;
        // A merge happens only when the lengths match. A stored layer of another length is treated
        // like no stored layer.
        if (brighterOnly && stored != null && stored.length == incoming.length) {
            byte[] merged = GridLight.brighter(stored, incoming);
            if (Arrays.equals(merged, stored)) {
                return false;
            }
            section.method_10570(key, merged);
            return true;
        }
        // keepChunk has an effect only together with brighterOnly. putLight always passes false
        // for block light, so only sky light can be left untouched.
        if (brighterOnly && keepChunk) {
            return false;
        }
        if (section == null) {
            section = new class_2487();
            // Y is stored as a byte, which holds section indices from -128 to 127.
            section.method_10567("Y", (byte) y);
            sections.add(section);
            byY.put(y, section);
        }
        // Cloned so the section's tag does not share the array with the computed layer.
        section.method_10570(key, incoming.clone());
        return true;
    }

    private void updateFinal(long chunk, List<Write> writes) {
        Final tracked = this.finals.get(chunk);
        if (tracked == null) {
            return;
        }
        class_2841<class_2680>[] states = tracked.states();
        for (Write write : writes) {
            // y >> 4 floors, so y = -1 gives section -1 and, with & 15, local y 15.
            int index = (write.y() >> 4) - this.minSection;
            if (index < 0 || index >= states.length) {
                continue;
            }
            int dx = write.x() & 15;
            int dy = write.y() & 15;
            int dz = write.z() & 15;
            // Same before-state guard as applyToSaved, so the tracked state stays in step with
            // what the saved chunk accepted. Only writes that applied are recorded in merged.
            if (states[index].method_12321(dx, dy, dz) != write.before()) {
                continue;
            }
            states[index].method_16678(dx, dy, dz, write.after());
            tracked.merged().add(write);
        }
    }

    private static void removeBlockEntity(class_2499 blockEntities, int x, int y, int z) {
        // Iterates backwards so removing an entry does not shift the entries still to be checked.
        // All duplicates at the position are removed.
        for (int i = blockEntities.size() - 1; i >= 0; i--) {
            class_2487 entity = blockEntities.method_10602(i);
            if (entity.method_10550("x") == x && entity.method_10550("y") == y && entity.method_10550("z") == z) {
                blockEntities.method_10536(i);
            }
        }
    }

    private static void set(Map<Long, long[]> bitsByRegion, long chunk) {
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        // Bit index of the chunk within its 32 by 32 region, 0 to 1023, spread over 16 longs of 64
        // bits. For example, chunk x=33, z=-1 gives (1 * 32) + 31 = 63, which is bit 63 of long 0
        // in region (1, -1). The shift by 5 floors negative coordinates, so -1 falls in region -1.
        // 1L << index uses only the low 6 bits of index, which is the bit within the long.
        int index = (x & 31) * 32 + (z & 31);
        bitsByRegion.computeIfAbsent(class_1923.method_8331(x >> 5, z >> 5), region -> new long[16])
            [index >>> 6] |= 1L << index;
    }

    private static void clear(Map<Long, long[]> bitsByRegion, long chunk) {
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        long[] bits = bitsByRegion.get(class_1923.method_8331(x >> 5, z >> 5));
        int index = (x & 31) * 32 + (z & 31);
        if (bits != null) bits[index >>> 6] &= ~(1L << index);
    }

    private static boolean isSet(Map<Long, long[]> bitsByRegion, long chunk) {
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        long[] bits = bitsByRegion.get(class_1923.method_8331(x >> 5, z >> 5));
        int index = (x & 31) * 32 + (z & 31);
        return bits != null && (bits[index >>> 6] & (1L << index)) != 0L;
    }
}
