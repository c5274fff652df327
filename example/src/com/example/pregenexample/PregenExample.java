/*
 * Hooks into the pregen API when the mod starts. onInitialize fetches the API, registers LISTENER
 * so that every run and server event is logged, and adds an "example" command. Each command line
 * is split into words and handed to answer. answer makes the one API call named by the first word
 * and turns its result into the reply text. Refusals and bad input travel as exceptions, which the
 * command handler turns into a failure reply. Small helpers parse numbers, build square chunk
 * areas and format statuses and position lists.
 */
package com.example.pregenexample;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.StoredChunk;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An example mod using the pregen API: a listener that logs every event, and the command
 * {@code /example <word> ...} whose every word makes one API call and prints its answer.
 */
public final class PregenExample implements ModInitializer {
	static final Logger LOGGER = LoggerFactory.getLogger("pregenexample");
	/** The listener that logs every event. */
	static final PregenListener LISTENER = new PregenListener() {
		@Override
		public void onServerStarted() {
			LOGGER.info("Server started");
		}

		@Override
		public void onServerStopping() {
			LOGGER.info("Server stopping");
		}

		@Override
		public void onStart(PregenStatus status) {
			LOGGER.info("Run started: {}", describe(status));
		}

		@Override
		public void onProgress(PregenStatus status) {
			LOGGER.info("Progress: {}", describe(status));
		}

		@Override
		public void onFinish(PregenStatus status) {
			LOGGER.info("Run finished: {}", describe(status));
		}

		@Override
		public void onChunksSaved(String dimension, long[] chunks) {
			LOGGER.info("Saved {} chunks in {}", chunks.length, dimension);
		}
	};
	/**
	 * Each entry that takes arguments begins with its command word and a space; arg relies on this
	 * to pick the usage line for a missing word. The whole array is printed for an unknown word.
	 */
	static final String[] USAGE = {"start circle|square <x> <z> <radius> [batch] [keep] [dimension]", "resume [dimension]",
			"stop", "running", "status", "mixin <class>", "vanilla <reason>", "apiversion", "modversion", "listen", "unlisten",
			"dimensions",
			"folder world|server|<dimension>|<like> <id>", "facts", "open <like> <id>", "close <id>",
			"read <dimension> <chunkX> <chunkZ> <radius>", "held <dimension> <chunkX> <chunkZ> <radius>",
			"write <from> <to> <chunkX> <chunkZ> <radius> absent|absent_or_part_generated|absent_or_unchanged [dry] [chunks|entities]"};

	@Override
	public void onInitialize() {
		// A missing API becomes null here, so the method can warn and return without registering
		// the listener or the command.
		PregenApi api = UltraFastPregenApi.get().orElse(null);
		if (api == null) {
			LOGGER.warn("The pregen API is not provided; is the mod ultrafastpregen loaded?");
			return;
		}
		api.addListener(LISTENER);
		// The handler returns true after a normal reply and false after a failure. Both
		// IOException and runtime exceptions from answer end up here, and a failure with no
		// message falls back to its toString.
		api.worlds().addCommand("example", (arguments, reply) -> {
			try {
				// Trimming first keeps leading spaces from producing an empty first word. A blank
				// line still splits into one empty word, which reaches the default branch and
				// prints the full usage.
				reply.tell(answer(api, arguments.trim().split("\\s+")), false);
				return true;
			} catch (IOException | RuntimeException failure) {
				reply.fail(failure.getMessage() != null ? failure.getMessage() : failure.toString());
				return false;
			}
		});
	}

