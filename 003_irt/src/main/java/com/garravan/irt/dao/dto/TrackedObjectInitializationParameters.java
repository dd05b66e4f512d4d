package com.garravan.irt.dao.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tracked object initialization parameters.
 */
@Getter
@Setter
@NoArgsConstructor
public class TrackedObjectInitializationParameters {
}
