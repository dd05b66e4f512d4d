package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * New data of an existing landscape; the platform can't change.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateLandscapeRequest extends CreateLandscapeRequest {

    private String id;
}
