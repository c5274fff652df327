/*
 * Decides, from the Mixin registry, which of this mod's terrain shortcuts may run alongside other
 * mods' mixins. Each check reads ClassInfo's private set of mixins registered on some target
 * classes, drops this mod's own config, fixed lists of harmless mixins and those declared
 * compatible at runtime, and reports the configs that remain; an empty result allows the shortcut.
 * changeReason reads a mixin's class node with ASM to tell a behavioural change from mixins that
 * only add members or access, so some checks ignore purely structural mixins. Most results are
 * cached in volatile fields on first use, so runtime declarations must come before those checks
 * run. Any read failure yields an "unknown (...)" entry, which blocks the shortcut.
 */
package com.example.pregen;

import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2794;
import net.minecraft.class_2804;
import net.minecraft.class_2826;
import net.minecraft.class_2834;
import net.minecraft.class_2841;
import net.minecraft.class_2902;
import net.minecraft.class_2919;
import net.minecraft.class_3122;
import net.minecraft.class_3227;
import net.minecraft.class_3233;
import net.minecraft.class_3508;
import net.minecraft.class_3547;
import net.minecraft.class_3552;
import net.minecraft.class_3556;
import net.minecraft.class_3558;
import net.minecraft.class_3560;
import net.minecraft.class_3568;
import net.minecraft.class_3569;
import net.minecraft.class_3572;
import net.minecraft.class_3754;
import net.minecraft.class_3898;
import net.minecraft.class_4538;
import net.minecraft.class_4543;
import net.minecraft.class_5817;
import net.minecraft.class_6350;
import net.minecraft.class_6502;
import net.minecraft.class_6564;
import net.minecraft.class_6568;
import net.minecraft.class_6582;
import net.minecraft.class_6686;
import net.minecraft.class_6724;
import net.minecraft.class_6916;
import net.minecraft.class_6955;
import net.minecraft.class_8528;
import net.minecraft.class_9310;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.refmap.IReferenceMapper;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Finds other mods that change how the terrain is generated, so the
 * shortcut paths can be skipped when using them would break those mods.
 *
 * <p>Also decides whether terrain goes through the fused path at all.
 * The choice is made from the registered mixins of the targeted classes;
 * anything that cannot be read is reported as an unknown change.
 */
public final class WorldgenCompat {

    /** This mod's own Mixin config. */
    private static final String OWN_MIXIN_CONFIG = "pregen.mixins.json";

    /**
     * Each volatile Boolean cache here and below is null until its check first runs, then holds
     * the result for the rest of the run; two threads racing on first use may both run the check
     * and both write the field.
     */
    private static volatile Boolean aquiferOptimizationAllowed;
    private static volatile Boolean fastNoiseFillAllowed;

    /** Configs whose mixins leave the noise fill's result unchanged. */
    private static final Set<String> FILL_NEUTRAL_CONFIGS = Set.of("fabric-biome-api-v1.mixins.json");

    /** Mixins that touch the noise fill's classes without changing what it computes. */
    private static final Set<String> FILL_NEUTRAL_MIXINS = Set.of(
            "net.caffeinemc.mods.lithium.mixin.gen.cached_generator_settings.NoiseBasedChunkGeneratorMixin",
            "me.jellysquid.mods.lithium.mixin.gen.cached_generator_settings.NoiseChunkGeneratorMixin",
            "com.abdelaziz.canary.mixin.gen.cached_generator_settings.NoiseBasedChunkGeneratorMixin",
            "com.ishland.c2me.base.mixin.access.IAquiferSamplerImpl",
            "com.ishland.c2me.base.mixin.access.IChunkNoiseSampler",
            "com.ishland.c2me.base.mixin.access.IChunkNoiseSamplerDensityInterpolator",
            "com.ishland.c2me.base.mixin.access.INoiseChunkGenerator",
            "com.ishland.c2me.base.mixin.access.IStructureWeightSampler",
            "com.ishland.c2me.fixes.worldgen.threading_issues.mixin.threading.MixinNoiseChunkGenerator",
            "com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
            "com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer.MixinAquiferSamplerImpl",
            "com.ishland.c2me.opts.worldgen.vanilla.mixin.structure_weight_sampler.MixinStructureWeightSampler",
            "com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator");

    /** C2ME's density function compiler config. */
    private static final String C2ME_DFC_CONFIG = "c2me-opts-dfc.mixins.json";

    /** Mixins that never count as a change, whatever they target. */
    private static final Set<String> NEUTRAL_MIXINS = Set.of(
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.NoiseBasedChunkGeneratorMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.NoiseChunkMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.MaterialRuleListMixin",
            "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ChunkMapLoadMixin");

    /** Mixins on the chunk generator that stay correct when features are placed in parallel. */
    private static final Set<String> PARALLEL_SAFE_FEATURE_MIXINS = Set.of(
            "com.gregtechceu.gtceu.core.mixins.ChunkGeneratorMixin",
            "dev.superchunk.mixin.MixinChunkGeneratorDecorationStepCache",
            "dev.superchunk.mixin.MixinFeatureOutsideRegion");

    /** Mixins on the steps the fused path replaces that it stays compatible with. */
    private static final Set<String> FUSED_COMPATIBLE_MIXINS = Set.of(
            "dev.superchunk.com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
            "dev.superchunk.com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator",
            "dev.superchunk.mixin.MixinPlainWorldgenRandomSites",
            "dev.superchunk.mixin.MixinNoiseBasedChunkGeneratorGpuSeam",
            "com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
            "com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator");

