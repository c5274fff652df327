package com.example.pregen.terrain;

import com.example.pregen.PreGenMod;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.SurfaceSystemAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2902;
import net.minecraft.class_4076;
import net.minecraft.class_5843;
import net.minecraft.class_5868;
import net.minecraft.class_6686;
import net.minecraft.class_6724;

/**
 * Shortcut for the surface blocks far below the ground.
 *
 * <p>A surface rule sequence that is guarded by a below-ground condition and
 * otherwise consists only of gradient conditions placing a fixed block can be
 * answered below the preliminary surface from the gradients' limits alone.
 * The first chunks per rule source are checked against Minecraft's own rules
 * ({@link #verifyAll} checks all of them); a mismatch turns the shortcut off
 * for that rule source. After that, the deep blocks may also be written in
 * bulk, column by column, by {@link Columns}.
 */
public final class DeepSurface extends class_6686 {

    /** Whether the surface shortcut is used at all. {@code -Dfastpregen.deepSurface} */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.deepSurface", "true"));

    /**
     * Whether the column pass also decides the heights below the preliminary
     * surface where a gradient step may still apply, replacing only the
     * default block. {@code -Dfastpregen.surfaceFloor}
     */
    public static volatile boolean floorEnabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceFloor", "true"));

    /**
     * Check every chunk against Minecraft's own rules instead of only the first
     * ones per rule source. {@code -Dfastpregen.deepSurface.verifyAll}
     */
    public static volatile boolean verifyAll = Boolean.getBoolean("fastpregen.deepSurface.verifyAll");

    /** Chunks checked in full per rule source before the shortcut is trusted. */
    private static final int VERIFY_CHUNKS = 16;

    /** Blocks written by the column pass. */
    public static final LongAdder BULK_BLOCKS = new LongAdder();

    /** Chunks where the shortcut was used without checking. */
    public static final LongAdder SHORTENED_CHUNKS = new LongAdder();

    /** Chunks checked in full without a mismatch. */
    public static final LongAdder VERIFIED_CHUNKS = new LongAdder();

    /** Chunks where the shortcut disagreed with Minecraft's rules. */
    public static final LongAdder MISMATCHES = new LongAdder();

    private DeepSurface() {
    }

    /** The column writer of the chunk whose surface is being applied on this thread, or null. */
    public static Columns columnsOfThisStep() {
        // STEP.get() creates an empty Step the first time a thread asks, so this returns null
        // rather than failing.
        final Guarded guarded = STEP.get().guarded;
        return guarded == null ? null : guarded.columns;
    }

    /**
     * Per thread, so chunks whose surface is applied on different threads keep separate marks and
     * shortcuts.
     */
    private static final ThreadLocal<Step> STEP = ThreadLocal.withInitial(Step::new);

    /**
     * The inspectable form of a surface rule source, as far as this class reads
     * it: a sequence of conditioned steps.
     */
    public interface SequenceSource {
        List<class_6686.class_6708> pregen$sequence();
    }

    public interface TestSource {
        class_6686.class_6693 pregen$ifTrue();
        class_6686.class_6708 pregen$thenRun();
    }

    public interface GradientSource {
        class_5843 pregen$trueAtAndBelow();
        class_5843 pregen$falseAtAndAbove();
    }

    public interface BlockSource {
        class_2680 pregen$resultState();
    }

    public interface FloorColumn {
        /** The height below which the column pass has already handled the surface. */
        int pregen$floor();
    }

    /** The context methods this class uses on a surface rule context. */
    public interface RulesContext {
        int pregen$minSurfaceLevel();

        int pregen$blockY();

        /** Moves the context to the given block height. */
        void pregen$atHeight(int blockY);

        /** The chunk the rules are being run for. */
        class_2791 pregen$chunk();

        class_5868 pregen$generationContext();

        class_6724 pregen$system();

        /** Hands this chunk's column writer, or null, to the context. */
        void pregen$setDeepColumns(Columns columns);
    }

