package com.garravan.irt.shared.auth;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when no OAuth 2.0 client registration (spring.security.oauth2.client.registration.*) is
 * configured.
 */
public class OAuthClientsAreNotConfiguredCondition implements Condition {

    static final String REGISTRATION_PROPERTY = "spring.security.oauth2.client.registration";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Binder.get(context.getEnvironment())
            .bind(REGISTRATION_PROPERTY, Bindable.mapOf(String.class, Object.class))
            .map(Map::isEmpty)
            .orElse(true);
    }
}