    /** Mixins on surface rules and biome lookups that give the same results. */
    private static final Set<String> SURFACE_EQUIVALENT_MIXINS = Set.of(
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.SurfaceSystemMixin",
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.BiomeConditionSourceMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SequenceRuleMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SurfaceRulesMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SurfaceRulesContextMixin",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRuleContext",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRulesSequenceBlockStateRule",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRulesSequenceMaterialRule",
            "com.ishland.c2me.opts.natives_math.mixin.MixinBiomeAccess");
    /**
     * These method-name sets mix plain names with method_ names; a mixin counts when its selector
     * or method name matches either form.
     */
    private static final Set<String> SURFACE_CONTEXT_METHODS = Set.of("<init>", "updateY", "method_39073");
    private static final Set<String> SURFACE_STEP_METHODS = Set.of("buildSurface", "method_39106");
    private static final Set<String> BIOME_LOOKUP_METHODS = Set.of("getBiome", "method_22393");
    private static final Set<String> NOISE_BIOME_METHODS = Set.of("getNoiseBiome", "getBiomeManager", "method_16359",
            "method_22385");
    private static final List<String> BIOME_CONDITION_CLASSES = List.of(
            "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource$1BiomeCondition",
            "net.minecraft.class_6686$class_6689$class_6690");
    private static volatile Boolean surfaceShortcutsAllowed;
    private static final Set<String> DEEP_SURFACE_CONTEXT_METHODS = Set.of("updateXZ", "getMinSurfaceLevel",
            "method_39072", "method_39551");
    private static final Set<String> DEEP_SURFACE_STEP_METHODS = Set.of("getSurfaceDepth", "method_39552");
    private static final List<String> GRADIENT_CONDITION_CLASSES = List.of(
            "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource$1VerticalGradientCondition",
            "net.minecraft.class_6686$class_6775$class_6776");
    private static volatile Boolean deepSurfaceAllowed;
    private static volatile Boolean paletteGrowthAllowed;
    private static volatile Boolean oreHeightsAllowed;
    private static volatile Boolean blockBitsAllowed;
    /**
     * Matched against mixins on three nested classes of class_6916 in noiseChunkWrapAllowed.
     */
    private static final Set<String> ROUTER_MAPPING_METHODS = Set.of("mapAll", "method_40469", "method_41530");
    private static volatile Boolean noiseChunkWrapAllowed;
    /**
     * Each of these classes is checked for any behavioural change, with no method filter, in
     * parallelLightAllowed.
     */
    private static final List<Class<?>> LIGHT_ENGINE_CLASSES = List.of(class_3568.class, class_3558.class,
            class_3552.class, class_3572.class, class_3560.class, class_3547.class, class_3569.class, class_3556.class,
            class_8528.class, class_2804.class, class_3227.class);
    private static final Set<String> LIGHT_EQUIVALENT_MIXINS = Set.of(
            "com.ishland.c2me.fixes.worldgen.threading_issues.mixin.threading.MixinLightStorage",
            "com.ishland.c2me.threading.lighting.mixin.MixinServerLightingProvider");
    private static volatile Boolean parallelLightAllowed;

    /** Mixin class -> who declared it compatible. */
    private static final Map<String, String> DECLARED_COMPATIBLE = new ConcurrentHashMap<>();

    /** Mod id -> why it needs Minecraft's own terrain steps. */
    private static final Map<String, String> MINECRAFT_TERRAIN_REQUESTS = new ConcurrentHashMap<>();

    /** Whether terrain goes through the fused path, and why. */
    public record TerrainChoice(boolean fused, String reason) {}

    /**
     * Trims the name and ignores null or blank ones; a later declaration for the same mixin
     * replaces the recorded declarer. Declared mixins stop counting in every check that goes
     * through neutral, and in featurePlacementMixins.
     */
    static void declareCompatibleMixin(String mixinClassName, String declaredBy) {
        if (mixinClassName != null && !mixinClassName.isBlank()) {
            DECLARED_COMPATIBLE.put(mixinClassName.trim(), declaredBy);
        }
    }

    /**
     * A null reason is stored as an empty string because ConcurrentHashMap rejects null values.
     * Any entry makes chooseTerrainPath pick Minecraft's own steps when the setting is neither
     * VANILLA nor FUSED, but a forced FUSED setting ignores it.
     */
    static void requireMinecraftTerrain(String modId, String reason) {
        if (modId != null && !modId.isBlank()) {
            MINECRAFT_TERRAIN_REQUESTS.put(modId.trim(), reason == null ? "" : reason);
        }
    }

    /**
     * Shared filter for foreignMixinConfigs and changingMixinConfigs: the fixed list applies
     * whatever the target, and the declarations map is read live, so a later declaration only
     * affects checks that have not yet cached a result.
     */
    private static boolean neutral(String mixinClassName) {
        return NEUTRAL_MIXINS.contains(mixinClassName) || DECLARED_COMPATIBLE.containsKey(mixinClassName);
    }

    private WorldgenCompat() {}

