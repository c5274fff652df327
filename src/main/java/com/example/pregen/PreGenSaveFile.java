/*
 * Keeps a per-world record of which chunks a pre-generation run has finished, which chunks were
 * saved early, and a summary of the last run, and stores it in a tag file under the dimension's
 * data folder. Chunks are grouped into 32×32 regions, and each region maps to a bitset of 16
 * longs, one bit per chunk. load builds the record from disk. If the file is missing, or if it was
 * written for another seed, the record starts empty. Callers then mark and query chunks and call
 * save, which writes a temporary file and moves it over the real one. All mutable state is guarded
 * by the instance lock.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_5218;

final class PreGenSaveFile {
   static final String FILE_NAME = "ultrafastpregen.dat";
   static final String LEGACY_FILE_NAME = "fastpregen.dat";
   private static final int VERSION = 1;
   /**
    * 16 words × 64 bits = 1024 bits, exactly one per chunk of a 32×32 region.
    */
   private static final int REGION_WORDS = 16;
   private final Path file;
   private final long seed;
   /**
    * Region key to bitset of finished chunks; a missing key means no chunk of that region is
    * recorded as done.
    */
   private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
   /**
    * Same layout as regions, but it is never counted by doneChunks or consulted by isDone.
    */
   private final Long2ObjectMap<long[]> early = new Long2ObjectOpenHashMap<>();
   /**
    * True only when a file existed but its stored seed differed, in which case everything in it
    * was discarded.
    */
   private final boolean seedChanged;
   // Last-run record.
   private boolean hasLastRun;
   /**
    * Width of the last run's area in blocks, filled from size_blocks or from the older world_k.
    */
   private int lastSizeBlocks;

   /**
    * Resolves the dimension's own directory under the server's save root, then
    * data/ultrafastpregen.dat, normalized so equal paths compare equal.
    */
   static Path fileFor(class_3218 level) {
      Path root = level.method_8503().method_27050(class_5218.field_24188);
      return class_2874.method_12488(level.method_27983(), root).resolve("data").resolve(FILE_NAME).normalize();
   }

   static PreGenSaveFile load(class_3218 level) throws IOException {
      Path file = fileFor(level);
      // Adopt a progress file saved under the legacy name.
      Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
      // The legacy file is adopted only when the current file is absent, so if both exist the
      // current one wins and the legacy file stays in place.
      if (Files.notExists(file) && Files.exists(legacy)) {
         Files.move(legacy, file);
      }
      return load(file, level.method_8412());
   }

   /**
    * A seed mismatch yields an empty record flagged with seedChanged, dropping the chunk bits and
    * the last-run summary alike.
    */
   static PreGenSaveFile load(Path file, long seed) throws IOException {
      if (!Files.exists(file)) {
         return new PreGenSaveFile(file, seed, false);
      } else {
         class_2487 tag;
         try (InputStream in = Files.newInputStream(file)) {
            tag = class_2507.method_10629(in, class_2505.method_53898());
         }

         if (tag.method_10537("seed") != seed) {
            return new PreGenSaveFile(file, seed, true);
         } else {
            PreGenSaveFile record = new PreGenSaveFile(file, seed, false);

            // Fully finished regions are stored as bare keys and expanded here into all-ones
            // bitsets.
            for (long region : tag.method_10565("full")) {
               long[] bits = new long[REGION_WORDS];
               Arrays.fill(bits, -1L);
               record.regions.put(region, bits);
            }

            class_2499 partial = tag.method_10554("partial", 10);

            for (int i = 0; i < partial.size(); i++) {
               class_2487 entry = partial.method_10602(i);
               long[] bits = entry.method_10565("chunks");
               // Partial entries whose chunks array is not exactly 16 words long are skipped, so a
               // malformed entry cannot cause out-of-range indexing later.
               if (bits.length == REGION_WORDS) {
                  record.regions.put(entry.method_10537("region"), bits);
               }
            }

            class_2499 earlyRegions = tag.method_10554("early", 10);

            for (int i = 0; i < earlyRegions.size(); i++) {
               class_2487 entry = earlyRegions.method_10602(i);
               long[] bits = entry.method_10565("chunks");
               if (bits.length == REGION_WORDS) {
                  record.early.put(entry.method_10537("region"), bits);
               }
            }

            if (tag.method_10573("last_run", 10)) {
               class_2487 last = tag.method_10562("last_run");
               record.hasLastRun = true;
               // Prefer the stored block width; fall back to converting the older
               // "world_k" (thousands of blocks) into blocks.
               record.lastSizeBlocks = last.method_10573("size_blocks", 3) ? last.method_10550("size_blocks") : last.method_10550("world_k") * 1_000;
               record.lastCenterX = last.method_10550("center_x");
               record.lastCenterZ = last.method_10550("center_z");
               record.lastCompleted = last.method_10577("completed");
               // Any shape value other than "circle", including a missing one, reads back as
               // SQUARE.
               record.lastShape = "circle".equals(last.method_10558("shape")) ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
               record.lastStopped = last.method_10577("stopped");
               record.autoResumes = last.method_10550("auto_resumes");
            }

            return record;
         }
      }
   }

   /**
    * The non-short-circuit | makes both deletions run; the result is true if either file existed.
    */
   static boolean delete(class_3218 level) throws IOException {
      Path file = fileFor(level);
      boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
      return Files.deleteIfExists(file) | legacy;
   }

   private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
      this.file = file;
      this.seed = seed;
      this.seedChanged = seedChanged;
   }

   Path file() {
      return this.file;
   }

   boolean seedChanged() {
      return this.seedChanged;
   }

   /**
    * Region coordinates use an arithmetic shift, so chunk -1 falls in region -1. Example: chunk
    * (33, -1) is in region (1, -1) at bit 1<<5|31 = 63, which is word 0, bit 63. The shift 1L <<
    * bit uses only the low six bits of bit.
    */
   synchronized boolean isDone(int chunkX, int chunkZ) {
      long[] bits = this.regions.get(class_1923.method_8331(chunkX >> 5, chunkZ >> 5));
      int bit = bitIndex(chunkX, chunkZ);
      return bits != null && (bits[bit >>> 6] & 1L << bit) != 0L;
   }

   /**
    * Positions are packed chunk longs, unpacked with method_8325 and method_8332; the result holds
    * the subset already marked done.
    */
   synchronized LongSet doneAmong(long[] positions) {
      LongSet done = new LongOpenHashSet();

      for (long pos : positions) {
         if (this.isDone(class_1923.method_8325(pos), class_1923.method_8332(pos))) {
            done.add(pos);
         }
      }

      return done;
   }

   synchronized void markDone(Iterable<class_1923> positions) {
      for (class_1923 pos : positions) {
         // A region's bitset is created on first use; marking a chunk twice has no further effect.
         long[] bits = this.regions.computeIfAbsent(class_1923.method_8331(pos.field_9181 >> 5, pos.field_9180 >> 5), key -> new long[REGION_WORDS]);
         int bit = bitIndex(pos.field_9181, pos.field_9180);
         bits[bit >>> 6] |= 1L << bit;
      }
   }

   // Chunks saved early, tracked separately from the done set.
   synchronized void markEarly(Iterable<class_1923> positions) {
      for (class_1923 pos : positions) {
         long[] bits = this.early.computeIfAbsent(class_1923.method_8331(pos.field_9181 >> 5, pos.field_9180 >> 5), key -> new long[REGION_WORDS]);
         int bit = bitIndex(pos.field_9181, pos.field_9180);
         bits[bit >>> 6] |= 1L << bit;
      }
   }

   synchronized boolean savedEarly(int chunkX, int chunkZ) {
      long[] bits = this.early.get(class_1923.method_8331(chunkX >> 5, chunkZ >> 5));
      int bit = bitIndex(chunkX, chunkZ);
      return bits != null && (bits[bit >>> 6] & 1L << bit) != 0L;
   }

   /**
    * Clears every chunk the plan covers from both the done set and the early set.
    */
   synchronized void forget(ChunkBatchPlan plan) {
      forget(this.regions, plan);
      forget(this.early, plan);
   }

   /**
    * Tests all 1024 chunks of each stored region against the plan. Regions with no stored entry
    * are not visited. A region left with no bits set is removed through the iterator, which avoids
    * modifying the map during iteration.
    */
   private static void forget(Long2ObjectMap<long[]> map, ChunkBatchPlan plan) {
      Iterator<Long2ObjectMap.Entry<long[]>> entries = map.long2ObjectEntrySet().iterator();

      while (entries.hasNext()) {
         Long2ObjectMap.Entry<long[]> entry = entries.next();
         int regionX = class_1923.method_8325(entry.getLongKey());
         int regionZ = class_1923.method_8332(entry.getLongKey());
         long[] bits = entry.getValue();

         for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
               // Because the low five bits of regionX << 5 are zero, OR-ing x gives regionX*32+x,
               // also for negative regions: region -1 with x 3 gives -32|3 = -29.
               if (plan.containsChunk(regionX << 5 | x, regionZ << 5 | z)) {
                  int bit = bitIndex(x, z);
                  bits[bit >>> 6] &= ~(1L << bit);
               }
            }
         }

         if (Arrays.stream(bits).allMatch(word -> word == 0L)) {
            entries.remove();
         }
      }
   }

   /**
    * Counts set bits across the done map only; early-saved chunks are not included.
    */
   synchronized long doneChunks() {
      long count = 0L;

      for (long[] bits : this.regions.values()) {
         for (long word : bits) {
            count += Long.bitCount(word);
         }
      }

      return count;
   }

   // Records the area of the last run, including its shape.
   synchronized void setLastRun(int sizeBlocks, int centerX, int centerZ, ChunkBatchPlan.Shape shape, boolean completed) {
      this.hasLastRun = true;
      this.lastSizeBlocks = sizeBlocks;
      this.lastShape = shape;
      this.lastCenterX = centerX;
      this.lastCenterZ = centerZ;
      this.lastCompleted = completed;
   }

   synchronized boolean hasLastRun() {
      return this.hasLastRun;
   }

   synchronized int lastSizeBlocks() {
      return this.lastSizeBlocks;
   }

   synchronized ChunkBatchPlan.Shape lastShape() {
      return this.lastShape;
   }

   // Whether the last run was stopped.
   private boolean lastStopped;
   /**
    * Used until a last run is loaded or recorded.
    */
   private ChunkBatchPlan.Shape lastShape = ChunkBatchPlan.Shape.SQUARE;
   // Automatic resumes counted since the counter was last cleared.
   private int autoResumes;

   synchronized boolean lastStopped() {
      return this.lastStopped;
   }

   synchronized void setLastStopped(boolean stopped) {
      this.lastStopped = stopped;
   }

   synchronized int autoResumes() {
      return this.autoResumes;
   }

   synchronized void countAutoResume() {
      this.autoResumes++;
   }

   synchronized void clearAutoResumes() {
      this.autoResumes = 0;
   }

   synchronized int lastCenterX() {
      return this.lastCenterX;
   }

   synchronized int lastCenterZ() {
      return this.lastCenterZ;
   }

   synchronized boolean lastCompleted() {
      return this.lastCompleted;
   }

   private int lastCenterX;
   private int lastCenterZ;
   private boolean lastCompleted;

   /**
    * Regions whose 16 words are all -1 go into the compact "full" key list, and the rest go into
    * "partial". A region filled by markDone between saves therefore moves from partial to full.
    */
   synchronized void save() throws IOException {
      class_2487 tag = new class_2487();
      tag.method_10569("version", VERSION);
      tag.method_10544("seed", this.seed);
      LongOpenHashSet full = new LongOpenHashSet();
      class_2499 partial = new class_2499();

      for (Long2ObjectMap.Entry<long[]> entry : this.regions.long2ObjectEntrySet()) {
         long[] bits = entry.getValue();
         if (Arrays.stream(bits).allMatch(word -> word == -1L)) {
            full.add(entry.getLongKey());
         } else {
            class_2487 region = new class_2487();
            region.method_10544("region", entry.getLongKey());
            // Cloned so the written tag does not share the live array that markDone keeps
            // mutating.
            region.method_10566("chunks", new class_2501(bits.clone()));
            partial.add(region);
         }
      }

      tag.method_10566("full", new class_2501(full.toLongArray()));
      tag.method_10566("partial", partial);
      // Early-saved chunks are stored separately from the done set.
      class_2499 earlyRegions = new class_2499();

      // Early regions are always written in the partial form, even when every bit is set.
      for (Long2ObjectMap.Entry<long[]> entry : this.early.long2ObjectEntrySet()) {
         class_2487 region = new class_2487();
         region.method_10544("region", entry.getLongKey());
         region.method_10566("chunks", new class_2501(entry.getValue().clone()));
         earlyRegions.add(region);
      }

      tag.method_10566("early", earlyRegions);
      // Record the last run.
      if (this.hasLastRun) {
         class_2487 last = new class_2487();
         last.method_10569("size_blocks", this.lastSizeBlocks);
         // Also write the legacy world_k (thousands of blocks, rounded up).
         last.method_10569("world_k", (this.lastSizeBlocks + 999) / 1_000);
         last.method_10569("center_x", this.lastCenterX);
         last.method_10569("center_z", this.lastCenterZ);
         last.method_10556("completed", this.lastCompleted);
         // Remember the shape this area was made with.
         last.method_10582("shape", this.lastShape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square");
         last.method_10556("stopped", this.lastStopped);
         last.method_10569("auto_resumes", this.autoResumes);
         tag.method_10566("last_run", last);
      }

      // Writing to a temporary file first means a failure mid-write leaves the previous file
      // intact.
      Files.createDirectories(this.file.getParent());
      Path temp = this.file.resolveSibling("ultrafastpregen.dat.tmp");

      try (OutputStream out = Files.newOutputStream(temp)) {
         class_2507.method_10634(tag, out);
      }

      try {
         // Atomic replacement is tried first. Where the file system refuses it, a plain replacing
         // move is used instead.
         Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException unsupported) {
         Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /**
    * Index = (x mod 32)*32 + (z mod 32), in the range 0..1023; for example (-1, 2) gives 31<<5|2 =
    * 994.
    */
   private static int bitIndex(int chunkX, int chunkZ) {
      return (chunkX & 31) << 5 | chunkZ & 31;
   }
}
