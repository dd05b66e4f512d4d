package com.garravan.irt.testing.testmessagesending.infrastructure.config;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.component.hazelcast.seda.HazelcastSedaComponent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the Camel "hazelcast-seda" component on the application's Hazelcast instance, so the
 * test message sending queue is shared by the cluster members instead of living in a second,
 * private Hazelcast node that the component would otherwise start.
 */
@Configuration
public class HazelcastSedaConfig {

    @Bean("hazelcast-seda")
    public HazelcastSedaComponent hazelcastSedaComponent(HazelcastInstance hazelcastInstance) {
        HazelcastSedaComponent hazelcastSedaComponent = new HazelcastSedaComponent();
        hazelcastSedaComponent.setHazelcastInstance(hazelcastInstance);
        return hazelcastSedaComponent;
    }
}
