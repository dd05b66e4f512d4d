package com.garravan.irt.common.model.projection;

import org.apache.commons.lang3.tuple.MutableTriple;

/**
 * Three strings read from the database together (e.g. an id, a linked id and a JSON value).
 */
public class TripleOfStrings extends MutableTriple<String, String, String> {

    public TripleOfStrings() {
    }

    public TripleOfStrings(String left, String middle, String right) {
        super(left, middle, right);
    }
}
