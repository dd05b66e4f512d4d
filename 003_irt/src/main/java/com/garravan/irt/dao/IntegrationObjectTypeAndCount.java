package com.garravan.irt.dao;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Integration object type and count.
 */
@Getter
@Setter
@NoArgsConstructor
public class IntegrationObjectTypeAndCount {
}
