package com.garravan.irt.dao.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Garravan trial passport container.
 */
@Getter
@Setter
@NoArgsConstructor
public class GarravanTrialPassportContainer {
}