    /**
     * What was read from a rule sequence: the positions of its gradient steps,
     * their gradients and the blocks they place.
     */
    private static final class Plan {
        final List<class_6686.class_6708> sequence;

        /** Position of each gradient step in the sequence. */
        final int[] index;

        final GradientSource[] gradients;

        final class_2680[] states;

        /** How many chunks have been fully checked without a mismatch. */
        final AtomicInteger verified = new AtomicInteger();

        /** Set after a mismatch: from then on the shortcut is not used for this rule source. */
        volatile boolean broken;

        Plan(final List<class_6686.class_6708> sequence, final int[] index, final GradientSource[] gradients, final class_2680[] states) {
            this.sequence = sequence;
            this.index = index;
            this.gradients = gradients;
            this.states = states;
        }
    }

    // Read results per rule source, keyed by identity; the map is cleared
    // wholesale once it grows past 64 entries.
    private static final Map<class_6686.class_6708, Object> PLANS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Stored for sources that cannot use the shortcut, so they are not read again; null from the
     * map means not read yet.
     */
    private static final Object NONE = new Object();

    /**
     * Marks the rule source about to be applied on this thread; nothing is
     * marked while the shortcut is off.
     */
    public static void begin(final class_6686.class_6708 top) {
        final Step step = STEP.get();
        // The flag is read once per chunk here; turning it off takes effect from the next begin.
        step.top = enabled ? top : null;
        // Cleared so that guard builds at most one Guarded between begin and end.
        step.guarded = null;
    }

    /** Clears the mark and records the outcome of this chunk's shortcut. */
    public static void end() {
        final Step step = STEP.get();
        final Guarded guarded = step.guarded;
        // Both fields are cleared before finished runs, so the thread's mark is gone even if
        // finished throws.
        step.top = null;
        step.guarded = null;
        if (guarded != null) {
            guarded.finished();
        }
    }

    /** Per-thread state while one surface rule source is applied. */
    private static final class Step {
        class_6686.class_6708 top;
        Guarded guarded;
    }

    private static Object plan(final class_6686.class_6708 src) {
        Object plan = PLANS.get(src);
        if (plan == null) {
            plan = read(src);
            // The size is checked before the put, so the map holds at most 65 entries. Clearing
            // also drops every plan's verified count, so those sources are checked again from
            // zero.
            if (PLANS.size() > 64) {
                PLANS.clear();
            }
            PLANS.put(src, plan);
        }
        return plan;
    }

    private static Object read(final class_6686.class_6708 src) {
        if (src instanceof SequenceSource seq) {
            final List<class_6686.class_6708> sequence = seq.pregen$sequence();
            // Compared by identity below: only this exact condition instance counts as the
            // below-ground guard.
            final class_6686.class_6693 belowGround = method_39473();
            final int[] index = new int[sequence.size()];
            final GradientSource[] gradients = new GradientSource[sequence.size()];
            final class_2680[] states = new class_2680[sequence.size()];
            int n = 0;
            boolean guarded = false;
            // Gradient steps are kept in sequence order; below() and certain() rely on the first
            // reaching step deciding.
            for (int i = 0; i < sequence.size(); i++) {
                final class_6686.class_6708 step = sequence.get(i);
                if (!(step instanceof TestSource test)) {
                    return NONE;
                }
                final class_6686.class_6693 condition = test.pregen$ifTrue();
                // The guard step is not recorded; only its presence anywhere in the sequence is
                // required.
                if (condition == belowGround) {
                    guarded = true;
                } else if (!(condition instanceof GradientSource gradient)
                        || !(test.pregen$thenRun() instanceof BlockSource block)
                        || block.pregen$resultState() == null) {
                    // a step of any other shape may place blocks we cannot predict
                    return NONE;
                } else {
                    index[n] = i;
                    gradients[n] = gradient;
                    states[n] = block.pregen$resultState();
                    n++;
                }
            }
            if (!guarded) {
                // the shortcut is only valid where a below-ground step exists
                return NONE;
            }
            // Trimmed to the n gradient steps. n may be 0, which gives a plan whose shortcut never
            // places a block.
            return new Plan(sequence, Arrays.copyOf(index, n), Arrays.copyOf(gradients, n), Arrays.copyOf(states, n));
        }
        return NONE;
    }

