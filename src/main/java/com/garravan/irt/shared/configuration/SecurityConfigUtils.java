package com.garravan.irt.shared.configuration;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;

import java.util.Arrays;

import org.springframework.http.HttpMethod;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Builds request matchers for the security filter chains from path patterns or regular
 * expressions.
 */
public final class SecurityConfigUtils {

    private SecurityConfigUtils() {
    }

    /**
     * One path pattern matcher (e.g. "/api/**", "/api/ticket/report/{reportId}") per pattern, for
     * any method.
     */
    public static RequestMatcher[] pathMatchers(String... patterns) {
        return pathMatchers(null, patterns);
    }

    /**
     * One path pattern matcher per pattern for the given method; null means any method.
     */
    public static RequestMatcher[] pathMatchers(HttpMethod method, String... patterns) {
        PathPatternRequestMatcher.Builder builder = PathPatternRequestMatcher.withDefaults();
        return Arrays.stream(patterns)
            .map(pattern -> (RequestMatcher) builder.matcher(method, pattern))
            .toArray(RequestMatcher[]::new);
    }

    /**
     * The container's error dispatch after an error of the request itself (an exception or
     * sendError in a controller, a denied request), but not after a failed authentication such as
     * an unknown bearer token thrown from the token filter, which stays a 401.
     */
    public static RequestMatcher errorDispatchNotCausedByAuthenticationFailure() {
        return request -> {
            if (request.getDispatcherType() != DispatcherType.ERROR) {
                return false;
            }
            Throwable error = request.getAttribute(RequestDispatcher.ERROR_EXCEPTION) instanceof Throwable thrown ? thrown : null;
            while (error != null) {
                if (error instanceof AuthenticationException) {
                    return false;
                }
                error = error.getCause();
            }
            return true;
        };
    }

    /**
     * One regular expression matcher per expression, matched against the path and query string, for
     * any method.
     */
    public static RequestMatcher[] regexMatchers(String... regexes) {
        return Arrays.stream(regexes)
            .map(regex -> (RequestMatcher) RegexRequestMatcher.regexMatcher(regex))
            .toArray(RequestMatcher[]::new);
    }
}