	/** Makes the call a command names and returns its answer; a refusal is thrown. */
	static String answer(PregenApi api, String[] w) throws IOException {
		PregenWorlds worlds = api.worlds();
		switch (w[0]) {
			case "start": {
				int batch = 0;
				boolean keep = false;
				String dimension = "minecraft:overworld";
				// The words after the radius are optional and may come in any order. "keep" sets
				// keep, a word made only of digits is the batch size, and any other word is the
				// dimension; a later word overwrites an earlier one. For example, "start circle 0
				// 0 512 64 keep" gives batch 64, keep true and the overworld.
				for (int i = 5; i < w.length; i++) {
					if (w[i].equals("keep")) {
						keep = true;
					} else if (w[i].matches("\\d+")) {
						batch = Integer.parseInt(w[i]);
					} else {
						dimension = w[i];
					}
				}
				// The shape word is upper-cased before valueOf, so "circle" and "Circle" both
				// match CIRCLE. An unknown shape throws IllegalArgumentException, which becomes
				// the failure reply.
				PregenRequest.Shape shape = PregenRequest.Shape.valueOf(arg(w, 1).toUpperCase(Locale.ROOT));
				// Words 2, 3 and 4 are the center x, the center z and the radius; number fails on
				// any word that is not an integer.
				return started(api.start(new PregenRequest(dimension, shape, number(w, 2), number(w, 3), number(w, 4), batch, keep)));
			}
			case "resume":
				// With no dimension word the overworld is resumed; started throws when the API
				// refuses.
				return started(api.resume(w.length > 1 ? w[1] : "minecraft:overworld"));
			case "stop":
				// A false answer from stop means nothing was running, so it is reported as a
				// failure rather than a reply.
				if (!api.stop()) {
					throw new IllegalStateException("No run is going.");
				}
				return "The run stops after its current batch.";
			case "running":
				return api.isRunning() ? "A run is going." : "No run is going.";
			case "status":
				return api.status().map(PregenExample::describe).orElse("There has been no run.");
			case "mixin":
				api.declareCompatibleMixin(arg(w, 1));
				return "Declared " + w[1] + " safe for the fast terrain path.";
			case "vanilla":
				// Every word after "vanilla" is joined back with single spaces to form the reason,
				// so runs of spaces in the input collapse to one.
				api.requireMinecraftTerrain("pregenexample", String.join(" ", List.of(w).subList(1, w.length)));
				return "Asked for Minecraft's own terrain path while terrain_pipeline=auto.";
			case "apiversion":
				return "API version " + api.apiVersion();
			case "modversion":
				return "Mod version " + api.modVersion();
			case "listen":
				api.addListener(LISTENER);
				return "Added the listener.";
			case "unlisten":
				api.removeListener(LISTENER);
				return "Removed the listener.";
			case "dimensions":
				return String.join(", ", worlds.dimensions());
			case "folder":
				// "world" and "server" need no further word. Any other second word is taken as a
				// dimension, unless a third word follows; then words 1 and 2 are passed as the
				// like and the id of a separate world.
				return String.valueOf(switch (arg(w, 1)) {
					case "world" -> worlds.worldFolder();
					case "server" -> worlds.serverFolder();
					default -> w.length > 2 ? worlds.separateWorldFolder(w[1], w[2]) : worlds.dimensionFolder(w[1]);
				});
			case "facts":
				return worlds.facts().toString();
			case "open":
				return "Opened " + worlds.openSeparateWorld(arg(w, 1), arg(w, 2));
			case "close":
				worlds.closeSeparateWorld(arg(w, 1));
				return "Closed " + w[1];
			case "read": {
				long[] chunks = area(w, 2);
				List<StoredChunk> stored = worlds.readChunks(arg(w, 1), chunks);
				// Three figures come from one read: how many of the requested chunks are stored,
				// how many of those are fully generated, and the sum of the remaining counts of
				// their frames.
				return "Stored " + stored.size() + " of " + chunks.length + " chunks, "
						+ stored.stream().filter(StoredChunk::fullyGenerated).count() + " fully generated, "
						+ stored.stream().mapToInt(chunk -> chunk.frame().remaining()).sum() + " bytes";
			}
			case "held": {
				long[] chunks = area(w, 2);
				// text lists the positions themselves only when between 1 and 9 chunks are held.
				return "Held " + text(worlds.heldChunks(arg(w, 1), chunks)) + " of " + chunks.length + " chunks";
			}
			case "write": {
				// Reads the chunks of one dimension and writes them into another (or the same) under the rule, into its chunk or entity store.
				List<ChunkWrite> writes = worlds.readChunks(arg(w, 1), area(w, 3)).stream()
						.map(chunk -> new ChunkWrite(chunk.chunk(), chunk.frame(), chunk.fullyGenerated(), chunk.hash()))
						.toList();
				// Worked example: "write a b 0 0 1 absent dry entities" has nine words, so it is
				// dry and writes into the entity store. "write a b 0 0 1 absent entities" has
				// "entities" as its eighth word, so it is not dry but still targets ENTITIES. With
				// fewer than eight words the store is always CHUNKS.
				boolean dry = w.length > 7 && w[7].equals("dry");
				String last = w[w.length - 1];
				PregenWorlds.Store store = w.length > 7 && last.matches("chunks|entities")
						? PregenWorlds.Store.valueOf(last.toUpperCase(Locale.ROOT)) : PregenWorlds.Store.CHUNKS;
				// The rule word is upper-cased to match WriteRule, so absent_or_part_generated
				// selects ABSENT_OR_PART_GENERATED; an unknown rule throws into the failure reply.
				WriteResult result = worlds.writeChunks(arg(w, 2), store, writes,
						PregenWorlds.WriteRule.valueOf(arg(w, 6).toUpperCase(Locale.ROOT)), dry);
				return (dry ? "Would write " : "Wrote ") + text(result.written()) + " of " + writes.size()
						+ " chunks read (" + result.replaced() + " replaced, " + result.kept() + " kept)";
			}
			default:
				// Reached for any unknown first word, including the empty word of a blank command.
				throw new IllegalArgumentException("Usage: example " + String.join(" | ", USAGE));
		}
	}

