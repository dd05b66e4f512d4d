package com.garravan.irt.dao.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * B2 b migration request data old.
 */
@Getter
@Setter
@NoArgsConstructor
public class B2BMigrationRequestDataOld {
}
