package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program from IrtApplication, as the start command runs it, against the local
 * PostgreSQL.
 */
class IrtApplicationStartTest {

    @Test
    void startsAgainstLocalPostgresql() {
        try (ConfigurableApplicationContext context =
                 SpringApplication.run(IrtApplication.class, "--server.port=0")) {
            assertThat(context.isActive()).isTrue();
        }
    }
}
