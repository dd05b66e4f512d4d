package com.garravan.integration.tpm.entity;

/**
 * Communication channel template referenced by a B2B scenario: its id, alias and name.
 */
@lombok.Data
public class CommunicationChannelTemplateMetadata {

    private String id;
    private String alias;
    private String name;
}
