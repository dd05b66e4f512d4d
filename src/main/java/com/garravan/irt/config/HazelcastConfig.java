package com.garravan.irt.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Hazelcast member that holds the cluster-wide maps of the running processes (synchronization
 * results, progress results, temporary tokens). Members find each other through the TCP/IP
 * addresses of irt.hazelcast.members; with none, the member runs alone.
 */
@Configuration
public class HazelcastConfig {

    @Bean(destroyMethod = "shutdown")
    public HazelcastInstance hazelcastInstance(
        @Value("${irt.hazelcast.cluster-name:irt}") String clusterName,
        @Value("${irt.hazelcast.members:}") java.util.List<String> members,
        @Value("${irt.hazelcast.port:5701}") int port
    ) {
        Config config = new Config();
        config.setClusterName(clusterName);
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(true);
        JoinConfig joinConfig = config.getNetworkConfig().getJoin();
        joinConfig.getMulticastConfig().setEnabled(false);
        joinConfig.getAutoDetectionConfig().setEnabled(false);
        java.util.List<String> memberAddresses = members.stream().filter(member -> !member.isBlank()).toList();
        joinConfig.getTcpIpConfig().setEnabled(!memberAddresses.isEmpty()).setMembers(memberAddresses);
        return Hazelcast.newHazelcastInstance(config);
    }
}
