package com.garravan.irt.dao.exception;

/**
 * Data access exception whose message is meant for the user of the application.
 */
public class ApplicationDaoException extends DaoException {

    public ApplicationDaoException(String message) {
        super(message);
    }

    public ApplicationDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
