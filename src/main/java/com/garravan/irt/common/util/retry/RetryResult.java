package com.garravan.irt.common.util.retry;

/**
 * Last result of a periodically retried task, the time spent retrying and whether the timeout
 * ran out before the end condition was met.
 */
public record RetryResult<T>(T result, long timePassedMillis, boolean timeoutElapsed) {
}
