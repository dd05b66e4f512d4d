/*
 * Holds the optional extra steps of an operation mapping: an XML modifier, a content modifier, a
 * splitter and a filter, any of which may be absent. Instances come from the builder, which
 * Jackson also uses for deserialization, and each component is read back as an Optional.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Data
@Builder
@JsonDeserialize(builder = OperationMappingAdditionalComponents.OperationMappingAdditionalComponentsBuilder.class)
public class OperationMappingAdditionalComponents {

    private final XmlModifier xmlModifier;
    private final ContentModifier contentModifier;
    private final Splitter splitter;
    private final Filter filter;

    public Optional<XmlModifier> getXmlModifier() {
        // An unset component yields Optional.empty() instead of null.
        return Optional.ofNullable(xmlModifier);
    }

    public Optional<ContentModifier> getContentModifier() {
        return Optional.ofNullable(contentModifier);
    }

    public Optional<Splitter> getSplitter() {
        return Optional.ofNullable(splitter);
    }

    public Optional<Filter> getFilter() {
        return Optional.ofNullable(filter);
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class OperationMappingAdditionalComponentsBuilder {
    }
}
