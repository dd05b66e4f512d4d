package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Platform-specific details of an alert, stored apart from the alert itself.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public abstract class AlertMetadata extends AbstractEntity {

    private String alertId;

    private AlertType alertType;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    @ToString.Exclude
    private Alert parentAlert;

    private String errorMessage;

    private String simplifiedErrorMessage;

    private String errorHash;
}
