// Stand-in for Minecraft's class_6916 (density function factories and kinds), written for this project's callers.
package net.minecraft;

public final class class_6916 {
    private class_6916() {
    }

    public static class_6910 method_40479() {
        return method_40480(0.0);
    }

    public static class_6910 method_40480(double value) {
        return new Constant(value);
    }

    /** Two-dimensional shifted noise: no Y shift and a Y scale of 0. */
    public static class_6910 method_40487(class_6910 shiftX, class_6910 shiftZ, double xzScale, class_6880<class_5216.class_5487> noise) {
        return new class_6940(shiftX, method_40479(), shiftZ, xzScale, 0.0, new class_6910.class_7270(noise));
    }

    /** Marks a function for a per-column cache in the noise chunk. */
    public static class_6910 method_40499(class_6910 function) {
        return new class_7052(Kind.FLAT_CACHE, function);
    }

    /** Marks a function for a once-per-position cache in the noise chunk. */
    public static class_6910 method_40507(class_6910 function) {
        return new class_7052(Kind.CACHE_ONCE, function);
    }

    /**
     * Minecraft's marker kinds also include a cache for all values in a cell, which this enum
     * lacks.
     */
    public enum Kind { INTERPOLATED, FLAT_CACHE, CACHE_2D, CACHE_ONCE }

    record Constant(double value) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            return value;
        }

        @Override
        public double comp_377() {
            return value;
        }

        @Override
        public double comp_378() {
            return value;
        }
    }

    /** A function that is either the structure beardifier or a marker for none. */
    public interface class_7050 extends class_6910.Simple {
    }

    public record class_7051(class_6880<class_6910> comp_468) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            return comp_468.comp_349().method_40464(context);
        }

        @Override
        public void method_40470(double[] values, class_6910.class_6911 provider) {
            comp_468.comp_349().method_40470(values, provider);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_7051(class_6880.method_40223(comp_468.comp_349().method_40469(visitor))));
        }

        @Override
        public double comp_377() {
            return comp_468.comp_349().comp_377();
        }

        @Override
        public double comp_378() {
            return comp_468.comp_349().comp_378();
        }
    }

    /** A marker the noise chunk replaces by a cache of the marked kind. */
    public record class_7052(Kind kind, class_6910 wrapped) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            return wrapped.method_40464(context);
        }

        @Override
        public void method_40470(double[] values, class_6910.class_6911 provider) {
            wrapped.method_40470(values, provider);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_7052(kind, wrapped.method_40469(visitor)));
        }

        @Override
        public double comp_377() {
            return wrapped.comp_377();
        }

        @Override
        public double comp_378() {
            return wrapped.comp_378();
        }
    }

    /** A spline over one coordinate; the stand-in's spline is the identity of its coordinate. */
    public record class_7076(class_7135 coordinate) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            return coordinate.function().comp_349().method_40464(context);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_7076(coordinate.method_41530(visitor)));
        }

        @Override
        public double comp_377() {
            return coordinate.function().comp_349().comp_377();
        }

        @Override
        public double comp_378() {
            return coordinate.function().comp_349().comp_378();
        }

        public record class_7135(class_6880<class_6910> function) {
            public class_7135 method_41530(class_6910.class_6915 visitor) {
                return new class_7135(class_6880.method_40223(function.comp_349().method_40469(visitor)));
            }
        }
    }

    /** Picks one of two functions by whether the input lies in [min, max). */
    public record class_6933(class_6910 comp_390, double min, double max, class_6910 comp_393, class_6910 comp_394) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            double input = comp_390.method_40464(context);
            return input >= min && input < max ? comp_393.method_40464(context) : comp_394.method_40464(context);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_6933(comp_390.method_40469(visitor), min, max, comp_393.method_40469(visitor), comp_394.method_40469(visitor)));
        }

        @Override
        public double comp_377() {
            return Math.min(comp_393.comp_377(), comp_394.comp_377());
        }

        @Override
        public double comp_378() {
            return Math.max(comp_393.comp_378(), comp_394.comp_378());
        }
    }

    /** Noise sampled at the position moved by three shift functions. */
    public record class_6940(class_6910 comp_396, class_6910 comp_397, class_6910 comp_398, double xzScale, double comp_400, class_6910.class_7270 noise) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            return noise.value(c.comp_371() * xzScale + comp_396.method_40464(c), c.comp_372() * comp_400 + comp_397.method_40464(c), c.comp_373() * xzScale + comp_398.method_40464(c));
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_6940(comp_396.method_40469(visitor), comp_397.method_40469(visitor), comp_398.method_40469(visitor), xzScale, comp_400, visitor.method_42358(noise)));
        }

        @Override
        public double comp_377() {
            // Fixed at -1 and 1 here; Minecraft takes the bounds from the noise's maximum value,
            // negated for the minimum.
            return -1.0;
        }

        @Override
        public double comp_378() {
            return 1.0;
        }
    }
}
