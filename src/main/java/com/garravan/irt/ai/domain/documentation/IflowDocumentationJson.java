package com.garravan.irt.ai.domain.documentation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON shape the model is asked to answer in when documenting an iFlow (see
 * {@link IflowDocumentationPromptBuilder}).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IflowDocumentationJson {

    private String purpose;
    private List<String> flowOverview;
    private List<String> externalSystems;
    private List<String> processingLogicAndTransformations;
    private List<String> errorHandling;
}
