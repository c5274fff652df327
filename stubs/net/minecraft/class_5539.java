// Stand-in for Minecraft's class_5539 (level height: bottom y and height), written for this project's callers.
package net.minecraft;

public interface class_5539 {
    int method_31605();

    int method_31607();

    /** One above the highest block. */
    default int method_31600() {
        return method_31607() + method_31605();
    }

    default int method_32891() {
        return method_31607() >> 4;
    }

    default int method_32890() {
        return (method_31600() - 1 >> 4) - method_32891() + 1;
    }

    /** Index counted from the bottom of a section y. */
    default int method_31603(int sectionY) {
        return sectionY - method_32891();
    }

    /** Section y of a section index counted from the bottom. */
    default int method_31604(int index) {
        return (method_31607() >> 4) + index;
    }

    static class_5539 method_39034(int minY, int height) {
        return new class_5539() {
            @Override
            public int method_31605() {
                return height;
            }

            @Override
            public int method_31607() {
                return minY;
            }
        };
    }
}
