/*
 * Gives a single shared implementation of the PregenWorlds interface over the server held in
 * PregenRuns.server: it resolves dimensions and folders, fingerprints each dimension's generator
 * with SHA-256, opens and closes extra levels in the server's level map through accessor mixins,
 * reads and writes stored chunk data through WorldChunkIO, and registers command handlers. The
 * separate set is shared state: openSeparateWorld adds ids, closeSeparateWorld removes them, and
 * facts skips them. Handlers given to addCommand reach the game only when registerCommands is
 * later called with a dispatcher.
 */
package com.example.pregen;

import com.example.pregen.mixin.EntityStorageAccessor;
import com.example.pregen.mixin.MinecraftServerAccessor;
import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;
import com.example.pregen.mixin.ServerLevelAccessor;
import com.example.pregen.mixin.SimpleRegionStorageAccessor;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_155;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_27;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3949;
import net.minecraft.class_4543;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5565;
import net.minecraft.class_5571;
import net.minecraft.class_5742;
import net.minecraft.class_6903;
import net.minecraft.class_7138;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

final class PregenWorldsImpl implements PregenWorlds {

	static final PregenWorldsImpl INSTANCE = new PregenWorldsImpl();

	/**
	 * A listener whose four callbacks do nothing; openSeparateWorld passes it to the level
	 * constructor.
	 */
	private static final class_3949 NO_PROGRESS = new class_3949() {
		@Override
		public void method_17669(class_1923 center) {
		}

		@Override
		public void method_17670(class_1923 pos, class_2806 status) {
		}

		@Override
		public void method_17675() {
		}

		@Override
		public void method_17671() {
		}
	};

	/**
	 * Keyed by command name, so adding a name again replaces the earlier handler; a concurrent map
	 * lets threads add and read without extra locking.
	 */
	private final Map<String, CommandHandler> commands = new ConcurrentHashMap<>();
	/**
	 * Ids of levels opened by openSeparateWorld; facts leaves them out so its result describes
	 * only the server's own dimensions.
	 */
	private final Set<String> separate = ConcurrentHashMap.newKeySet();

	private PregenWorldsImpl() {
	}

	/**
	 * Every public method built on this throws IllegalStateException while PregenRuns.server is
	 * null.
	 */
	private static MinecraftServer server() {
		MinecraftServer server = PregenRuns.server;
		if (server == null) {
			throw new IllegalStateException("No server is running.");
		}
		return server;
	}

	private static class_3218 level(String dimension) {
		class_3218 level = PregenRuns.level(server(), dimension);
		if (level == null) {
			throw new IllegalArgumentException("Dimension " + dimension + " is not loaded.");
		}
		return level;
	}

	/** Runs an action on the server thread, whatever thread called it. */
	private static <T> T onServer(Supplier<T> action) {
		MinecraftServer server = server();
		// If method_18854 is true the action runs inline; otherwise it goes to method_5385 and
		// join blocks the caller until it finishes, with any failure surfacing as a
		// CompletionException.
		return server.method_18854() ? action.get() : server.method_5385(action).join();
	}

	@Override
	public boolean serverRunning() {
		// Reads the field directly instead of calling server(), so a missing server gives false
		// rather than an exception.
		MinecraftServer server = PregenRuns.server;
		return server != null && server.method_3806();
	}

	@Override
	public Path worldFolder() {
		return server().method_27050(class_5218.field_24188).toAbsolutePath().normalize();
	}

	@Override
	public Path serverFolder() {
		return server().method_3831().toAbsolutePath().normalize();
	}

	@Override
	public List<String> dimensions() {
		List<String> ids = new ArrayList<>();
		for (class_3218 level : PregenRuns.levels(server())) {
			ids.add(level.method_27983().method_29177().toString());
		}
		return ids;
	}

