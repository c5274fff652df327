// Stand-in for DataFixerUpper's Either (one of two values), written for this project's callers.
package com.mojang.datafixers.util;

import java.util.function.Consumer;

/**
 * Unlike DataFixerUpper's Either, distinct instances holding equal values are never equal.
 */
public final class Either<L, R> {
    private final boolean isLeft;
    private final Object value;

    private Either(boolean isLeft, Object value) {
        this.isLeft = isLeft;
        this.value = value;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(true, value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(false, value);
    }

    @SuppressWarnings("unchecked")
    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        if (isLeft) consumer.accept((L) value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        if (!isLeft) consumer.accept((R) value);
        return this;
    }
}
