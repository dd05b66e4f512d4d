package com.garravan.irt.rest.publicapi.v1.controllers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public B2B API controllers. It serves as a
 * {@link org.springframework.web.bind.annotation.ControllerAdvice @ControllerAdvice} selector
 * for the dedicated {@link B2BPublicApiExceptionHandler}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface B2BPublicApi {
}
