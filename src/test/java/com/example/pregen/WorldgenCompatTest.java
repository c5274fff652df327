/*
 * Checks how WorldgenCompat chooses between the fused and vanilla terrain paths. chooseTerrainPath
 * depends on the config setting, the generator's class and mods' requests made through
 * requireMinecraftTerrain, and its reason strings are compared exactly. Without the Mixin
 * registry, the scan of other mods' mixins reports an unknown result. changeReason is then given
 * hand-built IMixinInfo proxies over small annotated classes, to show which mixins count as
 * changing the watched generator methods.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import net.minecraft.class_2794;
import net.minecraft.class_2902;
import net.minecraft.class_3754;
import net.minecraft.class_5539;
import net.minecraft.class_7138;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.refmap.IReferenceMapper;

class WorldgenCompatTest {
    private static final PreGenConfig.TerrainPipeline AUTO = PreGenConfig.TerrainPipeline.AUTO;
    private static final PreGenConfig.TerrainPipeline FUSED = PreGenConfig.TerrainPipeline.FUSED;

    /**
     * Joins the fused flag and the reason with a space, e.g. "false terrain_pipeline=vanilla in
     * config".
     */
    private static String choice(class_2794 generator, PreGenConfig.TerrainPipeline setting) {
        WorldgenCompat.TerrainChoice choice = WorldgenCompat.chooseTerrainPath(generator, setting);
        return choice.fused() + " " + choice.reason();
    }

    @Test
    void terrainPathFollowsTheSettingTheGeneratorAndTheRequests() {
        // The three generators differ only by class: a plain class_3754, a subclass of it, and a
        // class_2794 that is not a class_3754 at all.
        class_3754 noise = new class_3754(null, null);
        class_3754 custom = new class_3754(null, null) { };
        class_2794 flat = new class_2794(null) {
            @Override
            public int method_16397(int x, int z, class_2902.class_2903 type, class_5539 heights, class_7138 random) {
                return 0;
            }
        };
        // The vanilla setting wins even for the plain generator.
        assertEquals("false terrain_pipeline=vanilla in config", choice(noise, PreGenConfig.TerrainPipeline.VANILLA));
        // Forcing fused does not override a generator that is not a class_3754.
        assertEquals("false generator " + flat.getClass().getName() + " is not noise-based", choice(flat, FUSED));
        // Under auto a subclass is refused, with its class name in the reason.
        assertEquals("false custom generator " + custom.getClass().getName(), choice(custom, AUTO));
        // Without the loader's Mixin registry the scan cannot read the mixins: auto counts that as
        // a change, a forced fused path only warns.
        assertTrue(choice(custom, FUSED).startsWith("true terrain_pipeline=fused in config, skipping other mods'"
                + " terrain changes [unknown ("));
        assertTrue(choice(noise, AUTO).startsWith("false other mods modify terrain generation [unknown ("));

        // A blank id is dropped and ids are trimmed, so only mod-a and mod-b appear below. These
        // calls come after the checks above, which expect no request in their reasons.
        WorldgenCompat.requireMinecraftTerrain(" ", "ignored");
        WorldgenCompat.requireMinecraftTerrain(" mod-b ", "its own noise");
        // A null reason shows as an empty value, as in mod-a=.
        WorldgenCompat.requireMinecraftTerrain("mod-a", null);
        // Under auto the requests give the reason in place of the unknown scan, and mod-a is
        // listed before mod-b although registered after it; a forced fused path still gives true.
        assertEquals("false requested by {mod-a=, mod-b=its own noise}", choice(noise, AUTO));
        assertTrue(choice(noise, FUSED).startsWith("true "));
    }

    /** A config with a name and no reference mapper. */
    interface Mapped {
        IReferenceMapper getReferenceMapper();
    }

    /**
     * Builds an IMixinInfo from a test class. The class bytes are read from the classpath into an
     * ASM ClassNode, and the proxy answers only getConfig, getClassName and getClassNode; every
     * other call returns null.
     */
    private static IMixinInfo mixin(Class<?> mixinClass) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixinClass.getResourceAsStream("/" + mixinClass.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        // The config proxy also implements Mapped, so getReferenceMapper exists on it and returns
        // null. getName returns other.mixins.json.
        Object config = Proxy.newProxyInstance(Mapped.class.getClassLoader(), new Class<?>[] {IMixinConfig.class, Mapped.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "other.mixins.json" : null);
        return (IMixinInfo) Proxy.newProxyInstance(IMixinInfo.class.getClassLoader(), new Class<?>[] {IMixinInfo.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getConfig" -> config;
                    case "getClassName" -> mixinClass.getName();
                    case "getClassNode" -> node;
                    default -> null;
                });
    }

    /**
     * Injects at the head of the watched method, named by its full descriptor.
     */
    static class InjectsFill {
        @Inject(method = "Lnet/minecraft/class_3754;fillFromNoise(Ljava/lang/Object;)V", at = @At("HEAD"))
        void pregen$before() {
        }
    }

    /**
     * Has no annotation at all: a method named after a lambda of the watched method counts by its
     * name alone.
     */
    static class ReplacesFillLambda {
        void lambda$fillFromNoise$0() {
        }
    }

    /**
     * Overwrites the watched method, matched by name.
     */
    static class OverwritesFill {
        @Overwrite
        void fillFromNoise() {
        }
    }

    /**
     * Touches class_3754 only through a shadow field, an accessor and changes to other methods,
     * none of which may count.
     */
    static class ChangesOtherMethods {
        @Shadow
        int field_1;

        @Accessor("field_1")
        int pregen$field() {
            return 0;
        }

        @Inject(method = "method_12345", at = @At("HEAD"))
        void pregen$elsewhere() {
        }

        @Overwrite
        void method_12346() {
        }
    }

    @Test
    void aForeignMixinCountsOnlyWhereItChangesTheWatchedMethods() throws Exception {
        // The watched set is the one the fused path skips. Each kind has its own reason form: the
        // @Inject target list, "replaces" or "overwrites" with the method name, and null when no
        // watched method changes.
        var skipped = WorldgenCompat.FUSED_SKIPPED_GENERATOR_METHODS;
        assertEquals("@Inject [Lnet/minecraft/class_3754;fillFromNoise(Ljava/lang/Object;)V]",
                WorldgenCompat.changeReason(mixin(InjectsFill.class), class_3754.class, skipped));
        assertEquals("replaces lambda$fillFromNoise$0",
                WorldgenCompat.changeReason(mixin(ReplacesFillLambda.class), class_3754.class, skipped));
        assertEquals("overwrites fillFromNoise",
                WorldgenCompat.changeReason(mixin(OverwritesFill.class), class_3754.class, skipped));
        assertNull(WorldgenCompat.changeReason(mixin(ChangesOtherMethods.class), class_3754.class, skipped));
    }
}
