package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Temporary token naming the two objects of a comparison.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ObjectsComparisonTemporaryToken extends AbstractTemporaryToken {

    private String firstObjectId;
    private String secondObjectId;

    public ObjectsComparisonTemporaryToken(String organizationId, String firstObjectId, String secondObjectId) {
        setOrganizationId(organizationId);
        this.firstObjectId = firstObjectId;
        this.secondObjectId = secondObjectId;
    }

    @Override
    public TemporaryTokenType getTokenType() {
        return TemporaryTokenType.OBJECTS_COMPARISON_TOKEN;
    }
}
