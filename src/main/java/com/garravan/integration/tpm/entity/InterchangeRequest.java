package com.garravan.integration.tpm.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Search of B2B interchanges of the business documents monitor: the interchanges processed since
 * the left bound date.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InterchangeRequest {

    private Date leftBoundDate;
}
