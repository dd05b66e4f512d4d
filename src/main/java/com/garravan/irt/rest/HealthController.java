package com.garravan.irt.rest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET /health, open without logon: UP (200) when the database answers, DOWN (503) otherwise.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class HealthController {

    private static final int DATABASE_CHECK_TIMEOUT_SECONDS = 5;

    private final DataSource dataSource;

    @GetMapping(path = "/health", produces = "application/json")
    public ResponseEntity<Map<String, String>> health() {
        boolean databaseUp;
        try (Connection connection = dataSource.getConnection()) {
            databaseUp = connection.isValid(DATABASE_CHECK_TIMEOUT_SECONDS);
        } catch (SQLException e) {
            log.warn("health check: database not reachable: {}", e.getMessage());
            databaseUp = false;
        }
        String status = databaseUp ? "UP" : "DOWN";
        return ResponseEntity.status(databaseUp ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE)
            .body(Map.of("status", status, "database", status));
    }
}