    /**
     * Returns the rule to run for this chunk: a {@link Guarded} shortcut when the
     * marked rule source is the one being built and its plan is usable, and the
     * full rule otherwise.
     */
    static class_6686.class_6715 guard(final List<class_6686.class_6708> sequence, final class_6686.class_6715[] rules, final class_6686.class_6715 full, final class_6686.class_6694 context) {
        final Step step = STEP.get();
        final class_6686.class_6708 top = step.top;
        // Only the marked source's own list (by identity) is guarded, and only once per begin; any
        // other sequence built meanwhile gets the full rule.
        if (top == null || step.guarded != null
                || !(top instanceof SequenceSource seq) || seq.pregen$sequence() != sequence) {
            return full;
        }
        // Contexts without the RulesContext methods, or a world where the compat check refuses,
        // keep the full rule.
        if (!((Object) context instanceof RulesContext rulesContext) || !WorldgenCompat.deepSurfaceAllowed()) {
            return full;
        }
        final Object found = plan(top);
        if (!(found instanceof Plan plan) || plan.broken) {
            return full;
        }
        final class_6686.class_6715[] stepRules = new class_6686.class_6715[plan.index.length];
        final int[] minY = new int[plan.index.length];
        final int[] maxY = new int[plan.index.length];
        final class_5868 generationContext = rulesContext.pregen$generationContext();
        for (int i = 0; i < stepRules.length; i++) {
            // Rules are indexed by sequence position; a step without a built rule makes the whole
            // chunk use the full rule.
            stepRules[i] = rules[plan.index[i]];
            if (stepRules[i] == null) {
                return full;
            }
            // Limits are resolved against this chunk's generation context, so they are resolved
            // again for every chunk.
            minY[i] = plan.gradients[i].pregen$trueAtAndBelow().method_33844(generationContext);
            maxY[i] = plan.gradients[i].pregen$falseAtAndAbove().method_33844(generationContext);
        }
        // A plan's count only grows in finished, so chunks started while fewer than 16 have
        // finished are all checked.
        final boolean verify = verifyAll || plan.verified.get() < VERIFY_CHUNKS;
        // chunks that are still being checked are not written in bulk
        final Columns columns = verify ? null : Columns.of(rulesContext, minY, maxY, plan.states, stepRules);
        final Guarded guarded = new Guarded(plan, rulesContext, full, stepRules, minY, maxY, verify, columns);
        step.guarded = guarded;
        // Handed over on every guarded chunk, null included, so a writer from an earlier chunk is
        // replaced.
        rulesContext.pregen$setDeepColumns(columns);
        return guarded;
    }

    // The first gradient step whose certain range holds currentY decides;
    // steps whose transition band holds it are asked along the way.
    private static class_2680 below(final int x, final int y, final int z, final int currentY, final int[] minY, final int[] maxY, final class_2680[] states, final class_6686.class_6715[] rules) {
        for (int n = 0; n < minY.length; n++) {
            // At or below trueAtAndBelow the step certainly holds. Between the two limits its rule
            // is asked, and a null answer moves on to the next step. With limits 0 and 8: y = -3
            // gives states[n], y = 5 asks the rule, y = 8 skips the step.
            if (currentY <= minY[n]) {
                return states[n];
            }
            if (currentY < maxY[n]) {
                final class_2680 state = rules[n].tryApply(x, y, z);
                if (state != null) {
                    return state;
                }
            }
        }
        // No gradient step places a block here.
        return null;
    }

    private static final class Guarded implements class_6686.class_6715 {
        private final Plan plan;
        private final RulesContext context;
        private final class_6686.class_6715 full;
        private final class_6686.class_6715[] stepRules;
        private final int[] minY;
        private final int[] maxY;
        private final boolean verify;
        private final Columns columns;
        private boolean mismatch;

