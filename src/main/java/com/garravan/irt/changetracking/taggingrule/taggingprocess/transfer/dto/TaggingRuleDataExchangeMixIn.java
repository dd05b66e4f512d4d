package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson mix-in for reading imported tagging rules: properties the file carries but the exchange
 * format does not know (ids, dates, process info of the source system) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TaggingRuleDataExchangeMixIn {
}
