// Stand-in for Minecraft's class_7138 (random state: router, climate sampler, aquifer randoms), written for this project's callers.
package net.minecraft;

public final class class_7138 {
    private final class_6953 router;
    private final ClimateSampler sampler;
    private final class_6574 aquiferRandom;

    public class_7138(class_6953 router, long seed) {
        this.router = router;
        // Built from final density only; Minecraft's sampler reads the router's climate functions.
        this.sampler = new ClimateSampler(router.comp_487());
        this.aquiferRandom = new class_6574(seed);
    }

    public class_6953 method_42370() {
        return router;
    }

    public ClimateSampler method_42371() {
        return sampler;
    }

    public class_6574 aquiferRandom() {
        return aquiferRandom;
    }
}
