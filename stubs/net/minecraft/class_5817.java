// Stand-in for Minecraft's class_5817 (beardifier: terrain raised around structure pieces and junctions), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

public class class_5817 implements class_6916.class_7050 {
    private final ObjectListIterator<class_7301> field_28744;
    private final ObjectListIterator<class_3780> field_28745;

    public class_5817(ObjectListIterator<class_7301> pieces, ObjectListIterator<class_3780> junctions) {
        this.field_28744 = pieces;
        this.field_28745 = junctions;
    }

    @Override
    public double method_40464(class_6910.class_6912 context) {
        int x = context.comp_371(), y = context.comp_372(), z = context.comp_373();
        double density = 0.0;
        while (field_28744.hasNext()) {
            class_7301 piece = field_28744.next();
            class_3341 box = piece.comp_682();
            if (piece.comp_683() != class_5847.field_28922) {
                // Here a piece's density falls off linearly with the distance outside its box.
                // Minecraft's beardifier instead samples a precomputed kernel and gives each
                // adjustment type its own shape, some of them with negative contributions.
                density += 0.8 * falloff(outside(x, box.method_35415(), box.method_35418()), outside(y, box.method_35416(), box.method_35419()),
                        outside(z, box.method_35417(), box.method_35420()));
            }
        }
        field_28744.back(Integer.MAX_VALUE);
        while (field_28745.hasNext()) {
            class_3780 junction = field_28745.next();
            density += 0.4 * falloff(x - junction.method_16610(), y - junction.method_16611(), z - junction.method_16609());
        }
        field_28745.back(Integer.MAX_VALUE);
        return density;
    }

    private static int outside(int value, int min, int max) {
        return Math.max(0, Math.max(min - value, value - max));
    }

    /** 1 at distance 0, falling linearly to 0 at 12 blocks. */
    private static double falloff(int dx, int dy, int dz) {
        return Math.max(0.0, 1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz) / 12.0);
    }

    @Override
    public double comp_377() {
        return 0.0;
    }

    @Override
    public double comp_378() {
        return Double.POSITIVE_INFINITY;
    }

    public record class_7301(class_3341 comp_682, class_5847 comp_683, int comp_684) {
    }
}
