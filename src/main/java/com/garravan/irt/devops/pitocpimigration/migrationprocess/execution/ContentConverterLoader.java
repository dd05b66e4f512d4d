package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Loads the content converter library the Groovy scripts of the FileCSV channels call; it is shipped with the
 * application (setting garravan.migration.content-converter-jar).
 */
@Slf4j
@Service
public class ContentConverterLoader {

    private final Resource contentConverterJar;

    public ContentConverterLoader(@Value("${garravan.migration.content-converter-jar:classpath:pitocpimigration/content-converter.jar}") Resource contentConverterJar) {
        this.contentConverterJar = contentConverterJar;
    }

    /**
     * The library, or null (with a manual action in the log) when it can't be read.
     */
    public byte[] loadContentConverterJar(MigrationLogData migrationLogData, String objectName) {
        if (!contentConverterJar.exists()) {
            logMissingJar(migrationLogData, objectName, "it is not found");
            return null;
        }
        try (InputStream inputStream = contentConverterJar.getInputStream()) {
            return inputStream.readAllBytes();
        } catch (IOException ex) {
            log.error("Can't read the content converter library {}", contentConverterJar, ex);
            logMissingJar(migrationLogData, objectName, ex.getMessage());
            return null;
        }
    }

    private void logMissingJar(MigrationLogData migrationLogData, String objectName, String reason) {
        MigrationLogger.addMessage(
            migrationLogData,
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.FILE_CONTENT_CONVERTER_GENERATION,
            String.format("The content converter library can't be added to the IFlow (%s). Add it to the IFlow resources manually.", reason),
            objectName
        );
    }
}
