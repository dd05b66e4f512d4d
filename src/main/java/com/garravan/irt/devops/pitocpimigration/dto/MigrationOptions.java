/*
 * Carries the settings for one migration run: the profile type, retry behaviour with an optional
 * JMS queue name, sender and partner identifiers, XSLT and file-content conversion modes, and
 * queue and runtime-profile names. Each hand-written constructor sets a profile type and, unless
 * it is given one, a retry type of NONE. The Lombok all-arguments constructor instead stores every
 * field exactly as passed. The hand-written getter for the conversion mode takes the place of the
 * Lombok getter for that field.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class MigrationOptions implements Serializable {

    /**
     * NONE is the value chosen by the constructors that take no retry type.
     */
    public enum RetryType {
        NONE, JMS
    }

    public static final String PIPX01_QUEUE = "PIPX01";
    public static final String PIPQ01_QUEUE = "PIPQ01";

    private ProfileType profileType;
    private RetryType retryType;
    private String jmsQueueName;
    private String senderName;
    private String senderInterface;
    private String partnerId;
    private XsltMode xsltMode;
    private String inboundProcessingQueueName;
    private FileContentConversionMode fileContentConversionMode;
    private String runtimeProfile;
    private String senderAgreementId;
    private String senderQualifier;

    /**
     * With no arguments the run defaults to LOCAL_PROCESSES without retry, and every other field
     * stays null.
     */
    public MigrationOptions() {
        this.profileType = ProfileType.LOCAL_PROCESSES;
        this.retryType = RetryType.NONE;
    }

    public MigrationOptions(ProfileType profileType) {
        this.profileType = profileType;
        this.retryType = RetryType.NONE;
    }

    public MigrationOptions(ProfileType profileType, FileContentConversionMode fileContentConversionMode) {
        this.profileType = profileType;
        this.fileContentConversionMode = fileContentConversionMode;
        this.retryType = RetryType.NONE;
    }

    /**
     * This constructor and the next store the retry type as passed, so a null argument leaves it
     * null.
     */
    public MigrationOptions(ProfileType profileType, RetryType retryType) {
        this.profileType = profileType;
        this.retryType = retryType;
    }

    /**
     * The queue name is stored as given, and nothing here checks it against the retry type.
     */
    public MigrationOptions(ProfileType profileType, RetryType retryType, String jmsQueueName) {
        this.profileType = profileType;
        this.retryType = retryType;
        this.jmsQueueName = jmsQueueName;
    }

    /**
     * Lazily fills in GARRAVAN_CONVERTER on first read when no mode was set, so the getter never
     * returns null and it also writes the field.
     */
    public FileContentConversionMode getFileContentConversionMode() {
        if (fileContentConversionMode == null) {
            this.fileContentConversionMode = FileContentConversionMode.GARRAVAN_CONVERTER;
        }
        return fileContentConversionMode;
    }

}
