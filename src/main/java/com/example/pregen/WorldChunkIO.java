package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2821;
import net.minecraft.class_2861;
import net.minecraft.class_2867;
import net.minecraft.class_3218;
import net.minecraft.class_4486;
import net.minecraft.class_4698;
import net.minecraft.class_6841;
import net.minecraft.class_6843;

/**
 * Reads and writes chunk payloads through the target world's own region files.
 */
final class WorldChunkIO {
	/** Chunks carried by one storage-thread write task by default. */
	static final int WRITE_BATCH = 64;
	// Upper bound on region handles kept in the storage's cache before the oldest one is closed.
	private static final int MAX_OPEN_REGIONS = 256;

	/**
	 * One connection to chunk storage, common to stock IOWorker and C2ME's storage.
	 * The implementation is picked once, against the shape of the worker.
	 */
	interface StorageThread {
		/** Runs a task on the storage thread and relays its result. */
		<T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task);

		/** The region file storage behind this connection. */
		RegionFileStorageAccessor storage();

		/**
		 * A chunk save queued on the worker but not yet flushed, if the connection keeps one.
		 * Null means the region file is authoritative.
		 */
		QueuedSave queued(class_1923 pos);

		/** A worker that exposes its storage is stock; any other goes through C2ME. */
		static StorageThread of(class_4698 worker) {
			var vanilla = (IOWorkerAccessor) worker;
			// A worker whose storage reads as null is handed to the C2ME connection instead.
			return vanilla.pregen$getStorage() != null ? new VanillaStorage(vanilla) : C2meStorage.of(worker);
		}
	}

	/**
	 * A save queued on the worker but not yet written to the region file: a later load sees this data
	 * before the file's.
	 */
	interface QueuedSave {
		boolean isFullyGenerated();

		void replaceWith(class_2487 data);
	}

	private record VanillaStorage(IOWorkerAccessor worker) implements StorageThread {
		public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
			var result = new CompletableFuture<T>();
			worker.pregen$submitTask(() -> {
				try {
					// The worker task always reports success to the worker. The task's value or
					// failure reaches the caller only through result, so a failing task never
					// fails the worker's own future.
					task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
				} catch (Throwable failure) {
					// Catches every Throwable, so a task that throws still completes result
					// instead of leaving the caller waiting forever.
					result.completeExceptionally(failure);
				}
				return Either.left(Boolean.TRUE);
			});
			return result;
		}

		public RegionFileStorageAccessor storage() {
			return (RegionFileStorageAccessor) worker.pregen$getStorage();
		}

		public QueuedSave queued(class_1923 pos) {
			var store = (PendingStoreAccessor) worker.pregen$getPendingWrites().get(pos);
			if (store == null) return null;
			return new QueuedSave() {
				public boolean isFullyGenerated() {
					return WorldChunkIO.isFullyGenerated(store.pregen$getData());
				}

				public void replaceWith(class_2487 data) {
					store.pregen$setData(data);
				}
			};
		}
	}

	private final class_4698 worker;
	private final StorageThread thread;
	private final int writeBatch;
	/**
	 * Handles this instance opened, one per region. They are also registered in the storage's cache,
	 * and are closed only while they are still the cached entry.
	 */
	private final Map<Long, class_2861> fastHandles = new HashMap<>();

	WorldChunkIO(class_4698 worker) {
		this(worker, WRITE_BATCH);
	}

	WorldChunkIO(class_4698 worker, int writeBatch) {
		this(worker, StorageThread.of(worker), writeBatch);
	}

	WorldChunkIO(class_4698 worker, StorageThread thread, int writeBatch) {
		this.worker = worker;
		this.thread = thread;
		this.writeBatch = writeBatch;
	}

	static WorldChunkIO forLevel(class_3218 level) {
		return new WorldChunkIO(((ChunkStorageAccessor) level.method_14178().field_17254).pregen$getWorker());
	}

	/** The chunks in {@code positions} that the server keeps in a holder or is about to unload. */
	static CompletableFuture<LongSet> findHeldByServer(class_3218 level, LongCollection positions) {
		return level.method_8503().method_5385(() -> {
			var chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
			var held = new LongOpenHashSet();
			for (var iterator = positions.iterator(); iterator.hasNext(); ) {
				long pos = iterator.nextLong();
				if (chunkMap.pregen$getUpdatingChunk(pos) != null
						|| chunkMap.pregen$getVisibleChunk(pos) != null
						|| chunkMap.pregen$getPendingUnloads().containsKey(pos)) {
					held.add(pos);
				}
			}
			return held;
		});
	}

	/**
	 * What a region file already keeps, per chunk: {@code present} bits say a payload exists there,
	 * {@code full} bits (a subset) say that payload counts as complete. An absent region has no
	 * entry. "Complete" is judged against a caller-chosen target ({@link #findStoredInRegions}); a
	 * part-generated payload that already reached that target counts as complete.
	 */
	record StoredChunks(
			Map<Long, long[]> full,
			Map<Long, long[]> present,
			/** Per chunk, whether the stored payload has placed its features (status >= {@code features}). */
			Map<Long, long[]> featured
	) {
		/**
		 * With empty maps, isStored is false for every chunk.
		 */
		static final StoredChunks NONE = new StoredChunks(Map.of(), Map.of(), Map.of());
	}

	/** A chunk payload stream, however it is fetched; null means the region holds nothing at that chunk. */
	private interface ChunkStream {
		DataInputStream open() throws IOException;
	}

	/** {@link #findStoredInRegions(LongCollection, class_2806)} without a target: full means a finished chunk. */
	CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys) {
		return findStoredInRegions(regionKeys, null);
	}

	/**
	 * Scans each region on the storage thread, one task per region. {@code completeFrom} is the lowest
	 * status the caller is trying to produce: with it, a chunk already at or past that status counts
	 * toward {@code full}; without it, full means a finished chunk. A chunk with no readable status
	 * counts as finished.
	 */
	CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys, class_2806 completeFrom) {
		var full = new HashMap<Long, long[]>();
		var present = new HashMap<Long, long[]>();
		var featured = new HashMap<Long, long[]>();
		// Regions are scanned one task after another. The maps are filled only by those tasks and
		// are read after the whole chain completes.
		var chain = CompletableFuture.<Void>completedFuture(null);
		for (var regionKey : regionKeys) {
			chain = chain.thenCompose(ignored -> thread.submit(() -> {
				try {
					var bits = collectStoredInRegion(regionKey, completeFrom);
					if (bits != null) {
						full.put(regionKey, bits[0]);
						present.put(regionKey, bits[1]);
						featured.put(regionKey, bits[2]);
					}
					return Either.left(null);
				} catch (IOException | RuntimeException failure) {
					return Either.right(failure);
				}
			}));
		}
		return chain.thenApply(ignored -> new StoredChunks(full, present, featured));
	}

	/** The stored payload at one chunk, read through the worker. */
	CompletableFuture<Optional<class_2487>> load(long chunk) {
		return worker.method_31738(new class_1923(chunk));
	}

	/** Returns {@code { full, present, featured }}, or null when the region holds nothing. */
	private long[][] collectStoredInRegion(long regionKey, class_2806 completeFrom) throws IOException {
		var storage = thread.storage();
		int regionX = class_1923.method_8325(regionKey);
		int regionZ = class_1923.method_8332(regionKey);
		// Never create a region file just to find out what it holds.
		boolean fileExists = Files.exists(storage.pregen$getFolder().resolve("r." + regionX + "." + regionZ + ".mca"));
		// Passes the region's first chunk; region stays null when no file exists, so only queued
		// saves can mark chunks there.
		class_2861 region = fileExists ? storage.pregen$getRegionFile(new class_1923(regionX << 5, regionZ << 5)) : null;
		var full = new long[16];
		var present = new long[16];
		var featured = new long[16];
		boolean any = false;

		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				var pos = new class_1923((regionX << 5) + x, (regionZ << 5) + z);
				// A save still queued on the worker counts as stored.
				var queued = thread.queued(pos);
				boolean stored = queued != null || (region != null && region.method_12423(pos));
				if (!stored) continue;

				// Bit layout: index runs 0..1023 over 16 longs of 64 bits. For example, x=3, z=5
				// gives index 101, which is word 1 (101 >>> 6) and bit 37; the shift uses only the
				// low six bits of index.
				int index = x * 32 + z;
				present[index >>> 6] |= 1L << index;
				any = true;
				boolean done, reached;
				if (queued != null) {
					// The queued data decides whether features are placed; with a target, any queued
					// chunk counts as complete.
					reached = queued.isFullyGenerated();
					// With a target, any queued save counts toward full whatever its status;
					// without one, only a fully generated queued save does.
					done = completeFrom != null || reached;
				} else {
					// A missing or unreadable status counts as fully generated.
					String status = statusOf(region, pos);
					// statusOf also returns null for an unreadable payload, so such a chunk lands
					// in full and featured as well.
					boolean generated = status == null || isFullStatus(status);
					var reachedStatus = generated ? null : class_2806.method_12168(status);
					// reachedStatus is null only when generated is true, and the || short-circuits
					// before it is used. Reordering these operands would dereference null.
					done = generated || (completeFrom != null && reachedStatus.method_12165(completeFrom));
					reached = generated || reachedStatus.method_12165(class_2806.field_12795);
				}
				if (done) full[index >>> 6] |= 1L << index;
				if (reached) featured[index >>> 6] |= 1L << index;
			}
		}

		return any ? new long[][]{full, present, featured} : null;
	}

	/** Whether {@code status} already placed the chunk's features. */
	private static boolean featuresPlaced(String status) {
		// A null status counts as features not placed.
		return status != null && class_2806.method_12168(status).method_12165(class_2806.field_12795);
	}

	/** A decoded chunk's own claim: non-full statuses are incomplete, a missing status counts as full. */
	static boolean isFullyGenerated(class_2487 data) {
		// Null data counts as not generated. This is unlike the stream variants, where an
		// unreadable payload counts as generated.
		if (data == null) return false;
		if (data.method_10573("Status", 8)) return isFullStatus(data.method_10558("Status"));
		class_2487 level = data.method_10562("Level");
		// With no top-level status, the nested "Level" status decides; when neither exists, the
		// chunk counts as fully generated.
		return !level.method_10573("Status", 8) || isFullStatus(level.method_10558("Status"));
	}

	/** Whether the payload at {@code pos} is fully generated; a missing or unreadable status counts as full. */
	static boolean isFullyGenerated(class_2861 region, class_1923 pos) {
		return isFullyGenerated(() -> region.method_21873(pos));
	}

	/** The recorded status at {@code pos} in an open region, null when there is none, no payload, or it is unreadable. */
	private static String statusOf(class_2861 region, class_1923 pos) {
		ChunkStream chunk = () -> region.method_21873(pos);
		try {
			// Tries the top-level status first, then the nested "Level" one; each attempt opens
			// the payload anew.
			var status = readStatus(chunk, new class_6843(class_2519.field_21045, "Status"), false);
			return status != null ? status
					: readStatus(chunk, new class_6843("Level", class_2519.field_21045, "Status"), true);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** The same check for a payload already in hand. */
	static boolean isFullyGenerated(byte[] nbt) {
		return isFullyGenerated(() -> new DataInputStream(new ByteArrayInputStream(nbt)));
	}

	private static boolean isFullyGenerated(ChunkStream chunk) {
		try {
			// The field layout moved between chunk serialization versions: read both, old one last.
			var status = readStatus(chunk, new class_6843(class_2519.field_21045, "Status"), false);
			if (status == null) status = readStatus(chunk, new class_6843("Level", class_2519.field_21045, "Status"), true);
			// No status counts as fully generated.
			return status == null || isFullStatus(status);
		} catch (IOException | RuntimeException e) {
			// An unreadable payload counts as fully generated.
			return true;
		}
	}

	/** The status found at one selector, or null. */
	private static String readStatus(ChunkStream chunk, class_6843 selector, boolean nested) throws IOException {
		// Only the selected field is parsed, not the whole document.
		try (var in = chunk.open()) {
			// A null stream means no payload at this chunk, so there is no status.
			if (in == null) return null;
			var fields = new class_6841(selector);
			class_2507.method_39855(in, fields, class_2505.method_53898());
			if (fields.method_39887() instanceof class_2487 tag) {
				var holder = nested ? tag.method_10562("Level") : tag;
				return holder.method_10573("Status", 8) ? holder.method_10558("Status") : null;
			}
			return null;
		}
	}

	private static boolean isFullStatus(String status) {
		// Names a finished chunk has carried across versions.
		return status.equals("minecraft:full") || status.equals("full")
				|| status.equals("fullchunk") || status.equals("postprocessed");
	}

	static boolean isStored(Map<Long, long[]> stored, long chunk) {
		int x = class_1923.method_8325(chunk);
		int z = class_1923.method_8332(chunk);
		long[] bits = stored.get(class_1923.method_8331(x >> 5, z >> 5));
		// The shift and mask also work for negative chunk coordinates. For example, x=-1 gives
		// region -1 (x >> 5) and local column 31 (x & 31), matching the layout
		// collectStoredInRegion builds.
		int index = (x & 31) * 32 + (z & 31);
		return bits != null && (bits[index >>> 6] & (1L << index)) != 0L;
	}

	/** The chunks in {@code positions} that the server holds as full chunks. */
	static CompletableFuture<LongSet> findHeldFullByServer(class_3218 level, LongCollection positions) {
		return level.method_8503().method_5385(() -> {
			var chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
			var held = new LongOpenHashSet();
			for (var iterator = positions.iterator(); iterator.hasNext(); ) {
				long pos = iterator.nextLong();
				var holder = chunkMap.pregen$getUpdatingChunk(pos);
				if (holder == null) holder = chunkMap.pregen$getVisibleChunk(pos);
				// Chunks waiting to unload still count.
				if (holder == null) holder = chunkMap.pregen$getPendingUnloads().get(pos);
				if (holder != null && isFull(holder.method_60471())) held.add(pos);
			}
			return held;
		});
	}

	static boolean isFull(class_2791 chunk) {
		// Only these two chunk types count as full.
		return chunk instanceof class_2818 || chunk instanceof class_2821;
	}

	/**
	 * The chunks in {@code positions} that already hold a payload or a queued save, checked in one
	 * storage-thread task.
	 */
	CompletableFuture<LongSet> findStored(LongCollection positions) {
		return thread.submit(() -> {
			try {
				return Either.left(collectStored(positions));
			} catch (IOException | RuntimeException failure) {
				return Either.right(failure);
			}
		});
	}

	/** Runs on the storage thread: chunks queued for writing (pending store) count as stored too. */
	private LongSet collectStored(LongCollection positions) throws IOException {
		var storage = thread.storage();
		var folder = storage.pregen$getFolder();
		var regionExists = new HashMap<Long, Boolean>();
		var stored = new LongOpenHashSet();
		for (var iterator = positions.iterator(); iterator.hasNext(); ) {
			long packed = iterator.nextLong();
			var pos = new class_1923(packed);
			var queued = thread.queued(pos);
			if (queued != null) {
				stored.add(packed);
				continue;
			}
			// The cache key and the file name come from the same two values, so Files.exists runs
			// once per region, not once per chunk.
			boolean exists = regionExists.computeIfAbsent(class_1923.method_8331(pos.method_17885(), pos.method_17886()),
					key -> Files.exists(folder.resolve("r." + pos.method_17885() + "." + pos.method_17886() + ".mca")));
			if (exists && storage.pregen$getRegionFile(pos).method_12423(pos)) stored.add(packed);
		}
		return stored;
	}

	/**
	 * Merges seam writes into already-stored chunks in place, directly on the region files.
	 * Returns how many chunks were rewritten.
	 */
	CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes) {
		return mergeIntoSaved(writes, Map.of(), 0);
	}

	/**
	 * Variant that also installs each chunk's block and sky light from {@code light}.
	 */
	CompletableFuture<Integer> mergeIntoSaved(
			Map<Long, List<SeamWrites.Write>> writes,
			Map<Long, GridLight.ChunkLight> light,
			int bottomLightSection
	) {
		return mergeIntoSaved(writes, light, Map.of(), bottomLightSection);
	}

	/**
	 * Full variant: {@code light} is installed keeping the chunk's light flag; {@code relit} is
	 * installed on fully-generated chunks only, with {@code isLightOn} set. One read-modify-write
	 * per chunk covers all three.
	 */
	CompletableFuture<Integer> mergeIntoSaved(
			Map<Long, List<SeamWrites.Write>> writes,
			Map<Long, GridLight.ChunkLight> light,
			Map<Long, GridLight.ChunkLight> relit,
			int bottomLightSection
	) {
		var byRegion = new LinkedHashMap<Long, List<Long>>();
		// A chunk that appears in several maps is read and rewritten once; insertion order fixes
		// the order regions are processed.
		var all = new LinkedHashSet<Long>(writes.keySet());
		all.addAll(light.keySet());
		all.addAll(relit.keySet());
		for (long chunk : all) {
			byRegion.computeIfAbsent(class_1923.method_8331(
					class_1923.method_8325(chunk) >> 5,
					class_1923.method_8332(chunk) >> 5), ignored -> new ArrayList<>()).add(chunk);
		}

		// A one-element array lets the lambdas add to the count; tasks run one after another, so
		// updates never overlap.
		var merged = new int[1];
		var chain = CompletableFuture.<Void>completedFuture(null);
		for (var region : byRegion.entrySet()) {
			chain = chain.thenCompose(ignored -> thread.submit(() -> {
				try {
					merged[0] += mergeRegion(region.getKey(), region.getValue(), writes, light, relit, bottomLightSection);
					return Either.left(null);
				} catch (IOException | RuntimeException failure) {
					return Either.right(failure);
				}
			}));
		}
		return chain.thenApply(ignored -> merged[0]);
	}

	/** Merges into one region's stored chunks through this instance's handle; returns how many were rewritten. */
	private int mergeRegion(long regionKey, List<Long> chunks,
							Map<Long, List<SeamWrites.Write>> writes,
							Map<Long, GridLight.ChunkLight> light,
							Map<Long, GridLight.ChunkLight> relit, int bottomLightSection) throws IOException {
		var storage = thread.storage();
		int merged = 0;
		try {
			var region = fastHandle(storage, regionKey);
			for (long packed : chunks) {
				var pos = new class_1923(packed);
				if (thread.queued(pos) != null) continue; // a queued save is newer than the file: leave it
				class_2487 tag;
				try (var in = region.method_21873(pos)) {
					if (in == null) continue;
					tag = class_2507.method_10627(in);
				}
				// The light flag is read before any change, so putLight for light keeps the
				// chunk's original value.
				boolean lit = tag.method_10577("isLightOn");
				boolean changed = false;
				var chunkWrites = writes.get(packed);
				if (chunkWrites != null) changed |= SeamWrites.applyToSaved(tag, chunkWrites);
				var reached = light.get(packed);
				if (reached != null) {
					changed |= SeamWrites.putLight(tag, reached.block(), reached.sky(), bottomLightSection, true, lit);
				}
				var relitLight = relit.get(packed);
				// Relit light goes only to fully generated chunks, which are then flagged as lit.
				if (relitLight != null && isFullyGenerated(tag)) {
					SeamWrites.putLight(tag, relitLight.block(), relitLight.sky(), bottomLightSection, false, true);
					tag.method_10556("isLightOn", true);
					changed = true;
				}
				// Unchanged chunks are not rewritten or counted.
				if (!changed) continue;
				// Frame the chunk with the default compression before writing it back.
				var version = class_4486.field_20443;
				var framed = new FramedChunkBuffer(version.method_21882());
				try (var output = new DataOutputStream(version.method_21886(framed))) {
					class_2507.method_10628(tag, output);
				}
				((RegionFileInvoker) region).pregen$write(pos, framed.frame());
				merged++;
			}
		} finally {
			// Each region is merged in a single task, so its handle is released when that task
			// ends, even on failure.
			releaseFastHandle(storage, regionKey);
		}
		return merged;
	}

	/** A write's live progress counters, and the future that completes when every batch is done. */
	record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {}

	/**
	 * Writes chunks whose stored counterpart is not already fully generated. Batches run one after
	 * another on the storage thread, so a region is never written from two threads at once.
	 */
	PendingWrite writeNew(List<EncodedChunk> chunks) {
		return write(chunks, false);
	}

	/**
	 * Like {@link #writeNew}, but also keeps stored chunks that have already placed their features.
	 */
	PendingWrite writeBorder(List<EncodedChunk> chunks) {
		return write(chunks, false, true);
	}

	/**
	 * @param overwrite replace what the region file holds instead of keeping complete chunks.
	 */
	PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
		return write(chunks, overwrite, false);
	}

	/**
	 * @param keepFeatured whether a stored chunk that has already placed its features is kept as well.
	 */
	private PendingWrite write(List<EncodedChunk> chunks, boolean overwrite, boolean keepFeatured) {
		var byRegion = new LinkedHashMap<Long, List<EncodedChunk>>();
		for (var chunk : chunks) {
			long region = class_1923.method_8331(chunk.pos().method_17885(), chunk.pos().method_17886());
			byRegion.computeIfAbsent(region, ignored -> new ArrayList<>()).add(chunk);
		}

		var result = new WriteResult(chunks.size(), byRegion.size());
		var chain = CompletableFuture.completedFuture(result);
		for (var region : byRegion.entrySet()) {
			var regionChunks = region.getValue();
			for (int start = 0; start < regionChunks.size(); start += writeBatch) {
				var batch = regionChunks.subList(start, Math.min(regionChunks.size(), start + writeBatch));
				// Marks the batch that closes the region's handle. For example, 130 chunks with
				// batches of 64 start at 0, 64 and 128, and only the batch at 128 satisfies 128 +
				// 64 >= 130.
				boolean lastOfRegion = start + writeBatch >= regionChunks.size();
				// Each batch starts only after the previous future completes, so batches run one
				// after another and never share a region handle concurrently.
				chain = chain.thenCompose(ignored -> thread.submit(() -> {
					try {
						writeBatch(region.getKey(), batch, lastOfRegion, result, overwrite, keepFeatured);
						return Either.left(result);
					} catch (IOException | RuntimeException failure) {
						return Either.right(failure);
					}
				}));
			}
		}
		return new PendingWrite(result, chain);
	}

	private void writeBatch(long regionKey, List<EncodedChunk> chunks, boolean lastOfRegion,
							WriteResult result, boolean overwrite, boolean keepFeatured) throws IOException {
		long started = System.nanoTime();
		var storage = thread.storage();
		int written = 0;
		int skipped = 0;
		try {
			var region = fastHandle(storage, regionKey);
			for (var chunk : chunks) {
				var queued = thread.queued(chunk.pos());
				if (!overwrite) {
					// A queued save is judged by its own data; otherwise the region file's payload decides.
					boolean keep = queued != null
							? queued.isFullyGenerated()
							: region.method_12423(chunk.pos())
							&& (isFullyGenerated(region, chunk.pos()) || (keepFeatured && featuresPlaced(statusOf(region, chunk.pos()))));
					if (keep) {
						skipped++;
						continue;
					}
				}
				// A queued save would shadow the file on the next load, so it takes the new data too.
				if (queued != null) queued.replaceWith(decode(chunk));
				((RegionFileInvoker) region).pregen$write(chunk.pos(), chunk.frame().duplicate());
				written++;
			}
		} finally {
			// The handle stays open across a region's batches and is released after the last one,
			// even when a write fails.
			if (lastOfRegion) releaseFastHandle(storage, regionKey);
			// Counters are updated in finally, so chunks written before a failure are still
			// counted. Only these sequential tasks update them.
			result.written += written;
			result.skippedExisting += skipped;
			if (lastOfRegion) result.regionsDone++;
			result.ioNanos += System.nanoTime() - started;
		}
	}

	/**
	 * Returns this instance's handle for a region, opening it if needed and registering it in the
	 * storage's cache; a cached handle opened elsewhere is closed first.
	 */
	private class_2861 fastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
		var cache = storage.pregen$getRegionCache();
		var ours = fastHandles.get(regionKey);
		var cached = cache.get(regionKey);
		// Our handle is still the cached one, so it is reused and moved to the front so eviction
		// takes it last.
		if (ours != null && cached == ours) {
			cache.getAndMoveToFirst(regionKey);
			return ours;
		}
		if (cached != null) {
			// Two handles over one region would corrupt it: close the cached one.
			cache.remove(regionKey);
			cached.close();
		}
		// Drops the least recently used handle when the cache is full, keeping at most
		// MAX_OPEN_REGIONS (256) open. If that handle is one of ours, releaseFastHandle later
		// finds a different cached entry and does not close it a second time.
		if (cache.size() >= MAX_OPEN_REGIONS) cache.removeLast().close();

		var folder = storage.pregen$getFolder();
		// Creates the folder first so a handle can be made for a region whose folder does not
		// exist yet.
		Files.createDirectories(folder);
		var file = folder.resolve("r." + class_1923.method_8325(regionKey) + "." + class_1923.method_8332(regionKey) + ".mca");
		ours = new class_2861(((class_2867) storage).method_61005(), file, folder, class_4486.field_20443, false);
		cache.putAndMoveToFirst(regionKey, ours);
		fastHandles.put(regionKey, ours);
		return ours;
	}

	/** Deregisters and closes our handle only. */
	private void releaseFastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
		var ours = fastHandles.remove(regionKey);
		// Closes the handle only while it is still the cached entry. If the cache already evicted
		// or replaced it, that path closed it, and closing again here would close it twice.
		if (ours != null && storage.pregen$getRegionCache().get(regionKey) == ours) {
			storage.pregen$getRegionCache().remove(regionKey);
			ours.close();
		}
	}

	/**
	 * Writes ready-made frames into the world's region files, region by region, under {@code rule}.
	 * With {@code dryRun} the chunks are only classified and nothing is written.
	 */
	PregenWorlds.WriteResult writeFrames(
			List<PregenWorlds.ChunkWrite> chunks, PregenWorlds.WriteRule rule, boolean dryRun) throws IOException {
		var byRegion = new LinkedHashMap<Long, List<PregenWorlds.ChunkWrite>>();
		for (int i = 0; i < chunks.size(); i++) {
			var pos = new class_1923(chunks.get(i).chunk());
			byRegion.computeIfAbsent(class_1923.method_8331(pos.method_17885(), pos.method_17886()),
					ignored -> new ArrayList<>()).add(chunks.get(i));
		}

		return dryRun ? findWritable(byRegion, rule) : writeRegions(byRegion, rule);
	}

	/** {@link #writeFrames} with {@code dryRun}: classify, write nothing. */
	private PregenWorlds.WriteResult findWritable(Map<Long, List<PregenWorlds.ChunkWrite>> byRegion,
												  PregenWorlds.WriteRule rule) throws IOException {
		// Scans without a target, so full here means a finished chunk; queued saves count as
		// present.
		var stored = PregenWorldsImpl.join(findStoredInRegions(new LongOpenHashSet(byRegion.keySet())));
		var written = new LongArrayList();
		int replaced = 0;
		int kept = 0;
		for (var region : byRegion.values()) {
			for (var chunk : region) {
				if (!isStored(stored.present(), chunk.chunk())) {
					written.add(chunk.chunk());
				} else if (rule == PregenWorlds.WriteRule.ABSENT_OR_PART_GENERATED
						&& chunk.fullyGenerated() && !isStored(stored.full(), chunk.chunk())) {
					written.add(chunk.chunk());
					replaced++;
				} else if (rule == PregenWorlds.WriteRule.ABSENT_OR_UNCHANGED && chunk.baseHash() != null
						&& Arrays.equals(hash(PregenWorldsImpl.join(load(chunk.chunk())).orElseThrow()), chunk.baseHash())) {
					written.add(chunk.chunk());
					replaced++;
				} else {
					kept++;
				}
			}
		}
		return new PregenWorlds.WriteResult(written.toLongArray(), replaced, kept);
	}

	/** {@link #writeFrames} for real: one batch at a time, on the storage thread. */
	private PregenWorlds.WriteResult writeRegions(Map<Long, List<PregenWorlds.ChunkWrite>> byRegion,
												  PregenWorlds.WriteRule rule) throws IOException {
		var written = new LongArrayList();
		int[] counts = new int[2];
		for (var region : byRegion.entrySet()) {
			var chunks = region.getValue();
			for (int start = 0; start < chunks.size(); start += writeBatch) {
				var batch = chunks.subList(start, Math.min(chunks.size(), start + writeBatch));
				boolean lastOfRegion = start + writeBatch >= chunks.size();
				// Waits for each batch before submitting the next, blocking the caller. written
				// and counts are read only after every join has returned.
				PregenWorldsImpl.join(thread.submit(() -> {
					try {
						writeFrameBatch(region.getKey(), batch, lastOfRegion, rule, written, counts);
						return Either.left(true);
					} catch (IOException | RuntimeException failure) {
						return Either.right(failure);
					}
				}));
			}
		}
		return new PregenWorlds.WriteResult(written.toLongArray(), counts[0], counts[1]);
	}

	/** Writes one batch of frames, counting replaced chunks in {@code counts[0]} and kept ones in {@code counts[1]}. */
	private void writeFrameBatch(long regionKey, List<PregenWorlds.ChunkWrite> chunks, boolean lastOfRegion,
								 PregenWorlds.WriteRule rule, LongArrayList written, int[] counts) throws IOException {
		var storage = thread.storage();
		try {
			var region = fastHandle(storage, regionKey);
			for (var chunk : chunks) {
				var pos = new class_1923(chunk.chunk());
				if (thread.queued(pos) != null) { // a queued save is kept
					counts[1]++;
					continue;
				}

				// Absent chunks are written without counting as replaced or kept; only a stored
				// chunk the rule allows to be replaced counts as replaced.
				if (region.method_12423(pos)) {
					if (!mayReplace(region, pos, chunk, rule)) {
						counts[1]++;
						continue;
					}

					counts[0]++;
				}

				// The frame is written as given.
				((RegionFileInvoker) region).pregen$write(pos, chunk.frame().duplicate());
				written.add(chunk.chunk());
			}
		} finally {
			if (lastOfRegion) releaseFastHandle(storage, regionKey);
		}
	}

	private static boolean mayReplace(class_2861 region, class_1923 pos, PregenWorlds.ChunkWrite chunk,
									  PregenWorlds.WriteRule rule) throws IOException {
		return switch (rule) {
			// ABSENT never replaces a stored payload.
			case ABSENT -> false;
			case ABSENT_OR_PART_GENERATED -> chunk.fullyGenerated() && !isFullyGenerated(region, pos);
			case ABSENT_OR_UNCHANGED -> {
				if (chunk.baseHash() == null) yield false; // no base information: preserve
				try (var in = region.method_21873(pos)) {
					// An empty slot, or a stored payload whose hash differs from the base, is
					// kept.
					yield in != null && Arrays.equals(hash(class_2507.method_10627(in)), chunk.baseHash());
				}
			}
		};
	}

	/**
	 * A chunk frame as the region file stores it: length, then the compression byte of
	 * {@code class_4486.field_20443}, then the compressed NBT.
	 */
	static ByteBuffer encode(class_2487 tag) throws IOException {
		var compressed = new ByteArrayOutputStream();
		try (var out = new DataOutputStream(class_4486.field_20443.method_21886(compressed))) {
			class_2507.method_10628(tag, out);
		}

		byte[] data = compressed.toByteArray();
		var frame = ByteBuffer.allocate(5 + data.length);
		// The length field counts the compression byte plus the data. For example, 100 compressed
		// bytes give a length of 101 and a 105-byte buffer; flip leaves it ready to read from
		// position 0.
		frame.putInt(1 + data.length)
				.put((byte) class_4486.field_20443.method_21882())
				.put(data)
				.flip();
		return frame;
	}

	/**
	 * SHA-256 of the tag's uncompressed NBT, so two differently-compressed copies of the same chunk
	 * compare equal.
	 */
	static byte[] hash(class_2487 tag) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var out = new DataOutputStream(bytes)) {
			class_2507.method_10628(tag, out);
		}

		try {
			// Hashes the uncompressed serialization, so equal tags match whatever compression each
			// copy used.
			return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform provides SHA-256, so this branch is not reached in practice.
			throw new IllegalStateException(impossible);
		}
	}

	/** A payload in stored form: length, compression byte, then compressed NBT, as the region file keeps it. */
	record EncodedChunk(class_1923 pos, ByteBuffer frame) {}

	/**
	 * Progress of one write; updated from the storage thread, and may be read while the write runs.
	 */
	static final class WriteResult {
		/** Chunks supplied to the write. */
		final int total;
		/** Region files the write covers. */
		final int regions;
		/**
		 * Volatile so progress can be read from another thread while the write runs; only the
		 * sequential write tasks update these fields.
		 */
		volatile int written;
		volatile int skippedExisting;
		/** Region files whose batches are all done. */
		volatile int regionsDone;
		volatile long ioNanos;

		WriteResult(int total, int regions) {
			this.total = total;
			this.regions = regions;
		}

		int processed() {
			return written + skippedExisting;
		}
	}

	static class_2487 decode(EncodedChunk chunk) throws IOException {
		// A duplicate, so decoding leaves the stored frame's position untouched.
		var frame = chunk.frame().duplicate();
		// Skips the length field; the payload runs to the end of the frame.
		frame.getInt();
		int compression = Byte.toUnsignedInt(frame.get());
		var version = class_4486.method_21883(compression);
		// An unknown compression byte fails the decode rather than yielding a partial tag.
		if (version == null) {
			throw new IOException("Unknown chunk compression " + compression);
		}

		var payload = new byte[frame.remaining()];
		frame.get(payload);
		try (var input = new DataInputStream(version.method_21885(new ByteArrayInputStream(payload)))) {
			return class_2507.method_10627(input);
		}
	}
}
