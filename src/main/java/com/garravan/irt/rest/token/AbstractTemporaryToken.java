package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Short-lived token that lets a plain browser download (a link without the bearer header) act on
 * behalf of the organization that issued it. Subclasses carry what the download needs.
 */
@Getter
@Setter
@ToString
public abstract class AbstractTemporaryToken implements Serializable {

    private String tokenId;
    private String organizationId;
    private Date creationDate = new Date();

    public abstract TemporaryTokenType getTokenType();
}
