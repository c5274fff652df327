// Stand-in for Minecraft's point-of-interest manager (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public class class_4153 {
    /** Re-checks the section's points of interest against its blocks; no points are kept here. */
    public void method_19510(class_4076 section, class_2826 blocks) {
    }
}
