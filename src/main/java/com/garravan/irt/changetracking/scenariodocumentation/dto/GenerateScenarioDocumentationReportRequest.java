package com.garravan.irt.changetracking.scenariodocumentation.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request for the scenario documentation of an iFlow version: the tracked object and the picture
 * of its process (SVG) drawn by the browser.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "svgImage")
public class GenerateScenarioDocumentationReportRequest {

    private String trackedObjectId;
    private String svgImage;
}
