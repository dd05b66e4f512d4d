package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Temporary token carrying a list of values (for example object ids) of an organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ValuesCollectionTemporaryToken extends AbstractTemporaryToken {

    private List<String> values = new ArrayList<>();

    public ValuesCollectionTemporaryToken(String organizationId, List<String> values) {
        setOrganizationId(organizationId);
        this.values = values;
    }

    @Override
    public TemporaryTokenType getTokenType() {
        return TemporaryTokenType.VALUES_COLLECTION_TOKEN;
    }
}