        Guarded(final Plan plan, final RulesContext context, final class_6686.class_6715 full, final class_6686.class_6715[] stepRules, final int[] minY, final int[] maxY, final boolean verify, final Columns columns) {
            this.plan = plan;
            this.context = context;
            this.full = full;
            this.stepRules = stepRules;
            this.minY = minY;
            this.maxY = maxY;
            this.verify = verify;
            this.columns = columns;
        }

        @Override
        public class_2680 tryApply(final int x, final int y, final int z) {
            final RulesContext c = this.context;
            final int blockY = c.pregen$blockY();
            // Once a mismatch is found, the rest of this chunk uses only the full rules.
            if (mismatch || blockY >= c.pregen$minSurfaceLevel()) {
                // at or above the preliminary surface the full rules decide
                return full.tryApply(x, y, z);
            }
            final class_2680 fast = below(x, y, z, blockY, minY, maxY, plan.states, stepRules);
            if (!verify) {
                return fast;
            }
            final class_2680 slow = full.tryApply(x, y, z);
            // Identity comparison; block states are shared instances, so equal states compare
            // equal this way.
            if (slow != fast) {
                // Minecraft's answer is used; the shortcut is turned off for this rule source
                mismatch = true;
                MISMATCHES.increment();
                // Checked first so the warning is normally logged once per plan rather than once
                // per chunk.
                if (!plan.broken) {
                    plan.broken = true;
                    PreGenMod.LOGGER.warn("[PreGen] Surface shortcut below the ground turned off: Minecraft's rules place {} at [{}, {}, {}] where the shortcut expected {}. The world is not affected (Minecraft's answer is the one used); please report this with your mod list.", slow, x, y, z, fast);
                }
            }
            return slow;
        }

        void finished() {
            // A chunk that mismatched is not counted toward the checks, and its plan is already
            // broken.
            if (verify) {
                if (!mismatch) {
                    plan.verified.incrementAndGet();
                    VERIFIED_CHUNKS.increment();
                }
            } else {
                SHORTENED_CHUNKS.increment();
                if (columns != null) {
                    // Blocks written by the column pass are only added to the total when the chunk
                    // ends.
                    BULK_BLOCKS.add(columns.written);
                }
            }
        }
    }

    /**
     * Writes a chunk's deep surface blocks column by column, directly into its
     * sections: the runs of heights where one gradient step is certain to place
     * its block, and, when {@link #floorEnabled} allows it, the heights where a
     * step may still apply. Only positions holding the default block are
     * replaced.
     */
    public static final class Columns {
        private final RulesContext context;
        private final class_2839 chunk;
        private final class_2680 defaultBlock;
        private final int[] low;
        private final int[] high;
        private final class_2680[] states;
        /** Heights, ascending, where no block is certain but a gradient step may still apply. */
        private final int[] drawn;
        /** The planned steps' limits, blocks and rules, for deciding the {@link #drawn} heights. */
        private final int[] trueAt;
        private final int[] falseAt;
        private final class_2680[] ruleStates;
        private final class_6686.class_6715[] heightRules;
        /**
         * Number of blocks replaced in this chunk, added to BULK_BLOCKS by Guarded.finished.
         */
        private long written;

        /** The height below which the last column has been handled. */
        public int floor = Integer.MIN_VALUE;

        private Columns(final RulesContext context, final class_2839 chunk, final class_2680 defaultBlock, final int[] low, final int[] high, final class_2680[] states, final int[] drawn, final int[] trueAt, final int[] falseAt, final class_2680[] ruleStates, final class_6686.class_6715[] heightRules) {
            this.context = context;
            this.chunk = chunk;
            this.defaultBlock = defaultBlock;
            this.low = low;
            this.high = high;
            this.states = states;
            this.drawn = drawn;
            this.trueAt = trueAt;
            this.falseAt = falseAt;
            this.ruleStates = ruleStates;
            this.heightRules = heightRules;
        }

