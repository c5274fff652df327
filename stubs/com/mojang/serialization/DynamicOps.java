// Stand-in for DataFixerUpper's DynamicOps (names the data format a Codec reads and writes), written for this project's callers.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
