package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies the warnings of an Integration Directory modify answer (log messages of severity 2) to
 * the transport context of the object, so they are shown with the object's transport result.
 */
final class PiTransportWarningsHandler {

    private static final String WARNING_SEVERITY_CODE = "2";

    private PiTransportWarningsHandler() {
    }

    static void checkWarnings(ObjectTransportContext objectTransportContext, ConfigurationObjectModifyOut configurationObjectModifyOut) {
        if (objectTransportContext == null || configurationObjectModifyOut == null) {
            return;
        }
        for (String message : configurationObjectModifyOut.getMessages()) {
            if (message.startsWith(WARNING_SEVERITY_CODE + " ")) {
                String warning = StringUtils.trimToNull(message.substring(WARNING_SEVERITY_CODE.length()));
                if (warning != null) {
                    objectTransportContext.appendToWarningMessage(warning);
                }
            }
        }
    }
}
