package com.garravan.integration.directory.exception;

public class DirectoryOperationException extends RuntimeException {
}
