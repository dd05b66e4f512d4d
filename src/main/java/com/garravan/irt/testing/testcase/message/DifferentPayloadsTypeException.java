package com.garravan.irt.testing.testcase.message;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A new message payload has another file type than the stored one and the update was not forced.
 */
public class DifferentPayloadsTypeException extends ApplicationException {

    public DifferentPayloadsTypeException(String message) {
        super(message);
    }
}
