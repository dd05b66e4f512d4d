/*
 * Manages an organization's saved presets, each a name plus a list of column strings stored as a
 * JSON array payload. Standard presets can be listed and chosen as the organization default, but
 * they cannot be edited or deleted; custom presets are fully editable. Every write first validates
 * the organization's B2B license end date, then loads or checks presets through
 * B2BScenarioPresetDao scoped to the organization. Entities are converted to response DTOs by
 * parsing their stored payload. Names are unique per organization regardless of letter case, and
 * the organization default cannot be deleted.
 */
package com.garravan.irt.service.b2bpreset;

import com.garravan.irt.common.dto.B2BScenarioPresetRequestDto;
import com.garravan.irt.common.dto.B2BScenarioPresetResponseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
@Slf4j
public class B2BScenarioPresetService {

    /**
     * Captures the generic List<String> type for Jackson, which a plain List.class cannot express;
     * the one instance is shared by all calls.
     */
    private static final TypeReference<List<String>> STRING_LIST_TYPE_REF = new TypeReference<List<String>>() {
    };

    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    private final ObjectMapper objectMapper;
    private final LicenseService licenseService;

    public List<B2BScenarioPresetResponseDto> getPresets(String organizationId) {
        log.debug("#getPresets: organizationId={}", organizationId);
        List<B2BScenarioPreset> b2bScenarioPresets = b2bScenarioPresetDao.getByOrganizationId(organizationId);
        // Sorts the DAO's list in place, so that list must be mutable. Standard presets come
        // first, then each group is ordered by name in case-sensitive String order: a standard
        // 'Default' comes before a custom 'Alpha', and 'Zeta' comes before 'alpha'.
        b2bScenarioPresets.sort(
            Comparator.<B2BScenarioPreset, Integer>comparing(b2bScenarioPreset -> b2bScenarioPreset.getPresetType() == B2BScenarioPresetType.STANDARD_PRESET ? 0 : 1
            ).thenComparing(B2BScenarioPreset::getPresetName)
        );
        // Each conversion parses a stored payload, so one malformed payload makes the whole
        // listing fail with ApplicationException.
        List<B2BScenarioPresetResponseDto> responseDtos = new ArrayList<>();
        for (B2BScenarioPreset b2bScenarioPreset : b2bScenarioPresets) {
            responseDtos.add(toResponseDto(b2bScenarioPreset));
        }
        return responseDtos;
    }

    @Transactional
    public B2BScenarioPresetResponseDto createPreset(B2BScenarioPresetRequestDto b2bScenarioPresetRequestDto, String organizationId) {
        log.debug("#createPreset: presetName={}, organizationId={}", b2bScenarioPresetRequestDto.getB2bScenarioPresetName(), organizationId);
        licenseService.validateB2BLicenseEndDate(organizationId);
        // Checks run in the order license, request content, then name uniqueness. Passing null as
        // the excluded id makes every existing preset, standard ones included, count as a clash.
        b2bScenarioPresetRequestDto.validate();
        validateNameUniqueness(b2bScenarioPresetRequestDto.getB2bScenarioPresetName(), null, organizationId);

        B2BScenarioPreset b2bScenarioPreset = new B2BScenarioPreset();
        b2bScenarioPreset.setOrganizationId(organizationId);
        b2bScenarioPreset.setPresetName(b2bScenarioPresetRequestDto.getB2bScenarioPresetName());
        // New presets are always custom and never the default; only setOrganizationDefault can
        // make one the default.
        b2bScenarioPreset.setPresetType(B2BScenarioPresetType.CUSTOM_PRESET);
        b2bScenarioPreset.setOrganizationDefaultEnabled(false);
        b2bScenarioPreset.setColumnsPayload(serializeColumns(b2bScenarioPresetRequestDto.getB2bScenarioColumns()));
        b2bScenarioPresetDao.insert(b2bScenarioPreset);
        return toResponseDto(b2bScenarioPreset);
    }

    @Transactional
    public B2BScenarioPresetResponseDto updatePreset(String id, B2BScenarioPresetRequestDto b2bScenarioPresetRequestDto, String organizationId) {
        log.debug("#updatePreset: id={}, presetName={}, organizationId={}", id, b2bScenarioPresetRequestDto.getB2bScenarioPresetName(), organizationId);
        licenseService.validateB2BLicenseEndDate(organizationId);
        b2bScenarioPresetRequestDto.validate();
        B2BScenarioPreset b2bScenarioPreset = getPresetOrThrow(id, organizationId);
        // The standard-preset check runs before the name check, so editing a standard preset fails
        // with that error even when the new name also clashes.
        validateNotStandardPreset(b2bScenarioPreset);
        // Excluding this preset's own id lets it keep its name or change only its letter case, for
        // example from 'Daily' to 'daily'.
        validateNameUniqueness(b2bScenarioPresetRequestDto.getB2bScenarioPresetName(), id, organizationId);

        // Only the name and columns change; the type and the default flag stay as loaded.
        b2bScenarioPreset.setPresetName(b2bScenarioPresetRequestDto.getB2bScenarioPresetName());
        b2bScenarioPreset.setColumnsPayload(serializeColumns(b2bScenarioPresetRequestDto.getB2bScenarioColumns()));
        b2bScenarioPresetDao.update(b2bScenarioPreset);
        return toResponseDto(b2bScenarioPreset);
    }

