package com.garravan.irt.common.util.retry;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryUtils {

    /**
     * Executes task periodically in current thread.
     * Throws {@link IllegalStateException} if thread is interrupted during execution
     * @param function function representing task to be executed
     * @param endCondition predicate for provided function
     * @param initialWaitPeriod initial wait period before first execution
     * @param period period in between execution attempts
     * @param timeout timeout
     * @param timeUnit time unit of all provided time parameters
     * @return last result of task execution with elapsed time, marked as timed out if endCondition test was never successful
     */
    public static <T> RetryResult<T> executeInCurrentThreadPeriodically(Function<RetryTaskProgress, T> function, Predicate<T> endCondition,
                                                                     long initialWaitPeriod, long period, long timeout, TimeUnit timeUnit) {
        try {
            // The timeout is counted from before the initial wait, so a long initial wait eats
            // into the timeout.
            long startTime = System.currentTimeMillis();
            long timeoutMillis = timeUnit.toMillis(timeout);
            if (initialWaitPeriod > 0) {
                Thread.sleep(timeUnit.toMillis(initialWaitPeriod));
            }

            T result = null;
            while (true) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Checked before each attempt, so a timeout of zero or less returns a null result
                // without calling the function once.
                if (elapsedTime >= timeoutMillis) {
                    // On timeout the last result that failed the end condition is returned, marked
                    // as timed out.
                    return new RetryResult<>(result, elapsedTime, true);
                }
                // Elapsed time is passed in so the task can adapt to how long it has been
                // retrying.
                result = function.apply(new RetryTaskProgress(elapsedTime));
                if (endCondition.test(result)) {
                    return new RetryResult<>(result, elapsedTime, false);
                }
                // The period is waited in full even when it overshoots the timeout, so the real
                // duration can exceed it by up to one period.
                Thread.sleep(timeUnit.toMillis(period));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted exception occurred during periodical execution of provided function", ex);
        }
    }

    /**
     * Interruption is logged and swallowed with the flag restored, so callers return early without
     * an exception.
     */
    public static void sleep(long period, TimeUnit timeUnit) {
        try {
            Thread.sleep(timeUnit.toMillis(period));
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            log.error("InterruptedException: ", interruptedException);
        }
    }
}
