package com.garravan.irt.common.exception;

/**
 * Thrown when the services a transport of the given system needs are not available in this
 * installation.
 */
public class MissingDependenciesForTransportFunctionalityException extends ApplicationException {

    public MissingDependenciesForTransportFunctionalityException(String systemUrl) {
        super(String.format("Transport functionality for the system %s is not available: the required services are missing", systemUrl));
    }
}
