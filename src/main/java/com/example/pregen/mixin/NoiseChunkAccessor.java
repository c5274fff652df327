/*
 * Gives callers a noise chunk's interpolators, caches, rules, beardifier, blender and cell
 * geometry, and lets them read and set both interpolation counters.
 */
package com.example.pregen.mixin;

import java.util.List;

import net.minecraft.class_2680;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes a noise chunk's interpolators, cell caches, block state rule, beardifier, blender, cell
 * geometry and interpolation counters, plus its wrap and interpolated-state methods.
 */
@Mixin(class_6568.class)
public interface NoiseChunkAccessor {
	@Accessor("field_34605")
	List<class_6568.class_5917> pregen$getInterpolators();
	@Accessor("field_36581")
	List<?> pregen$getCellCaches();

	@Accessor("field_36584")
	class_6568.class_6569 pregen$getBlockStateRule();
	@Accessor("field_37113")
	class_6916.class_7050 pregen$getBeardifier();
	@Accessor("field_35487")
	class_6748 pregen$getBlender();

	/**
	 * Cell width and height, together with the cell start getters, give the block box that
	 * BeardifierMixin passes to CellBeards.
	 */
	@Accessor("field_36590")
	int pregen$getCellWidth();
	@Accessor("field_36591")
	int pregen$getCellHeight();
	@Accessor("field_34599")
	int pregen$getCellCountXZ();
	@Accessor("field_36594")
	int pregen$getCellStartBlockX();
	@Accessor("field_36572")
	int pregen$getCellStartBlockY();
	@Accessor("field_36573")
	int pregen$getCellStartBlockZ();
	/**
	 * Each counter has a getter and a setter on the same field, so callers can save it and restore
	 * it.
	 */
	@Accessor("field_36577")
	long pregen$getInterpolationCounter();
	@Accessor("field_36577")
	void pregen$setInterpolationCounter(long value);
	@Accessor("field_36578")
	long pregen$getArrayInterpolationCounter();
	@Accessor("field_36578")
	void pregen$setArrayInterpolationCounter(long value);

	/**
	 * Invokes the chunk's own wrap method on a density function.
	 */
	@Invoker("method_40529")
	class_6910 pregen$wrap(class_6910 densityFunction);
	@Invoker("method_40536")
	class_2680 pregen$getInterpolatedState();
}
