package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * TODO-DOC OperationMappingMigrationService.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingMigrationService {
}
