// Stand-in for Minecraft's class_6910 (density function), written for this project's callers.
package net.minecraft;

public interface class_6910 {
    double method_40464(class_6912 context);

    void method_40470(double[] values, class_6911 provider);

    class_6910 method_40469(class_6915 visitor);

    double comp_377();

    double comp_378();

    class_7243<? extends class_6910> method_41062();

    /** A function that fills arrays point by point, has no children and no codec in the stand-in. */
    interface Simple extends class_6910 {
        @Override
        default void method_40470(double[] values, class_6911 provider) {
            provider.method_40478(values, this);
        }

        @Override
        default class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(this);
        }

        @Override
        default class_7243<? extends class_6910> method_41062() {
            throw new UnsupportedOperationException("The stand-in's density functions have no codec");
        }
    }

    interface class_6911 {
        class_6912 method_40477(int index);

        void method_40478(double[] values, class_6910 function);
    }

    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();
    }

    record class_6914(int comp_371, int comp_372, int comp_373) implements class_6912 {
    }

    @FunctionalInterface
    interface class_6915 {
        class_6910 apply(class_6910 function);

        default class_7270 method_42358(class_7270 noise) {
            return noise;
        }
    }

    /** Noise parameters with no sampler bound to them: an unbound holder reads 0. */
    record class_7270(class_6880<class_5216.class_5487> noiseData) {
        public double value(double x, double y, double z) {
            // Always 0 here; Minecraft samples the bound noise and gives 0 only with none bound.
            return 0.0;
        }
    }
}