    /**
     * Tests run in a fixed order and the first match decides. Example: setting FUSED with a
     * subclass of class_3754 returns fused, because the exact-class test only runs afterwards;
     * under any other non-VANILLA setting that subclass is rejected as custom. There, a mod
     * request also wins over mixin analysis, and fused is picked only when terrainMixinConfigs
     * finds nothing. The result is not cached, so each call rescans the mixins.
     */
    static TerrainChoice chooseTerrainPath(class_2794 generator, PreGenConfig.TerrainPipeline setting) {
        if (setting == PreGenConfig.TerrainPipeline.VANILLA) {
            return new TerrainChoice(false, "terrain_pipeline=vanilla in config");
        }
        if (!(generator instanceof class_3754)) {
            return new TerrainChoice(false,
                    "generator " + generator.getClass().getName() + " is not noise-based");
        }
        if (setting == PreGenConfig.TerrainPipeline.FUSED) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = terrainMixinConfigs(details);
            if (foreign.isEmpty()) {
                return new TerrainChoice(true, "terrain_pipeline=fused in config");
            }
            // A forced fused setting never falls back; the foreign configs are only logged as a
            // warning.
            PreGenMod.LOGGER.warn("[PreGen] terrain_pipeline=fused is forced although other mods modify terrain generation {}: their changes are skipped and the terrain can come out wrong. terrain_pipeline=auto avoids this. Skipped: {}",
                    foreign, details);
            return new TerrainChoice(true,
                    "terrain_pipeline=fused in config, skipping other mods' terrain changes " + foreign);
        }
        if (generator.getClass() != class_3754.class) {
            return new TerrainChoice(false, "custom generator " + generator.getClass().getName());
        }
        if (!MINECRAFT_TERRAIN_REQUESTS.isEmpty()) {
            // TreeMap sorts by mod id, so the reason text does not depend on the order requests
            // arrived.
            return new TerrainChoice(false, "requested by " + new TreeMap<>(MINECRAFT_TERRAIN_REQUESTS));
        }
        if (!DECLARED_COMPATIBLE.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Mixins their mods declare compatible: {}", new TreeMap<>(DECLARED_COMPATIBLE));
        }
        List<String> details = new ArrayList<>();
        // details collects one line per changing mixin for the log, while foreign holds the
        // deduplicated config names used in the reason.
        Set<String> foreign = terrainMixinConfigs(details);
        if (!foreign.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Terrain changes of other mods that the fused path would skip: {}", details);
            return new TerrainChoice(false, "other mods modify terrain generation " + foreign);
        }
        return new TerrainChoice(true, "vanilla noise generator, no other mod changes the steps it replaces");
    }

    /** Generator methods the fused path does not call. */
    static final Set<String> FUSED_SKIPPED_GENERATOR_METHODS = Set.of("createBiomes", "fillFromNoise", "method_38275",
            "method_38333", "method_12088", "method_38332");
    /** Chunk status steps the fused path does not run. */
    static final Set<String> FUSED_SKIPPED_STEPS = Set.of("generateBiomes", "generateNoise", "method_57605",
            "method_57607", "method_57599");
    private static volatile List<String> featurePlacementMixins;

    /**
     * Same scan without collecting per-mixin details.
     */
    static Set<String> terrainMixinConfigs() {
        return terrainMixinConfigs(null);
    }

    /**
     * Unions the configs that change the skipped generator methods on class_3754 with those
     * changing the skipped steps on class_9310; the TreeSet sorts them and drops a config that
     * touches both. Both scans use FUSED_COMPATIBLE_MIXINS as the compatible list and append to
     * the same details list.
     */
    static Set<String> terrainMixinConfigs(List<String> details) {
        Set<String> foreign = new TreeSet<>(changingMixinConfigs(class_3754.class, FUSED_SKIPPED_GENERATOR_METHODS,
                details));
        foreign.addAll(changingMixinConfigs(class_9310.class, FUSED_SKIPPED_STEPS, details));
        return foreign;
    }

    /**
     * Any mixin on class_6350.class_5832 from another config disables the aquifer shortcut,
     * whether or not it changes behaviour; the check and its single log line run once per cache
     * fill.
     */
    public static boolean aquiferOptimizationAllowed() {
        Boolean allowed = aquiferOptimizationAllowed;
        if (allowed == null) {
            List<String> foreign = foreignMixinConfigs(class_6350.class_5832.class);
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Aquifer shortcut disabled: other mods modify aquifers {}", foreign);
            }
            aquiferOptimizationAllowed = allowed;
        }
        return allowed;
    }

    public static boolean fastNoiseFillAllowed() {
        Boolean allowed = fastNoiseFillAllowed;
        if (allowed == null) {
            // Collects configs with any mixin on the seven listed classes, treating
            // FILL_NEUTRAL_MIXINS as harmless per mixin, then removes whole configs listed in
            // FILL_NEUTRAL_CONFIGS. Example: if the only hit comes from a config in
            // FILL_NEUTRAL_CONFIGS, foreign ends up empty and the fill stays allowed.
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : List.of(class_3754.class, class_6568.class, class_6568.class_5917.class,
                    class_6350.class_5832.class, class_5817.class, class_6955.class, class_6582.class)) {
                foreign.addAll(foreignMixinConfigs(target, FILL_NEUTRAL_MIXINS));
            }
            foreign.removeAll(FILL_NEUTRAL_CONFIGS);
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Cell-skipping terrain fill disabled: other mods modify terrain noise {}",
                        foreign);
                // The extra hint is logged only when the density function compiler config is the
                // sole blocker; with any other config also present it is not shown.
                if (foreign.equals(Set.of(C2ME_DFC_CONFIG))) {
                    PreGenMod.LOGGER.info("[PreGen] With C2ME, set useDensityFunctionCompiler = false under [vanillaWorldGenOptimizations] in config/c2me.toml: pregeneration then uses the cell-skipping fill (faster than C2ME's compiled noise in this mod's tests).");
                }
            }
            fastNoiseFillAllowed = allowed;
        }
        return allowed;
    }

    public static boolean noiseChunkWrapAllowed() {
        Boolean allowed = noiseChunkWrapAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : List.of(class_6916.class_7051.class, class_6916.class_7076.class,
                    class_6916.class_7076.class_7135.class)) {
                foreign.addAll(changingMixinConfigs(target, ROUTER_MAPPING_METHODS, details));
            }
            if (!foreign.isEmpty()) {
                PreGenMod.LOGGER.info("[PreGen] Faster noise router building disabled: other mods modify density functions {}: {}",
                        foreign, details);
            }
            // Short-circuit: fastNoiseFillAllowed is consulted only when no config changes the
            // router mapping methods, and the wrap needs both to pass. Router changes are logged
            // even though the fill check may fail as well.
            allowed = foreign.isEmpty() && fastNoiseFillAllowed();
            noiseChunkWrapAllowed = allowed;
        }
        return allowed;
    }

    public static boolean parallelLightAllowed() {
        Boolean allowed = parallelLightAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            // A null method set counts any behavioural change on each light class, including field
            // writes from merged initializers and setter accessors.
            for (Class<?> target : LIGHT_ENGINE_CLASSES) {
                foreign.addAll(changingMixinConfigs(target, null, details, LIGHT_EQUIVALENT_MIXINS));
            }
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Lighting on the worker threads disabled: other mods modify the light engine {}: {}",
                        foreign, details);
            }
            parallelLightAllowed = allowed;
        }
        return allowed;
    }

    public static boolean surfaceShortcutsAllowed() {
        Boolean allowed = surfaceShortcutsAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            List<Class<?>> rules = new ArrayList<>();
            // Every nested class declared by class_6686 except the context class counts as a rule
            // class and is checked for any change; the context class is checked only for
            // SURFACE_CONTEXT_METHODS.
            for (Class<?> member : class_6686.class.getDeclaredClasses()) {
                if (member != SurfaceRulePruning.contextClass()) {
                    rules.add(member);
                }
            }
            foreign.addAll(changingMixinConfigs(SurfaceRulePruning.contextClass(), SURFACE_CONTEXT_METHODS, details,
                    SURFACE_EQUIVALENT_MIXINS));
            for (String name : BIOME_CONDITION_CLASSES) {
                try {
                    // The class is loaded without running its static initializer, through
                    // class_6686's loader; a name that fails to load is skipped.
                    rules.add(Class.forName(name, false, class_6686.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Only one of the names exists at runtime.
                }
            }
            for (Class<?> target : rules) {
                foreign.addAll(changingMixinConfigs(target, null, details, SURFACE_EQUIVALENT_MIXINS));
            }
            // The surface step and the three biome lookup classes are checked only for the listed
            // methods, all with SURFACE_EQUIVALENT_MIXINS as the compatible list.
            foreign.addAll(changingMixinConfigs(class_6724.class, SURFACE_STEP_METHODS, details,
                    SURFACE_EQUIVALENT_MIXINS));
            foreign.addAll(changingMixinConfigs(class_4543.class, BIOME_LOOKUP_METHODS, details,
                    SURFACE_EQUIVALENT_MIXINS));
            foreign.addAll(changingMixinConfigs(class_4538.class, NOISE_BIOME_METHODS, details,
                    SURFACE_EQUIVALENT_MIXINS));
            foreign.addAll(changingMixinConfigs(class_3233.class, NOISE_BIOME_METHODS, details,
                    SURFACE_EQUIVALENT_MIXINS));
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Surface rule shortcuts disabled: other mods modify surface rules or biome lookups {}: {}",
                        foreign, details);
            }
            surfaceShortcutsAllowed = allowed;
        }
        return allowed;
    }

    /**
     * As with aquifers, any mixin on either class blocks the ore height shortcut; the empty extra
     * set means only the shared neutral filter applies.
     */
    public static boolean oreHeightsAllowed() {
        Boolean allowed = oreHeightsAllowed;
        if (allowed == null) {
            Set<String> foreign = new TreeSet<>();
            foreign.addAll(foreignMixinConfigs(class_3122.class, Set.of()));
            foreign.addAll(foreignMixinConfigs(class_2902.class, Set.of()));
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Ore height shortcut disabled: other mods modify the ore feature or heightmaps {}",
                        foreign);
            }
            oreHeightsAllowed = allowed;
        }
        return allowed;
    }

    public static boolean paletteGrowthAllowed() {
        Boolean allowed = paletteGrowthAllowed;
        if (allowed == null) {
            Set<String> foreign = new TreeSet<>();
            Class<?> data = BlockBits.dataClass();
            // When BlockBits cannot supply its data class, a placeholder entry is added so the
            // shortcut is disabled rather than checked against nothing.
            if (data == null) {
                foreign.add("unknown (the container's data)");
            } else {
                foreign.addAll(foreignMixinConfigs(data, Set.of()));
            }
            for (Class<?> target : List.of(class_6564.class, class_2834.class, class_3508.class, class_6502.class)) {
                foreign.addAll(foreignMixinConfigs(target, Set.of()));
            }
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Palette growth shortcut disabled: other mods modify block containers {}",
                        foreign);
            }
            paletteGrowthAllowed = allowed;
        }
        return allowed;
    }

    public static boolean blockBitsAllowed() {
        Boolean allowed = blockBitsAllowed;
        if (allowed == null) {
            // Depends on paletteGrowthAllowed: when that is false this stays false without
            // scanning class_2826 and class_2841 and without a log line of its own. Calling this
            // first also fills the palette cache.
            allowed = paletteGrowthAllowed();
            if (allowed) {
                Set<String> foreign = new TreeSet<>();
                foreign.addAll(foreignMixinConfigs(class_2826.class, Set.of()));
                foreign.addAll(foreignMixinConfigs(class_2841.class, Set.of()));
                allowed = foreign.isEmpty();
                if (!allowed) {
                    PreGenMod.LOGGER.info("[PreGen] Writing runs of blocks at once disabled: other mods modify chunk sections {}",
                            foreign);
                }
            }
            blockBitsAllowed = allowed;
        }
        return allowed;
    }

    public static boolean deepSurfaceAllowed() {
        Boolean allowed = deepSurfaceAllowed;
        if (allowed == null) {
            // Same dependency on surfaceShortcutsAllowed; only when that passes are the deeper
            // context methods, the surface depth methods and the gradient condition class checked.
            allowed = surfaceShortcutsAllowed();
            if (allowed) {
                List<String> details = new ArrayList<>();
                Set<String> foreign = new TreeSet<>();
                foreign.addAll(changingMixinConfigs(SurfaceRulePruning.contextClass(), DEEP_SURFACE_CONTEXT_METHODS,
                        details, SURFACE_EQUIVALENT_MIXINS));
                foreign.addAll(changingMixinConfigs(class_6724.class, DEEP_SURFACE_STEP_METHODS, details,
                        SURFACE_EQUIVALENT_MIXINS));
                for (String name : GRADIENT_CONDITION_CLASSES) {
                    try {
                        foreign.addAll(changingMixinConfigs(Class.forName(name, false,
                                class_6686.class.getClassLoader()), null, details, SURFACE_EQUIVALENT_MIXINS));
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // Only one of the names exists at runtime.
                    }
                }
                allowed = foreign.isEmpty();
                if (!allowed) {
                    PreGenMod.LOGGER.info("[PreGen] Surface shortcut below the ground disabled: other mods modify the surface rules' context or height tests {}: {}",
                            foreign, details);
                }
            }
            deepSurfaceAllowed = allowed;
        }
        return allowed;
    }

    /** Configs whose mixins change how features are placed, so features cannot be placed in parallel. */
    public static List<String> featurePlacementMixins() {
        // Unlike the other checks this reads the registry set directly and filters on
        // PARALLEL_SAFE_FEATURE_MIXINS and declared mixins but not NEUTRAL_MIXINS; a mixin counts
        // only if one of its annotations names a feature placement method. A failure on one target
        // adds an unknown entry and the loop goes on with the next target. The cached list is an
        // unmodifiable, sorted copy.
        List<String> found = featurePlacementMixins;
        if (found == null) {
            Set<String> configs = new TreeSet<>();
            for (Class<?> target : List.of(class_2794.class, class_2919.class)) {
                try {
                    for (Object registered : (Set<?>) registeredMixins().get(classInfo(target))) {
                        IMixinInfo mixin = (IMixinInfo) registered;
                        String config = mixin.getConfig().getName();
                        if (!OWN_MIXIN_CONFIG.equals(config)
                                && !PARALLEL_SAFE_FEATURE_MIXINS.contains(mixin.getClassName())
                                && !DECLARED_COMPATIBLE.containsKey(mixin.getClassName())
                                && touchesFeaturePlacement(mixin)) {
                            configs.add(config);
                        }
                    }
                } catch (Throwable failure) {
                    configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
                }
            }
            found = List.copyOf(configs);
            featurePlacementMixins = found;
        }
        return found;
    }

    /**
     * Mixes readable, method_ and m_ style names; matched by mentionsFeaturePlacement.
     */
    private static final Set<String> FEATURE_PLACEMENT_METHODS = Set.of("applyBiomeDecoration", "method_12102",
            "m_213609_", "setFeatureSeed", "method_12664", "m_190064_");

    /**
     * Walks every method of the mixin's class node and both annotation lists, returning true at
     * the first annotation whose values anywhere mention a placement method; method bodies are not
     * inspected.
     */
    private static boolean touchesFeaturePlacement(IMixinInfo mixin) {
        ClassNode node = mixin.getClassNode(0);
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations : Arrays.asList(method.visibleAnnotations,
                    method.invisibleAnnotations)) {
                if (annotations == null) {
                    continue;
                }
                for (AnnotationNode annotation : annotations) {
                    if (mentionsFeaturePlacement(annotation.values)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recursive walk over ASM annotation values: strings are tested, nested annotations and lists
     * (including an annotation's own name/value list) are descended into, anything else is false.
     * A string matches a bare name, a name followed by "(", or a name after ";". Example:
     * "Lfoo/Bar;setFeatureSeed(JII)V" contains ";setFeatureSeed(" and matches, while
     * "setFeatureSeedX" does not.
     */
    private static boolean mentionsFeaturePlacement(Object value) {
        if (value instanceof String text) {
            for (String name : FEATURE_PLACEMENT_METHODS) {
                if (text.equals(name) || text.startsWith(name + "(") || text.contains(";" + name + "(")) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof AnnotationNode nested) {
            return mentionsFeaturePlacement(nested.values);
        }
        if (value instanceof List<?> list) {
            for (Object element : list) {
                if (mentionsFeaturePlacement(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as the two-argument form with no extra neutral mixins.
     */
    static List<String> foreignMixinConfigs(Class<?> target) {
        return foreignMixinConfigs(target, Set.of());
    }

    /** Configs of other mods with any mixin on the target. */
    static List<String> foreignMixinConfigs(Class<?> target, Set<String> alsoNeutral) {
        // Counts every mixin from another config that is not neutral, whether or not it changes
        // anything; each config appears once, in the order first met. On failure the "unknown
        // (...)" entry is appended after any configs already found, so callers see a non-empty
        // list and disable their shortcut.
        List<String> configs = new ArrayList<>();
        try {
            for (IMixinInfo mixin : mixinsTargeting(target)) {
                String config = mixin.getConfig().getName();
                if (!OWN_MIXIN_CONFIG.equals(config) && !neutral(mixin.getClassName())
                        && !alsoNeutral.contains(mixin.getClassName()) && !configs.contains(config)) {
                    configs.add(config);
                }
            }
        } catch (Throwable failure) {
            configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
        }
        return configs;
    }

    static List<String> changingMixinConfigs(Class<?> target, Set<String> methods) {
        return changingMixinConfigs(target, methods, null);
    }

    /**
     * Uses FUSED_COMPATIBLE_MIXINS as the compatible list; callers checking other areas pass their
     * own list to the private form.
     */
    static List<String> changingMixinConfigs(Class<?> target, Set<String> methods, List<String> details) {
        return changingMixinConfigs(target, methods, details, FUSED_COMPATIBLE_MIXINS);
    }

    /**
     * Configs of other mods whose mixins change the given methods of the
     * target (any method when {@code methods} is null). Each change found
     * is added to {@code details} when it is given.
     */
    private static List<String> changingMixinConfigs(Class<?> target, Set<String> methods, List<String> details,
            Set<String> compatible) {
        List<String> configs = new ArrayList<>();
        try {
            for (IMixinInfo mixin : mixinsTargeting(target)) {
                String config = mixin.getConfig().getName();
                if (!OWN_MIXIN_CONFIG.equals(config) && !neutral(mixin.getClassName())
                        && !compatible.contains(mixin.getClassName()) && (!configs.contains(config) || details != null)) {
                    String reason = changeReason(mixin, target, methods);
                    // A null reason means the mixin only adds members or touches other methods, so
                    // its config is not counted for it.
                    if (reason == null) {
                        continue;
                    }
                    if (!configs.contains(config)) {
                        configs.add(config);
                    }
                    if (details != null) {
                        details.add(mixin.getClassName() + " " + reason);
                    }
                }
            }
        } catch (Throwable failure) {
            // A failure abandons the rest of this target's scan and adds a single unknown entry.
            configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
        }
        return configs;
    }

    /** Annotations that add members or access without changing the target's code. */
    private static final Set<String> STRUCTURAL_ANNOTATIONS = Set.of("Lorg/spongepowered/asm/mixin/Shadow;",
            "Lorg/spongepowered/asm/mixin/Unique;", "Lorg/spongepowered/asm/mixin/Final;",
            "Lorg/spongepowered/asm/mixin/Mutable;", "Lorg/spongepowered/asm/mixin/Dynamic;",
            "Lorg/spongepowered/asm/mixin/gen/Accessor;", "Lorg/spongepowered/asm/mixin/gen/Invoker;");
    /** Annotations in the injection package that are not injectors themselves. */
    private static final Set<String> INJECTOR_HELPERS = Set.of("Lorg/spongepowered/asm/mixin/injection/Group;",
            "Lorg/spongepowered/asm/mixin/injection/Surrogate;", "Lorg/spongepowered/asm/mixin/injection/Coerce;");
    /**
     * Null until the first lookup, then a mod name or an empty string for none found.
     */
    private static volatile String chunkSystemReplacement;

    /**
     * Boolean form of changeReason, with the same filter rules.
     */
    static boolean changes(IMixinInfo mixin, Class<?> target, Set<String> methods) {
        return changeReason(mixin, target, methods) != null;
    }

    /**
     * How the mixin changes the target's behaviour, or null if it does not.
     * With {@code methods} given only changes to those methods count; without,
     * any injector, overwrite, replaced method or field write counts.
     */
    static synchronized String changeReason(IMixinInfo mixin, Class<?> target, Set<String> methods) {
        try {
            ClassNode node = mixin.getClassNode(0);
            // Field writes count when every change matters (methods null) or when the target's
            // class name ends with ".ChunkStatus"; otherwise initializer writes and setter
            // accessors are ignored.
            boolean fieldsMatter = methods == null || target.getName().endsWith(".ChunkStatus");
            // Names of @Shadow fields, the only fields whose writes from an initializer reach the
            // target's own state.
            Set<String> shadowFields = new HashSet<>();
            for (FieldNode field : node.fields) {
                if (hasAnnotation(field.visibleAnnotations, field.invisibleAnnotations,
                        "Lorg/spongepowered/asm/mixin/Shadow;")) {
                    shadowFields.add(field.name);
                }
            }
            Set<String> targetMethods = null;
            for (MethodNode method : node.methods) {
                if (method.name.equals("<init>") || method.name.equals("<clinit>")) {
                    if (!fieldsMatter) {
                        continue;
                    }
                    // Initializers are merged into the target: writes to shadowed fields change its state.
                    for (AbstractInsnNode insn : method.instructions) {
                        // Example: an initializer with PUTFIELD on the mixin's own class for
                        // shadowed field "x" returns "sets x in <init>"; writes to fields without
                        // @Shadow are ignored.
                        if (insn instanceof FieldInsnNode field && field.owner.equals(node.name)
                                && (field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC)
                                && shadowFields.contains(field.name)) {
                            return "sets " + field.name + " in " + method.name;
                        }
                    }
                    continue;
                }
                // Set when the method carries a mixin annotation judged not to matter; a method
                // left unmarked and not abstract is then tested as a plain replacement.
                boolean mixinAnnotated = false;
                for (List<AnnotationNode> annotations : Arrays.asList(method.visibleAnnotations,
                        method.invisibleAnnotations)) {
                    if (annotations == null) {
                        continue;
                    }
                    for (AnnotationNode wrapper : annotations) {
                        // Some tools wrap the real annotation under "original".
                        AnnotationNode annotation = annotationValue(wrapper, "original") instanceof AnnotationNode original
                                ? original : wrapper;
                        if (STRUCTURAL_ANNOTATIONS.contains(annotation.desc)) {
                            // An accessor with arguments is a setter and writes a target field;
                            // getters and the other structural annotations only mark the method.
                            if (fieldsMatter && annotation.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")
                                    && Type.getArgumentTypes(method.desc).length > 0) {
                                return "sets a field through accessor " + method.name;
                            }
                            mixinAnnotated = true;
                            continue;
                        }
                        if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;")
                                || annotation.desc.equals("Lorg/spongepowered/asm/mixin/Intrinsic;")) {
                            // Overwrite or Intrinsic counts unless a method filter is given and
                            // neither the name nor a lambda of a listed method matches.
                            if (methods != null && !methods.contains(method.name) && !lambdaOf(method.name, methods)) {
                                mixinAnnotated = true;
                                continue;
                            }
                            return "overwrites " + method.name;
                        }
                        // Injectors are annotations in the injection package other than the
                        // helpers, plus any in the second injector package. Other annotations are
                        // still handled as injectors if they carry a method or target value; those
                        // with neither are ignored and leave mixinAnnotated unset.
                        boolean injector = annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                                && !INJECTOR_HELPERS.contains(annotation.desc)
                                || annotation.desc.startsWith("Lcom/llamalad7/mixinextras/injector/");
                        if (!injector && annotationValue(annotation, "method") == null
                                && annotationValue(annotation, "target") == null) {
                            continue;
                        }
                        // With a filter, an injector counts only when selectsAny finds a selector
                        // that can name a listed method; without a filter every injector counts.
                        if (methods != null && !selectsAny(mixin, annotation, methods)) {
                            mixinAnnotated = true;
                            continue;
                        }
                        // Takes the simple name between the last '/' and the trailing ';':
                        // "Lorg/spongepowered/asm/mixin/injection/Inject;" gives "@Inject",
                        // followed by the method value as printed, or "null" when absent.
                        return "@" + annotation.desc.substring(annotation.desc.lastIndexOf('/') + 1,
                                annotation.desc.length() - 1) + " " + annotationValue(annotation, "method");
                    }
                }
                if (!mixinAnnotated && (method.access & Opcodes.ACC_ABSTRACT) == 0) {
                    // A plain method with the target's name and descriptor replaces the original.
                    if (methods != null) {
                        if (methods.contains(method.name) || lambdaOf(method.name, methods)) {
                            return "replaces " + method.name;
                        }
                    } else {
                        if (targetMethods == null) {
                            // The target's original methods are gathered lazily, at most once per
                            // call, only when an unfiltered plain method needs comparing.
                            targetMethods = originalMethods(target);
                        }
                        // Matches on name plus descriptor, e.g. "tick()V", so an overload with
                        // another descriptor does not count.
                        if (targetMethods.contains(method.name + method.desc)) {
                            return "replaces " + method.name;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable failure) {
            // Any exception or error while reading gives a non-null reason, so an unreadable mixin
            // is treated as a change.
            return "unreadable (" + failure + ")";
        }
    }

    /** An annotation's value by name; values alternate name and value. */
    private static Object annotationValue(AnnotationNode annotation, String name) {
        // ASM stores values as alternating name and value; null means no attribute was set, and
        // the bound i + 1 < size ignores a trailing unpaired name.
        if (annotation.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /** Whether an injector's method selectors can match any of the methods, also after remapping. */
    private static boolean selectsAny(IMixinInfo mixin, AnnotationNode annotation, Set<String> methods)
            throws ReflectiveOperationException {
        List<?> selectors = annotationValue(annotation, "method") instanceof List<?> list ? list : null;
        // A missing or empty method attribute means the injector's target is unknown here, so it
        // is assumed to match.
        if (selectors != null && !selectors.isEmpty()) {
            // The reference mapper is fetched reflectively from the config object; a reflection
            // failure propagates and changeReason reports the mixin as unreadable.
            Method getter = mixin.getConfig().getClass().getMethod("getReferenceMapper");
            getter.setAccessible(true);
            IReferenceMapper refMapper = (IReferenceMapper) getter.invoke(mixin.getConfig());
            String mixinName = mixin.getClassName().replace('.', '/');
            for (Object selector : selectors) {
                if (!(selector instanceof String text)) {
                    // A selector that is not a plain string cannot be parsed here, so it is
                    // assumed to match.
                    return true;
                }
                // Remaps relative to the mixin's internal name; both the raw and the remapped
                // selector are tested, so either naming can match.
                String mapped = refMapper == null ? null : refMapper.remap(mixinName, text);
                if (selectorNames(text, methods) || (mapped != null && selectorNames(mapped, methods))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Whether a selector can name one of the methods; patterns and regexes always can. */
    static boolean selectorNames(String selector, Set<String> methods) {
        // Wildcards, leading "/" and "=/" regex forms are not parsed and always count. Example:
        // "Lnet/Foo;fillFromNoise(Ljava/util/concurrent/Executor;)V" loses everything from "("
        // onward, then the owner before ";", leaving "fillFromNoise".
        if (!selector.contains("*") && !selector.startsWith("/") && !selector.contains("=/")) {
            String name = selector;
            int paren = name.indexOf('(');
            if (paren >= 0) {
                name = name.substring(0, paren);
            }
            // A ":" part, as in "name:desc", is dropped after the parenthesis cut.
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(0, colon);
            }
            // Keeps what follows the last ';' or '.', so an owner prefix such as "foo.Bar.baz"
            // reduces to "baz".
            name = name.substring(Math.max(name.lastIndexOf(';'), name.lastIndexOf('.')) + 1);
            // A slash left over means the owner could not be separated from the name, so the
            // selector is assumed to match.
            if (name.contains("/")) {
                return true;
            }
            // Drops a "{...}" suffix and then a trailing "+", e.g. "fillFromNoise+" becomes
            // "fillFromNoise".
            int brace = name.indexOf('{');
            if (brace >= 0) {
                name = name.substring(0, brace);
            }
            if (name.endsWith("+")) {
                name = name.substring(0, name.length() - 1);
            }
            return methods.contains(name) || lambdaOf(name, methods);
        }
        return true;
    }

    /** Whether the name is a lambda compiled from one of the methods. */
    static boolean lambdaOf(String name, Set<String> methods) {
        for (String method : methods) {
            if (name.startsWith("lambda$" + method + "$")) {
                return true;
            }
        }
        return false;
    }

    /** Names and descriptors of the target's own and inherited methods, without injected ones. */
    private static Set<String> originalMethods(Class<?> target) {
        // Keys are name plus descriptor; own marks the first pass, on the target class itself.
        Set<String> methods = new HashSet<>();
        boolean own = true;
        for (ClassInfo info = classInfo(target); info != null; info = info.getSuperClass()) {
            for (ClassInfo.Method method : info.getMethods()) {
                // Injected methods are skipped only on the target itself; superclass methods are
                // all kept, injected or not.
                if (own && method.isInjected()) {
                    continue;
                }
                methods.add(method.getName() + method.getDesc());
            }
            own = false;
        }
        return methods;
    }

    /**
     * Checks both the visible and invisible lists; a null list counts as no annotations.
     */
    private static boolean hasAnnotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
            if (annotations == null) {
                continue;
            }
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other lookups, this keeps this mod's own config, applies no neutral filter and
     * lets failures propagate to the caller.
     */
    static List<String> allMixinConfigs(Class<?> target) throws ReflectiveOperationException {
        List<String> configs = new ArrayList<>();
        for (IMixinInfo mixin : mixinsTargeting(target)) {
            String config = mixin.getConfig().getName();
            if (!configs.contains(config)) {
                configs.add(config);
            }
        }
        return configs;
    }

    /** The mod replacing the chunk system, or null if none is known. */
    public static String chunkSystemReplacement() {
        // The empty string marks that the lookup ran and found nothing, so it is not repeated;
        // callers still receive null.
        String known = chunkSystemReplacement;
        if (known == null) {
            known = "";
            try {
                for (IMixinInfo mixin : mixinsTargeting(class_3898.class)) {
                    // Only the config name's prefix is checked, and the first match ends the scan.
                    if (mixin.getConfig().getName().startsWith("moonrise")) {
                        known = "Moonrise";
                        break;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // A failure is logged at debug level and cached as none found.
                PreGenMod.LOGGER.debug("[PreGen] Could not read the chunk system's mixins", failure);
            }
            chunkSystemReplacement = known;
        }
        return known.isEmpty() ? null : known;
    }

    private static ClassInfo classInfo(Class<?> target) {
        // ClassInfo works with internal names using '/', e.g. "a.b.C" becomes "a/b/C".
        String name = target.getName().replace('.', '/');
        ClassInfo info = ClassInfo.forName(name);
        return info != null ? info : ClassInfo.forName(name);
    }

    static List<IMixinInfo> mixinsTargeting(Class<?> target) throws ReflectiveOperationException {
        List<IMixinInfo> mixins = new ArrayList<>();
        // The registry's elements are cast to IMixinInfo one by one and collected into a fresh
        // list for the caller.
        for (Object mixin : (Set<?>) registeredMixins().get(classInfo(target))) {
            mixins.add((IMixinInfo) mixin);
        }
        return mixins;
    }

    /** ClassInfo's private set of the mixins registered on a class. */
    private static Field registeredMixins() throws NoSuchFieldException {
        // Looked up on each call; setAccessible is needed because the field is private to
        // ClassInfo.
        Field field = ClassInfo.class.getDeclaredField("mixins");
        field.setAccessible(true);
        return field;
    }
}