        static Columns of(final RulesContext context, final int[] minY, final int[] maxY, final class_2680[] states, final class_6686.class_6715[] stepRules) {
            final class_2791 access = context.pregen$chunk();
            // Only this exact chunk class is written directly.
            if (access.getClass() != class_2839.class) {
                return null;
            }
            final class_2839 chunk = (class_2839) access;
            final class_2806 status = chunk.method_12009();
            if (status.method_12165(class_2806.field_44633)) {
                return null;
            }
            // every heightmap of this status must already exist
            final EnumSet<class_2902.class_2903> heightmaps = status.method_12160();
            for (class_2902.class_2903 type : heightmaps) {
                if (!chunk.method_39295(type)) {
                    return null;
                }
            }
            final class_2680 defaultBlock = ((SurfaceSystemAccessor) context.pregen$system()).pregen$getDefaultBlock();
            final int min = class_4076.method_18688(chunk.method_31604(0));
            final int top = min + chunk.method_32890() * 16 - 1;
            // At most 8 certain runs are kept; further runs are not written in bulk.
            int[] low = new int[8];
            int[] high = new int[8];
            class_2680[] runStates = new class_2680[8];
            int n = 0;
            class_2680 run = null;
            int runLow = 0;
            // Starts one below min, so with no gradient steps the loop only visits y = min and
            // closes nothing.
            int highest = min - 1;
            // above the highest limit no gradient step reaches
            for (int maxLimit : maxY) {
                highest = Math.max(highest, maxLimit);
            }
            highest = Math.min(highest, top);
            // Runs one past highest with a null state there, so the last run is closed and
            // recorded.
            for (int y = min; y <= highest + 1; y++) {
                final class_2680 state = y <= highest ? certain(y, minY, maxY, states) : null;
                if (state != run) {
                    // Runs of null and runs whose block cannot be written directly are dropped
                    // rather than recorded.
                    if (run != null && n < low.length && sameWrite(defaultBlock, run, heightmaps)) {
                        low[n] = runLow;
                        high[n] = y - 1;
                        runStates[n++] = run;
                    }
                    run = state;
                    runLow = y;
                }
            }
            if (n == 0) {
                return null;
            }
            // the uncertain heights are only handled when every step's block may be written directly
            boolean floor = floorEnabled;
            for (class_2680 state : states) {
                floor &= sameWrite(defaultBlock, state, heightmaps);
            }
            int[] drawn = null;
            if (floor) {
                // Math.max guards highest < min, which would otherwise give a negative size.
                drawn = new int[Math.max(0, highest - min + 1)];
                int m = 0;
                for (int y = min; y <= highest; y++) {
                    // Drawn heights are those where no block is certain but some step's band still
                    // reaches.
                    if (certain(y, minY, maxY, states) == null && mayHold(y, maxY)) {
                        drawn[m++] = y;
                    }
                }
                drawn = Arrays.copyOf(drawn, m);
            }
            return new Columns(context, chunk, defaultBlock, Arrays.copyOf(low, n), Arrays.copyOf(high, n),
                    Arrays.copyOf(runStates, n), drawn,
                    minY, maxY, states, stepRules);
        }

