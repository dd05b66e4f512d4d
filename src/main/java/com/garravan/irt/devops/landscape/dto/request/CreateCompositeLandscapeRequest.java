/*
 * Carries the inputs for creating a composite landscape from several binary landscape requests,
 * and checks them in validate. Validation runs in two stages: the required fields are checked
 * first and reported together. Then the platform eligibility, the locked-version rule and each
 * inner request's platform are checked, and their messages are reported together at the end.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static com.garravan.irt.common.model.devops.TransportWorkflow.LOCKED_VERSION;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static java.lang.String.format;
import static lombok.AccessLevel.PRIVATE;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
@FieldDefaults(level = PRIVATE)
public class CreateCompositeLandscapeRequest {

    Platform platform;

    TransportWorkflow transportWorkflow;

    List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests;

    @Builder.Default
    boolean previewMode = false;

    String newCompositeLandscapeId;

    String requestedBy;

    String organizationId;

    /**
     * Lazily replaces a null list with an empty mutable one and keeps it, so callers never get
     * null and can add to the result; validate's loop then runs zero times when no inner requests
     * were given.
     */
    public List<CreateBinaryLandscapeRequest> getCreateBinaryLandscapeRequests() {
        if (createBinaryLandscapeRequests == null) {
            createBinaryLandscapeRequests = new ArrayList<>();
        }
        return createBinaryLandscapeRequests;
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new, true, "Composite landscape creation request is not valid:\n"
        );
        validator
            .requireObjectIsNotNull(newCompositeLandscapeId, "Composite landscape id must be defined")
            .requireObjectIsNotNull(requestedBy, "Requested By must be defined")
            .requireObjectIsNotNull(organizationId, "Organization id must be defined")
            .requireObjectIsNotNull(platform, "Platform must be defined")
            .requireObjectIsNotNull(transportWorkflow, "Transport workflow must be defined")
            .throwIfAtLeastOneErrorRegistered();

        // The composite platform must belong to the set of platforms allowed for composite
        // landscapes; the message lists that set so the caller sees the valid choices.
        validator.requireObjectMatchesCriteria(
            platform,
            Platform.getAvailablePlatformsForCompositeLandscape()::contains,
            format("Platform must be one of %s", Platform.getAvailablePlatformsForCompositeLandscape())
        );

        // The rule passes unless the workflow is LOCKED_VERSION and the platform is not CPI. For
        // example, LOCKED_VERSION with CPI passes, while LOCKED_VERSION with any other platform
        // fails.
        validator.requireConditionIsMet(
            () -> !LOCKED_VERSION.equals(transportWorkflow) || CPI.equals(platform),
            "Locked version workflow is available only for CPI composite landscapes"
        );

        // Each inner request is checked by index, so every message names which entry of the list
        // failed.
        for (int ind = 0; ind < getCreateBinaryLandscapeRequests().size(); ind++) {
            CreateBinaryLandscapeRequest createBinaryLandscapeRequest = getCreateBinaryLandscapeRequests().get(ind);
            validator.requireObjectIsNotNull(
                createBinaryLandscapeRequest.getPlatform(),
                format(
                    "Create binary landscape request with index %d is not valid: platform must be defined",
                    ind
                )
            );

            // Every inner request must use the same platform as the composite. For example, a
            // composite on CPI with the entry at index 1 on another platform yields a message
            // citing index 1 and both platforms.
            validator.requireObjectMatchesCriteria(
                createBinaryLandscapeRequest.getPlatform(),
                innerRequestPlatform -> Objects.equals(innerRequestPlatform, platform),
                format(
                    "Create binary landscape request with index %d is not valid: defined platform %s doesn't match composite landscape platform %s",
                    ind,
                    createBinaryLandscapeRequest.getPlatform(),
                    platform
                )
            );
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
