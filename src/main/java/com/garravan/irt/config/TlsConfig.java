package com.garravan.irt.config;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * TLS of the outgoing HTTP clients: the JVM's default trust store and protocols, with host name
 * verification.
 */
@Configuration
public class TlsConfig {

    @Bean
    public TlsSocketStrategy tlsSocketStrategy() {
        return DefaultClientTlsStrategy.createSystemDefault();
    }
}
