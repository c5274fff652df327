// Stand-in for Minecraft's class_5822 (noise-sampling density function), written for this project's callers.
package net.minecraft;

public record class_5822(class_6910.class_7270 noise, double xzScale, double yScale) implements class_6910.Simple {
    @Override
    public double method_40464(class_6910.class_6912 c) {
        return noise.value(c.comp_371() * xzScale, c.comp_372() * yScale, c.comp_373() * xzScale);
    }

    @Override
    public class_6910 method_40469(class_6910.class_6915 visitor) {
        return visitor.apply(new class_5822(visitor.method_42358(noise), xzScale, yScale));
    }

    /**
     * Fixed at -1 and 1 here; Minecraft's bounds come from the sampled noise's own maximum.
     */
    @Override
    public double comp_377() {
        return -1.0;
    }

    @Override
    public double comp_378() {
        return 1.0;
    }
}
