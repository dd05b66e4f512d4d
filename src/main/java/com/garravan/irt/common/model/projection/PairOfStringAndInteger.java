package com.garravan.irt.common.model.projection;


import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A string with a number read from the database (e.g. an id with a count).
 */
public class PairOfStringAndInteger extends MutablePair<String, Integer> {

    public PairOfStringAndInteger() {
    }

    public PairOfStringAndInteger(String left, Integer right) {
        super(left, right);
    }
}