        /** Whether some gradient step may still apply at this height. */
        private static boolean mayHold(final int y, final int[] maxY) {
            for (int maxLimit : maxY) {
                // Same strict bound as the band test in below().
                if (y < maxLimit) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Whether {@code run} may be written directly over {@code defaultBlock}:
         * different non-air blocks without fluid, no block entity in {@code run},
         * and both counted by every heightmap of the chunk's status.
         */
        private static boolean sameWrite(final class_2680 defaultBlock, final class_2680 run, final EnumSet<class_2902.class_2903> heightmaps) {
            if (defaultBlock == run || defaultBlock.method_26215() || run.method_26215()) {
                return false;
            }
            if (!defaultBlock.method_26227().method_15769() || !run.method_26227().method_15769() || run.method_31709()) {
                return false;
            }
            for (class_2902.class_2903 type : heightmaps) {
                // With both blocks counted by every heightmap, swapping one for the other leaves
                // each heightmap's height unchanged.
                if (!type.method_16402().test(defaultBlock) || !type.method_16402().test(run)) {
                    return false;
                }
            }
            return true;
        }

        /** The block the first step reaching {@code y} is sure to place, or null when none is certain. */
        private static class_2680 certain(final int y, final int[] minY, final int[] maxY, final class_2680[] states) {
            for (int n = 0; n < minY.length; n++) {
                if (y <= minY[n]) {
                    // reached first: whatever it is, it is that block
                    return states[n];
                }
                if (y < maxY[n]) {
                    // this rule answers along the way; no single block may be assumed
                    return null;
                }
            }
            // untouched by every rule: nothing to write
            return null;
        }

        /**
         * Writes one column below the preliminary surface: first the certain
         * runs, then the heights where a gradient step may still apply.
         */
        public void column(final int blockX, final int blockZ) {
            // Only heights strictly below this column's preliminary surface are written.
            final int above = this.context.pregen$minSurfaceLevel() - 1;
            // In-section coordinates; the mask also works for negative blocks, e.g. -1 & 15 = 15.
            final int cx = blockX & 15;
            final int cz = blockZ & 15;
            for (int n = 0; n < this.low.length; n++) {
                // Each run is clipped at the surface; a run starting above it is skipped.
                final int until = Math.min(this.high[n], above);
                if (until >= this.low[n]) {
                    replace(cx, cz, this.low[n], until, this.states[n]);
                }
            }
            if (this.drawn == null) {
                return;
            }
            final class_2839 chunk = this.chunk;
            final class_2680 defaultBlock = this.defaultBlock;
            for (int y : this.drawn) {
                // The drawn heights ascend, so the first one above the surface ends the loop.
                if (y > above) {
                    break;
                }
                final class_2826 section = chunk.method_38259(chunk.method_31602(y));
                if (!section.method_38292() && section.method_12254(cx, y & 15, cz) == defaultBlock) {
                    // Moved first because the rules read the context's height.
                    this.context.pregen$atHeight(y);
                    final class_2680 state = below(blockX, y, blockZ, y, this.trueAt, this.falseAt, this.ruleStates, this.heightRules);
                    if (state != null && state != defaultBlock) {
                        section.method_12256(cx, y & 15, cz, state, false);
                        this.written++;
                    }
                }
            }
            // everything below the preliminary surface in this column is done
            this.floor = above + 1;
        }

        private void replace(final int cx, final int cz, final int fromY, final int tillY, final class_2680 state) {
            final class_2839 chunk = this.chunk;
            final class_2680 defaultBlock = this.defaultBlock;
            int changed = 0;
            int y = fromY;
            while (y <= tillY) {
                // y | 15 is the top of y's section: y = 37 gives 47, y = -5 gives -1.
                final int sectionEnd = Math.min(tillY, y | 15);
                final class_2826 section = chunk.method_38259(chunk.method_31602(y));
                // an empty section holds no default block to replace
                if (!section.method_38292()) {
                    // A non-negative result is the number of blocks replaced; a negative one
                    // leaves the range to the block-by-block loop below.
                    final int fast = BlockBits.replaceColumn(section, cx, cz, y & 15, sectionEnd & 15, defaultBlock, state);
                    if (fast >= 0) {
                        changed += fast;
                    } else {
                        for (int dy = y; dy <= sectionEnd; dy++) {
                            if (section.method_12254(cx, dy & 15, cz) == defaultBlock) {
                                section.method_12256(cx, dy & 15, cz, state, false);
                                changed++;
                            }
                        }
                    }
                }
                // Continues at the bottom of the next section.
                y = sectionEnd + 1;
            }
            this.written += changed;
        }
    }

    public static long[] counts() {
        // Order: bulk blocks, shortened chunks, verified chunks, mismatches.
        return new long[]{BULK_BLOCKS.sum(), SHORTENED_CHUNKS.sum(), VERIFIED_CHUNKS.sum(), MISMATCHES.sum()};
    }
}
