// Stand-in for Minecraft's class_6350 (aquifer: fluid or air where the terrain is open), written for this project's callers.
package net.minecraft;

import java.util.Arrays;
import org.apache.commons.lang3.mutable.MutableDouble;

public interface class_6350 {
    /** The state at a position of this density, or null where the terrain is solid. */
    class_2680 method_38317(class_6910.class_6912 context, double density);

    @FunctionalInterface
    interface class_6565 {
        class_6351 computeFluid(int x, int y, int z);
    }

    /** A fluid that fills everything below its level. */
    final class class_6351 {
        final int field_33576;
        private final class_2680 fluid;

        public class_6351(int level, class_2680 fluid) {
            this.field_33576 = level;
            this.fluid = fluid;
        }

        public class_2680 method_38318(int y) {
            return y < field_33576 ? fluid : class_2246.field_10124.method_9564();
        }
    }

    /** Fluid pockets around random centers, one center per grid cell of 16 by 12 by 16 blocks. */
    final class class_5832 implements class_6350 {
        /** Similarity of the two nearest centers from which a fluid update is asked for. */
        private static final double field_36221 = 0.3;
        private final class_6565 field_34580;
        private final class_6574 field_34579;
        private final long[] field_28817;
        private boolean field_28820;
        private final int minGridX, minGridY, minGridZ, sizeX, sizeY, sizeZ;

        public class_5832(int minX, int minY, int minZ, int width, int height, class_6565 fluidPicker, class_6574 random) {
            field_34580 = fluidPicker;
            field_34579 = random;
            minGridX = Math.floorDiv(minX - 5, 16);
            minGridY = Math.floorDiv(minY + 1, 12) - 1;
            minGridZ = Math.floorDiv(minZ - 5, 16);
            sizeX = Math.floorDiv(minX + width - 6, 16) + 2 - minGridX;
            sizeY = Math.floorDiv(minY + height, 12) + 2 - minGridY;
            sizeZ = Math.floorDiv(minZ + width - 6, 16) + 2 - minGridZ;
            field_28817 = new long[sizeX * sizeY * sizeZ];
            Arrays.fill(field_28817, Long.MAX_VALUE);
        }

        private int method_33741(int gridX, int gridY, int gridZ) {
            return ((gridY - minGridY) * sizeZ + gridZ - minGridZ) * sizeX + gridX - minGridX;
        }

        private long center(int gridX, int gridY, int gridZ) {
            boolean inside = gridX >= minGridX && gridX < minGridX + sizeX && gridY >= minGridY && gridY < minGridY + sizeY
                    && gridZ >= minGridZ && gridZ < minGridZ + sizeZ;
            if (inside && field_28817[method_33741(gridX, gridY, gridZ)] != Long.MAX_VALUE) return field_28817[method_33741(gridX, gridY, gridZ)];
            class_5819 random = field_34579.method_38418(gridX, gridY, gridZ);
            long position = class_2338.method_10064(gridX * 16 + random.method_43048(10), gridY * 12 + random.method_43048(9), gridZ * 16 + random.method_43048(10));
            if (inside) field_28817[method_33741(gridX, gridY, gridZ)] = position;
            return position;
        }

        // Unpacks the layout of class_2338.method_10064: x in the top 26 bits, z in the next 26, y in the low 12.
        private static int x(long p) {
            return (int) (p >> 38);
        }

        private static int y(long p) {
            return (int) (p << 52 >> 52);
        }

        private static int z(long p) {
            return (int) (p << 26 >> 38);
        }

        private class_6351 method_33738(long position) {
            return field_34580.computeFluid(x(position), y(position), z(position));
        }

        /** How strongly a barrier separates two different fluids at this height: 1 halfway between their levels. */
        private double method_33735(class_6910.class_6912 context, MutableDouble barrier, class_6351 first, class_6351 second) {
            // The barrier argument goes unused here; Minecraft samples its barrier noise into it
            // once and adds that to the pressure.
            if (first.field_33576 == second.field_33576) return 0.0;
            double middle = (first.field_33576 + second.field_33576) * 0.5;
            return Math.max(0.0, 1.0 - Math.abs(context.comp_372() - middle) / 8.0);
        }

        @Override
        public class_2680 method_38317(class_6910.class_6912 context, double density) {
            field_28820 = false;
            if (density > 0) return null;
            int x = context.comp_371(), y = context.comp_372(), z = context.comp_373();
            long first = 0, second = 0;
            long firstDistance = Long.MAX_VALUE, secondDistance = Long.MAX_VALUE;
            for (int gx = Math.floorDiv(x - 5, 16); gx <= Math.floorDiv(x - 5, 16) + 1; gx++) {
                for (int gy = Math.floorDiv(y + 1, 12) - 1; gy <= Math.floorDiv(y + 1, 12) + 1; gy++) {
                    for (int gz = Math.floorDiv(z - 5, 16); gz <= Math.floorDiv(z - 5, 16) + 1; gz++) {
                        long p = center(gx, gy, gz);
                        long dx = x(p) - x, dy = y(p) - y, dz = z(p) - z, d = dx * dx + dy * dy + dz * dz;
                        if (d < firstDistance) {
                            second = first;
                            secondDistance = firstDistance;
                            first = p;
                            firstDistance = d;
                        } else if (d < secondDistance) {
                            second = p;
                            secondDistance = d;
                        }
                    }
                }
            }
            class_6351 fluid = method_33738(first);
            // Plain distances over 5 here; Minecraft compares squared distances over 25 and also
            // weighs a third-nearest center, so pockets and barriers come out otherwise.
            double similarity = 1.0 - (Math.sqrt(secondDistance) - Math.sqrt(firstDistance)) / 5.0;
            field_28820 = similarity >= field_36221;
            if (similarity > 0 && density + similarity * method_33735(context, new MutableDouble(Double.NaN), fluid, method_33738(second)) > 0) return null;
            return fluid.method_38318(y);
        }
    }
}
