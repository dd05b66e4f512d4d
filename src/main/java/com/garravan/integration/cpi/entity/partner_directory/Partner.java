package com.garravan.integration.cpi.entity.partner_directory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Partner.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Partner {

    private String pid;
}
