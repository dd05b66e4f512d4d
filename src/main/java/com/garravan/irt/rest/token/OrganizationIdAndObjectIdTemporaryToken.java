package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Temporary token naming one object of an organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class OrganizationIdAndObjectIdTemporaryToken extends AbstractTemporaryToken {

    private String objectId;

    public OrganizationIdAndObjectIdTemporaryToken(String organizationId, String objectId) {
        setOrganizationId(organizationId);
        this.objectId = objectId;
    }

    @Override
    public TemporaryTokenType getTokenType() {
        return TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN;
    }
}
