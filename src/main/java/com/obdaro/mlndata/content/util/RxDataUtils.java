package com.obdaro.mlndata.content.util;

import com.google.common.base.Predicate;

import rx.functions.Func1;

/**
 * Mappers for setting values and the bridge from rx filters to Guava predicates.
 */
public final class RxDataUtils {

    private RxDataUtils() {
    }

    /**
     * "true" in any case, or an integer other than 0.
     */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN =
            value -> Boolean.parseBoolean(value.trim()) || StringUtils.testIntegerTruth(value);

    /**
     * Throws NumberFormatException for a value that is not a number.
     */
    public static final Func1<String, Double> STRING_AS_DOUBLE = value -> Double.valueOf(value.trim());

    public static final Func1<String, Integer> STRING_AS_INTEGER = value -> Integer.valueOf(value.trim());

    /**
     * A null filter keeps everything, as a uri with no filter for a level does not narrow it.
     */
    public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
        return input -> filter == null || Boolean.TRUE.equals(filter.call(input));
    }
}
