/*
 * Holds the input for deleting business entity partner profiles, and in validate() requires an
 * agentId and a non-empty partnerProfileIds list. Both failures are collected and reported
 * together in one IllegalArgumentException.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DeleteBusinessEntityRequest extends AbstractBusinessEntityRequest {

    private List<String> partnerProfileIds;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Delete request is not valid: ");
        validator.requireStringIsNotBlank(getAgentId(), "agentId is required");
        validator.requireCollectionIsNotEmpty(partnerProfileIds, "partnerProfileIds must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
