/*
 * ApplicationException subtype that carries only a message and no cause.
 */
package com.garravan.irt.testing.testcase.creation.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class AllTestObjectsDeletedException extends ApplicationException {

    public AllTestObjectsDeletedException(String message) {
        super(message);
    }
}
