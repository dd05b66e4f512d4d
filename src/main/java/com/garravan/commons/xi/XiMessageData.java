/*
 * Holds one metadata/body pair produced by XiMessage, as raw bytes, together with the header
 * values read from the metadata and its dynamic configuration records.
 */
package com.garravan.commons.xi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
public class XiMessageData {

    private byte[] metadata;
    private byte[] body;

    private String messageId;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
    private String qualityOfService;
    /**
     * Starts empty and is filled in place by XiMessage through the getter, since no setter
     * replaces it during parsing.
     */
    private List<DynamicProperty> dynamicProperties = new ArrayList<>();

    @Getter
    @EqualsAndHashCode
    @ToString
    public static class DynamicProperty implements Serializable {

        private String name;
        private String namespace;
        private String value;

        public DynamicProperty(String name, String namespace, String value) {
            this.name = name;
            this.namespace = namespace;
            this.value = value;
        }
    }
}
