/*
 * Holds one row of an ABAP message table as read from JSON, mapping its uppercase column names
 * onto readable Java property names.
 */
package com.garravan.irt.pro.integration.jco.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.type.TypeReference;

/**
 * DTO class to map entries from ABAP tables to entities.
 *
 */
@Getter
@Setter
@ToString
public class AbapMessageEntry {

    /**
     * Lets callers deserialize a JSON array of rows straight into a List of entries without losing
     * the element type to erasure.
     */
    public static final transient TypeReference<List<AbapMessageEntry>> LIST_TYPE_REFERENCE = new TypeReference<>() {
    };

    /**
     * Every column, including counts such as CHILDCOUNT and VERS and the timestamp EXETIMEST, is
     * kept as a raw String, so any numeric or date conversion is left to the caller.
     */
    @JsonProperty("MSGGUID")
    private String messageId;
    @JsonProperty("PARENTMSG")
    private String parentId;
    @JsonProperty("PID")
    private String pid;
    @JsonProperty("EXETIMEST")
    private String executionTime;
    @JsonProperty("MSGSTATE")
    private String messageState;
    @JsonProperty("QOSMODE")
    private String processingType;
    @JsonProperty("OB_PARTY")
    private String senderParty;
    @JsonProperty("OB_SYSTEM")
    private String senderService;
    @JsonProperty("OB_NAME")
    private String outboundInterfaceName;
    @JsonProperty("OB_NS")
    private String outboundInterfaceNamespace;
    @JsonProperty("IB_NAME")
    private String inboundInterfaceName;
    @JsonProperty("IB_NS")
    private String inboundInterfaceNamespace;
    @JsonProperty("IB_PARTY")
    private String receiverParty;
    @JsonProperty("IB_SYSTEM")
    private String receiverService;
    @JsonProperty("CHILDCOUNT")
    private String childCount;
    @JsonProperty("VERS")
    private String versionsCount;

}
