package com.garravan.irt.pro.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Makes the PI/PO clients of this part beans. The EJB client needs the PI object access client
 * library on the classpath; the message statistics client is made when first used, with the HTTP
 * clients factory for on-premise systems.
 */
@Configuration
public class ProClientsConfig {

    /**
     * The class of the PI object access client library; the services that use the EJB clients
     * are made under the same condition, judged when they are scanned.
     */
    public static final String OBJECT_ACCESS_CLASS = "com.sap.aii.ib.sbeans.oa.ObjectAccessRemote";

    @Bean
    @ConditionalOnClass(name = OBJECT_ACCESS_CLASS)
    public ObjectAccessBeanClient objectAccessBeanClient() {
        return new ObjectAccessBeanClient();
    }

    @Bean
    @ConditionalOnClass(name = OBJECT_ACCESS_CLASS)
    public ChangeListMgmtBeanClient changeListMgmtBeanClient() {
        return new ChangeListMgmtBeanClient();
    }

    @Bean
    @Lazy
    public MessageStatisticsQueryClient messageStatisticsQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        return new MessageStatisticsQueryClient(httpClientsFactory, tlsSocketStrategy);
    }
}