    @Transactional
    public void deletePreset(String id, String organizationId) {
        log.debug("#deletePreset: id={}, organizationId={}", id, organizationId);
        licenseService.validateB2BLicenseEndDate(organizationId);
        B2BScenarioPreset b2bScenarioPreset = getPresetOrThrow(id, organizationId);
        validateNotStandardPreset(b2bScenarioPreset);

        // The current default must first be replaced through setOrganizationDefault, so deleting
        // can never remove the organization's default preset.
        if (b2bScenarioPreset.isOrganizationDefaultEnabled()) {
            throw new ApplicationException("Cannot delete the organization default preset. Set another preset as default first.");
        }

        b2bScenarioPresetDao.deleteById(id);
    }

    @Transactional
    public void setOrganizationDefault(String presetId, String organizationId) {
        log.debug("#setOrganizationDefault: presetId={}, organizationId={}", presetId, organizationId);
        licenseService.validateB2BLicenseEndDate(organizationId);
        // The lookup only proves the preset exists in this organization before anything is
        // cleared. Its type is not checked, so a standard preset can become the default too.
        getPresetOrThrow(presetId, organizationId);
        // Clearing first and then setting, inside one transaction, lets the switch of default
        // commit or roll back as a whole.
        b2bScenarioPresetDao.clearOrgDefault(organizationId);
        b2bScenarioPresetDao.setOrgDefault(presetId);
    }

    private B2BScenarioPreset getPresetOrThrow(String id, String organizationId) {
        B2BScenarioPreset b2bScenarioPreset = b2bScenarioPresetDao.getByIdAndOrganizationId(id, organizationId);
        if (b2bScenarioPreset == null) {
            throw new ApplicationException("Preset not found by id '" + id + "'");
        }

        return b2bScenarioPreset;
    }

    private void validateNotStandardPreset(B2BScenarioPreset b2bScenarioPreset) {
        if (b2bScenarioPreset.getPresetType() == B2BScenarioPresetType.STANDARD_PRESET) {
            throw new ApplicationException("Cannot modify standard preset: '" + b2bScenarioPreset.getPresetName() + "'");
        }
    }

    private void validateNameUniqueness(String presetName, String excludeId, String organizationId) {
        List<B2BScenarioPreset> existingPresets = b2bScenarioPresetDao.getByOrganizationId(organizationId);
        for (B2BScenarioPreset existingPreset : existingPresets) {
            // The comparison ignores case, so 'Daily' clashes with 'DAILY'. With a null excludeId
            // the equals check is always false, so any name match throws.
            if (existingPreset.getPresetName().equalsIgnoreCase(presetName) && !existingPreset.getId().equals(excludeId)) {
                throw new ApplicationException("A preset with name '" + presetName + "' already exists");
            }
        }
    }

    private B2BScenarioPresetResponseDto toResponseDto(B2BScenarioPreset b2bScenarioPreset) {
        B2BScenarioPresetResponseDto b2bScenarioPresetResponseDto = new B2BScenarioPresetResponseDto();
        b2bScenarioPresetResponseDto.setId(b2bScenarioPreset.getId());
        b2bScenarioPresetResponseDto.setB2bScenarioPresetName(b2bScenarioPreset.getPresetName());
        b2bScenarioPresetResponseDto.setB2bScenarioPresetType(b2bScenarioPreset.getPresetType());
        b2bScenarioPresetResponseDto.setB2bScenarioColumns(deserializeColumns(b2bScenarioPreset.getColumnsPayload()));
        b2bScenarioPresetResponseDto.setOrganizationDefaultEnabled(b2bScenarioPreset.isOrganizationDefaultEnabled());
        // Editable is true only for CUSTOM_PRESET, matching the checks that block changes to
        // standard presets.
        b2bScenarioPresetResponseDto.setEditable(b2bScenarioPreset.getPresetType() == B2BScenarioPresetType.CUSTOM_PRESET);
        return b2bScenarioPresetResponseDto;
    }

    private String serializeColumns(List<String> columns) {
        try {
            // A list holding name and status is stored as the text ["name","status"].
            return objectMapper.writeValueAsString(columns);
        } catch (JacksonException e) {
            // Jackson failures are rethrown as ApplicationException carrying only the original
            // message, not the cause.
            throw new ApplicationException(String.format("Failed to serialize columns: %s", e.getMessage()));
        }
    }

    private List<String> deserializeColumns(String columnsPayload) {
        try {
            return objectMapper.readValue(columnsPayload, STRING_LIST_TYPE_REF);
        } catch (JacksonException e) {
            throw new ApplicationException(String.format("Failed to deserialize columns payload: %s", e.getMessage()));
        }
    }

}
