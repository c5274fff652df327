// Stand-in for DataFixerUpper's Codec (decodes and encodes values of one type), written for this project's callers.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