	static String started(StartResult result) {
		// A refused start or resume becomes an exception, so the command reports it through
		// reply.fail.
		if (!result.started()) {
			throw new IllegalStateException(result.message());
		}
		return result.message() + " " + describe(result.status());
	}

	static String describe(PregenStatus s) {
		PregenRequest r = s.request();
		// progress is multiplied by 100 and printed with one decimal and a percent sign, so 0.4567
		// shows as 45.7%.
		return String.format(Locale.ROOT, "%s radius %d at [%d, %d] in %s: %s, %d of %d chunks (%d kept), %.1f%%, %.0f chunks/s, %s",
				r.shape(), r.radius(), r.centerX(), r.centerZ(), r.dimension(),
				s.state(), s.completedChunks(), s.totalChunks(), s.keptChunks(), s.progress() * 100, s.chunksPerSecond(), s.stage());
	}

	/** The packed positions of the square of chunks around the chunk in words i and i + 1, radius in word i + 2. */
	static long[] area(String[] w, int i) {
		int x = number(w, i);
		int z = number(w, i + 1);
		int r = number(w, i + 2);
		// The positions come out row by row, dz in the outer loop and dx in the inner, for (2r +
		// 1)² entries; r = 1 gives 9, starting at (x - 1, z - 1). x is masked to its low 32 bits
		// so that a negative x does not fill the high half, and z is shifted into the high half.
		// For example, chunk (-1, 2) packs as low 0xFFFFFFFF with 2 << 32. A negative radius
		// yields an empty array.
		return LongStream.rangeClosed(-r, r).flatMap(dz -> LongStream.rangeClosed(-r, r)
				.map(dx -> (x + dx & 0xFFFFFFFFL) | (long) (z + dz) << 32)).toArray();
	}

	/** The count of packed chunk positions and, for a few, the positions. */
	static String text(long[] chunks) {
		// (int) keeps the low half as x, and the sign-keeping shift by 32 recovers z, which
		// reverses the packing done by area. Three positions print as "3 ([0, 0] [1, 0] [2, 0])";
		// twelve print as just "12".
		return chunks.length + (chunks.length == 0 || chunks.length > 9 ? "" : LongStream.of(chunks)
				.mapToObj(chunk -> "[" + (int) chunk + ", " + (int) (chunk >> 32) + "]")
				.collect(Collectors.joining(" ", " (", ")")));
	}

	static String arg(String[] w, int i) {
		if (i >= w.length) {
			// The usage line is found by the first word followed by a space. For example, "read
			// minecraft:overworld 0 0" lacks its radius and prints only the read line.
			throw new IllegalArgumentException("Usage: example " + Stream.of(USAGE).filter(usage -> usage.startsWith(w[0] + " ")).findFirst().orElseThrow());
		}
		return w[i];
	}

	static int number(String[] w, int i) {
		// Integer.parseInt throws NumberFormatException, a RuntimeException, for a non-integer
		// word; the command turns it into a failure reply.
		return Integer.parseInt(arg(w, i));
	}
}
