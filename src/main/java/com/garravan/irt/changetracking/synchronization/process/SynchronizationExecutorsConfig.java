package com.garravan.irt.changetracking.synchronization.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The thread pools the synchronization route splits its work on: one for the object types of a
 * run, one for the objects of a type.
 */
@Configuration
public class SynchronizationExecutorsConfig {

    @Bean(name = "cttSyncObjectTypesPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectTypesPool(@Value("${irt.ctt.sync-object-types-pool-size:2}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize, Thread.ofPlatform().name("ctt-sync-types-", 0).factory());
    }

    @Bean(name = "cttSyncObjectsPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectsPool(@Value("${irt.ctt.sync-objects-pool-size:8}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize, Thread.ofPlatform().name("ctt-sync-objects-", 0).factory());
    }
}
