package com.garravan.irt.service.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.rest.token.AbstractTemporaryToken;
import com.hazelcast.core.HazelcastInstance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Issues and checks the temporary tokens of download links. Tokens live in the cluster-wide
 * Hazelcast map when an instance is configured (else in this node's memory) and expire after
 * irt.temporary-token.ttl-seconds (60 by default).
 */
@Slf4j
@Service
public class TemporaryTokenService {

    private static final String TEMPORARY_TOKENS_MAP = "temporaryTokensMap";

    private final HazelcastInstance hazelcastInstance;
    private final Map<String, AbstractTemporaryToken> localTokens = new ConcurrentHashMap<>();
    private final long ttlSeconds;

    public TemporaryTokenService(ObjectProvider<HazelcastInstance> hazelcastInstanceProvider,
                                 @Value("${irt.temporary-token.ttl-seconds:60}") long ttlSeconds) {
        this.hazelcastInstance = hazelcastInstanceProvider.getIfAvailable();
        this.ttlSeconds = ttlSeconds;
    }

    /**
     * Stores the token under a new random id and returns that id.
     */
    public String createTemporaryToken(AbstractTemporaryToken temporaryToken) {
        String tokenId = UUID.randomUUID().toString();
        temporaryToken.setTokenId(tokenId);
        if (hazelcastInstance != null) {
            hazelcastInstance.<String, AbstractTemporaryToken>getMap(TEMPORARY_TOKENS_MAP).set(tokenId, temporaryToken, ttlSeconds, TimeUnit.SECONDS);
        } else {
            localTokens.values().removeIf(this::isExpired);
            localTokens.put(tokenId, temporaryToken);
        }
        log.debug("#createTemporaryToken: tokenId={}, type={}", tokenId, temporaryToken.getTokenType());
        return tokenId;
    }

    /**
     * The token with this id, if it exists, has not expired and is of the expected type;
     * otherwise ApplicationException.
     */
    public AbstractTemporaryToken getAndValidateTemporaryToken(String tokenId, TemporaryTokenType expectedType) {
        log.debug("#getAndValidateTemporaryToken: tokenId={}, expectedType={}", tokenId, expectedType);
        AbstractTemporaryToken temporaryToken = tokenId == null ? null : getToken(tokenId);
        if (temporaryToken == null) {
            throw new ApplicationException("Temporary token is not found or expired");
        }
        if (temporaryToken.getTokenType() != expectedType) {
            throw new ApplicationException(String.format("Temporary token %s is not of type %s", tokenId, expectedType));
        }
        return temporaryToken;
    }

    private AbstractTemporaryToken getToken(String tokenId) {
        if (hazelcastInstance != null) {
            return hazelcastInstance.<String, AbstractTemporaryToken>getMap(TEMPORARY_TOKENS_MAP).get(tokenId);
        }
        AbstractTemporaryToken temporaryToken = localTokens.get(tokenId);
        if (temporaryToken != null && isExpired(temporaryToken)) {
            localTokens.remove(tokenId);
            return null;
        }
        return temporaryToken;
    }

    private boolean isExpired(AbstractTemporaryToken temporaryToken) {
        return System.currentTimeMillis() - temporaryToken.getCreationDate().getTime() > TimeUnit.SECONDS.toMillis(ttlSeconds);
    }
}
