// Stand-in for Minecraft's class_7243 (codec wrapper of a dispatched type), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;

public record class_7243<A>(Codec<A> codec) {
}
