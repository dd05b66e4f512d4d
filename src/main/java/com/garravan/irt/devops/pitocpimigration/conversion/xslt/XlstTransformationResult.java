package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.model.edge.AdditionalContentModifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the XSLT of a channel produced: the parameters of the adapter (extension elements), the externalized
 * properties, the content modifiers around the connection and the messages for the migration log.
 */
@Data
@NoArgsConstructor
public class XlstTransformationResult {

    private Map<String, String> extensionElements = new LinkedHashMap<>();
    private Map<String, String> externalProperties = new LinkedHashMap<>();
    private String externalCallType;
    private boolean addScheduler;
    private AdditionalContentModifier contentModifierBeforeConnection;
    private AdditionalContentModifier contentModifierAfterConnection;
    private Map<MigrationLogType, List<String>> migrationLogTypeToMessagesMap = new LinkedHashMap<>();
}
