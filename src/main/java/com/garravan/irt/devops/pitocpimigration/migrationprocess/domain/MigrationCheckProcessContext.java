package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * State of one migration check of an ICO: the request, the preview it produced and how many input archives
 * were written (their counter numbers the archive names).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigrationCheckProcessContext extends MigrationProcessAbstractContext {

    private final MigrationCheckRequest migrationCheckRequest;
    private MigrationPreview migrationPreview;
    @JsonIgnore
    @ToString.Exclude
    private final AtomicInteger createdArchivesCounter = new AtomicInteger();

    public MigrationCheckProcessContext(String requestId, String organizationId, MigrationCheckRequest migrationCheckRequest) {
        super(requestId, organizationId);
        this.migrationCheckRequest = migrationCheckRequest;
    }

    /**
     * Counts one more archive and returns the new count.
     */
    public int incCreatedArchivesCounter() {
        return createdArchivesCounter.incrementAndGet();
    }

    @Override
    public String getProcessTitle() {
        return "Migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationCheckRequest;
    }
}