	@Override
	public Path dimensionFolder(String dimension) {
		// The dimension id is parsed into a level key and resolved against the absolute world
		// folder, whether or not that dimension is loaded.
		class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(dimension));
		return class_2874.method_12488(key, worldFolder()).toAbsolutePath().normalize();
	}

	@Override
	public ServerFacts facts() {
		MinecraftServer server = server();
		// A TreeMap orders dimensions by id, so equal servers give equal facts.
		Map<String, DimensionFacts> dimensions = new TreeMap<>();
		class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
		for (class_3218 level : PregenRuns.levels(server)) {
			String id = level.method_27983().method_29177().toString();
			if (separate.contains(id)) {
				continue;
			}
			class_2794 generator = level.method_14178().method_12129();
			// Generator settings are encoded to JSON with registry-aware ops; if encoding fails,
			// the generator class name stands in, so the hash still differs per generator class
			// instead of throwing.
			String settings = class_2794.field_24746.encodeStart(ops, generator).result()
					.map(JsonElement::toString).orElse("not encodable: " + generator.getClass().getName());
			dimensions.put(id, new DimensionFacts(sha256(settings), probe(level)));
		}
		// The mod map and the list from method_29210 are copied, so later changes to the sources
		// do not alter the returned facts.
		return new ServerFacts(
				class_155.method_16673().method_48019(),
				class_155.method_16673().method_37912().method_38494(),
				server.method_27728().method_28057().method_28028(),
				PreGenMod.loader, new TreeMap<>(PreGenMod.mods),
				new ArrayList<>(server.method_3836().method_29210()),
				dimensions);
	}

	@Override
	public int dataVersion() {
		return class_155.method_16673().method_37912().method_38494();
	}

	/** Sample the generator at fixed spots, the same way in every run. */
	private static String probe(class_3218 level) {
		StringBuilder out = new StringBuilder();
		try {
			class_2794 generator = level.method_14178().method_12129();
			class_7138 random = level.method_14178().method_41248();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					int x = (i - 4) * 4099 + 13;
					int z = (j - 4) * 4099 + 7;
					int height = generator.method_16397(x, z, class_2902.class_2903.field_13195, level, random);
					// Clamps the height into the range [method_31607(), method_31600() - 1] before
					// the biome lookup; for example a height of 400 with an upper value of 320
					// gives y = 319. The unclamped height is still what gets recorded.
					int y = Math.max(level.method_31607(), Math.min(height, level.method_31600() - 1));
					var biome = generator.method_12098().method_38109(
							class_5742.method_33100(x), class_5742.method_33100(y), class_5742.method_33100(z),
							random.method_42371());
					out.append(x).append(',').append(z).append('=').append(height)
							.append(' ').append(biome.method_40230().map(key -> key.method_29177().toString()).orElse("?"))
							.append(';');
				}
			}
		} catch (RuntimeException failure) {
			out.append("failed: ").append(failure.getClass().getName());
		}
		return sha256(out.toString());
	}

	private static String sha256(String text) {
		try {
			// Gives 64 lowercase hex digits of the UTF-8 bytes; Java platforms must provide
			// SHA-256, so the catch only rewraps.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	@Override
	public int neighborChunks() {
		return 9;
	}

	@Override
	public Path separateWorldFolder(String like, String id) {
		// The like argument is ignored; a separate world's folder is resolved like any other
		// dimension of the same world.
		return dimensionFolder(id);
	}

	@Override
	public String openSeparateWorld(String like, String id) {
		return onServer(() -> {
			MinecraftServer server = server();
			class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(id));
			// Refuses an id that already has a level in the server, separate or not.
			if (server.method_3847(key) != null) {
				throw new IllegalStateException("The world " + id + " is open.");
			}
			class_3218 target = level(like);
			MinecraftServerAccessor access = (MinecraftServerAccessor) server;
			class_5219 data = server.method_27728();
			// The new level reuses the template level's method_40134 value and its generator, so
			// it generates terrain the same way as like.
			class_5363 stem = new class_5363(target.method_40134(), target.method_14178().method_12129());
			class_3218 level = new class_3218(server, access.pregen$getExecutor(), access.pregen$getStorageSource(),
					new class_27(data, data.method_27859()), key, stem, NO_PROGRESS,
					data.method_45556(), class_4543.method_27984(data.method_28057().method_28028()),
					List.of(), false, server.method_30002().method_52168());
			// Putting the level into the server's own map is what makes later lookups by id, such
			// as PregenRuns.level, find it.
			access.pregen$getLevels().put(key, level);
			separate.add(id);
			PreGenMod.LOGGER.info("[PreGen] Opened the separate world {} for {}", id, like);
			return id;
		});
	}

	@Override
	public void closeSeparateWorld(String id) throws IOException {
		// A Supplier cannot throw IOException, so the failure is returned as a value and rethrown
		// once back on the calling thread.
		IOException failed = onServer(() -> {
			try {
				class_3218 level = PregenRuns.level(server(), id);
				// An unknown id does nothing, but the finally block still clears it from separate.
				if (level == null) {
					return null;
				}
				((MinecraftServerAccessor) server()).pregen$getLevels().remove(level.method_27983());
				level.method_14176(null, true, false);
				level.close();
				PreGenMod.LOGGER.info("[PreGen] Closed the separate world {}", id);
				return null;
			} catch (IOException ioFailure) {
				return ioFailure;
			} finally {
				// Runs on every path, so a failed save or close still drops the id and facts
				// counts it again if it stays loaded.
				separate.remove(id);
			}
		});
		if (failed != null) {
			throw failed;
		}
	}

	@Override
	public List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException {
		WorldChunkIO chunkIo = WorldChunkIO.forLevel(level(dimension));
		// All loads start before any is awaited. The LinkedHashMap keeps request order; a repeated
		// position keeps its first slot, but its earlier future is replaced and not awaited.
		Map<Long, CompletableFuture<Optional<class_2487>>> loads = new LinkedHashMap<>();
		for (long chunk : chunks) {
			loads.put(chunk, chunkIo.load(chunk));
		}
		List<StoredChunk> stored = new ArrayList<>();
		for (Map.Entry<Long, CompletableFuture<Optional<class_2487>>> load : loads.entrySet()) {
			Optional<class_2487> tag = join(load.getValue());
			// Chunks with no stored data are skipped, so the result can be shorter than the
			// request.
			if (tag.isEmpty()) {
				continue;
			}
			stored.add(new StoredChunk(load.getKey(), WorldChunkIO.encode(tag.get()),
					WorldChunkIO.hash(tag.get()), WorldChunkIO.isFullyGenerated(tag.get())));
		}
		return stored;
	}

	@Override
	public long[] heldChunks(String dimension, long[] chunks) {
		// Blocks until the held chunks are found and returns them as a plain array.
		return WorldChunkIO.findHeldByServer(level(dimension), new LongArrayList(chunks)).join().toLongArray();
	}

	@Override
	public WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule, boolean dryRun)
			throws IOException {
		return io(level(dimension), store).writeFrames(chunks, rule, dryRun);
	}

	private static WorldChunkIO io(class_3218 level, Store store) throws IOException {
		// CHUNKS uses the level's chunk storage; every other store goes to the entity storage
		// through the accessor chain, and fails with IOException when that storage is not a
		// class_5565.
		if (store == Store.CHUNKS) {
			return WorldChunkIO.forLevel(level);
		}
		Object manager = ((ServerLevelAccessor) level).pregen$getEntityManager();
		class_5571<?> storage = ((PersistentEntitySectionManagerAccessor) manager).pregen$getPermanentStorage();
		if (storage instanceof class_5565 entities) {
			Object regions = ((EntityStorageAccessor) entities).pregen$getSimpleRegionStorage();
			return new WorldChunkIO(((SimpleRegionStorageAccessor) regions).pregen$getWorker());
		}
		throw new IOException("Another mod replaced the entities storage of " + level.method_27983().method_29177() + ".");
	}

	/**
	 * An IOException cause is rethrown as is; any other cause is wrapped with its message, and a
	 * CompletionException without a cause wraps itself. Exceptions other than CompletionException,
	 * such as cancellation, pass through unchanged.
	 */
	static <T> T join(CompletableFuture<T> future) throws IOException {
		try {
			return future.join();
		} catch (CompletionException failure) {
			Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
			if (cause instanceof IOException io) {
				throw io;
			}
			throw new IOException(cause.getMessage(), cause);
		}
	}

	@Override
	public void addCommand(String name, CommandHandler handler) {
		commands.put(name, handler);
	}

	/**
	 * Each handler becomes a literal command usable with no arguments, which passes "", or with a
	 * greedy string argument. Access needs method_9259(2) or a singleplayer owner.
	 */
	void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		commands.forEach((name, handler) -> dispatcher.register(
				class_2170.method_9247(name)
						.requires(source -> source.method_9259(2) || PreGenCommand.isSingleplayerOwner(source))
						.executes(context -> run(handler, "", context.getSource()))
						.then(class_2170.method_9244("arguments", StringArgumentType.greedyString())
								.executes(context -> run(handler, StringArgumentType.getString(context,
										"arguments"), context.getSource())))));
	}

	private static int run(CommandHandler handler, String arguments, class_2168 source) {
		// Maps the handler's true or false to the command results 1 and 0.
		return handler.run(arguments, new Reply(source)) ? 1 : 0;
	}

	/**
	 * tell and fail do not send at once; they hand the send to the executor from method_9211, so
	 * handlers can reply from other threads.
	 */
	private record Reply(class_2168 source) implements CommandReply {

		@Override
		public void tell(String message, boolean toOperators) {
			source.method_9211().execute(() -> source.method_9226(() -> class_2561.method_43470(message), toOperators));
		}

		@Override
		public void fail(String message) {
			source.method_9211().execute(() -> source.method_9213(class_2561.method_43470(message)));
		}

		@Override
		public boolean hasPermission(int level) {
			// Same access rule as registerCommands, with the level chosen by the caller instead of
			// fixed at 2.
			return source.method_9259(level) || PreGenCommand.isSingleplayerOwner(source);
		}

		@Override
		public String name() {
			return source.method_9214();
		}
	}
}
