/*
 * Pairs an iFlow's name with the name of its package.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

public record MatchedIflow(String packageName, String iflowName) {

}
