package com.garravan.irt.dao.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Updated neighbour tracked objects.
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdatedNeighbourTrackedObjects {
}
