package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * Thrown when adding or removing a module would change a channel that holds a password, and the
 * caller did not allow such channels to be updated.
 */
public class ModuleWithPwdChangeException extends ApplicationException {

    public ModuleWithPwdChangeException(String message) {
        super(message);
    }
}
