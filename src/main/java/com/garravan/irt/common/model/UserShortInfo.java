/*
 * Builds a compact summary of any AuthorizedUser by copying its matching properties through one
 * shared ModelMapper, which is configured once in a static block.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserShortInfo extends GeneralShortInfo implements Serializable {

    private static final ModelMapper MODEL_MAPPER = new ModelMapper();

    static {
        // STRICT matching copies only properties whose names match exactly, for example
        // getTechnicalId into technicalId and isTechnical into technical.
        MODEL_MAPPER.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
    }

    private String technicalId;

    @JsonIgnore
    private String organizationId;

    private boolean technical;

    public static UserShortInfo create(AuthorizedUser user) {
        return MODEL_MAPPER.map(user, UserShortInfo.class);
    }
}
