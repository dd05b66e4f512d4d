package com.garravan.irt.service.encodingdetermination;

import com.garravan.commons.encoding.EncodingDeterminationRule;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Determines the encoding of a message payload with the organization's encoding determination
 * rules (stored as JSON in the organization property {@value #ENCODING_DETERMINATION_RULES_PROPERTY}),
 * falling back to detection from the bytes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EncodingDeterminationService {

    public static final String ENCODING_DETERMINATION_RULES_PROPERTY = "encodingDeterminationRules";

    private static final TypeReference<List<EncodingDeterminationRule>> RULES_TYPE = new TypeReference<>() {
    };

    private final PropertyDao propertyDao;
    private final JsonMapper jsonMapper;

    public String determineEncoding(FileType fileType, String partner, String message, String organizationId, byte[] payload) {
        return EncodingDeterminationRule.determineEncoding(getRules(organizationId), fileType, partner, message, payload);
    }

    private List<EncodingDeterminationRule> getRules(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, ENCODING_DETERMINATION_RULES_PROPERTY, false);
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return Collections.emptyList();
        }
        try {
            return jsonMapper.readValue(property.getValue(), RULES_TYPE).stream()
                .filter(EncodingDeterminationRule::validate)
                .toList();
        } catch (JacksonException ex) {
            log.warn("Encoding determination rules of organization {} can't be read: {}", organizationId, ex.getMessage());
            return Collections.emptyList();
        }
    }
}
