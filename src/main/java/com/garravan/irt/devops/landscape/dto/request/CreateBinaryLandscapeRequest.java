package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One binary landscape (a source and one target) of a composite landscape to create.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateBinaryLandscapeRequest extends CreateLandscapeRequest {
}
