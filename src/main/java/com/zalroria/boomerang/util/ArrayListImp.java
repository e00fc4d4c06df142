package com.zalroria.boomerang.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ArrayList filled from an array, in the array's order. The list stays modifiable, unlike
 * Arrays.asList.
 */
public class ArrayListImp<E> extends ArrayList<E> {

    public ArrayListImp(E[] items) {
        super(Arrays.asList(items));
    }
}
