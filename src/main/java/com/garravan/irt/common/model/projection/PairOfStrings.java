package com.garravan.irt.common.model.projection;


import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A pair of strings read from the database (e.g. two linked ids).
 */
public class PairOfStrings extends MutablePair<String, String> {

    public PairOfStrings() {
    }

    public PairOfStrings(String left, String right) {
        super(left, right);
    }
}
