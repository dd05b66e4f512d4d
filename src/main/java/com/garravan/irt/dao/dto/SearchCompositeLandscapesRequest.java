/*
 * Carries the filters for a composite landscape search: platforms, composite landscape ids, one
 * agent id, tag ids, and whether archived landscapes are included. Lombok generates the accessors,
 * the builder and both constructors.
 */
package com.garravan.irt.dao.dto;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCompositeLandscapesRequest {

    private List<Platform> platforms;

    private List<String> compositeLandscapeIds;

    private String agentId;

    private Set<String> tagIds;

    private boolean includeArchivedLandscapes;

}
