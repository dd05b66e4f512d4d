package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Order numbers of recorded messages: outbound messages of a group are matched with the messages
 * received during a test run by order number, which is read from the payload with the order
 * expressions. The comparison settings that apply to the test case win over the recording
 * configuration of the integration object.
 */
public final class OrderNumberHelper {

    public static final String DEFAULT_ORDER_NUMBER = "1";

    private OrderNumberHelper() {
    }

    /**
     * Inbound messages keep their order number (or get "1"). An outbound message that is the only
     * one of its group keeps it too when the settings say not to calculate it for a single entry;
     * otherwise the order expressions are applied to the payload, which is read only then.
     */
    public static String calculateOrderNumber(Message message,
                                              ComparisonSettings comparisonSettings,
                                              IntegrationObject.RecordingConfiguration recordingConfiguration,
                                              boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                              boolean groupHasOnlyOneOutboundMessage,
                                              Supplier<byte[]> payloadSupplier) {
        String defaultOrderNumber = StringUtils.defaultIfBlank(message.getOrderNumber(), DEFAULT_ORDER_NUMBER);
        if (Direction.INBOUND.equals(message.getDirection())) {
            return defaultOrderNumber;
        }
        String orderExpressions;
        boolean useAlphaNumericOrderNumber;
        boolean dontCalculateOrderNumberForSingleEntry;
        if (comparisonSettings != null) {
            orderExpressions = comparisonSettings.getOrderExpressions();
            useAlphaNumericOrderNumber = comparisonSettings.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = comparisonSettings.isDontCalculateOrderNumberForSingleEntry();
        } else if (recordingConfiguration != null) {
            orderExpressions = recordingConfiguration.getOrderExpressions();
            useAlphaNumericOrderNumber = recordingConfiguration.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = recordingConfiguration.isDontCalculateOrderNumberForSingleEntry();
        } else {
            return defaultOrderNumber;
        }
        if (groupHasOnlyOneOutboundMessage && dontCalculateOrderNumberForSingleEntry) {
            return defaultOrderNumber;
        }
        if (StringUtils.isBlank(orderExpressions)) {
            return defaultOrderNumber;
        }
        return DocumentHelper.fetchOrderNumberFromPayload(
            payloadSupplier.get(),
            message.getMessageType(),
            orderExpressions,
            defaultOrderNumber,
            forciblyUseOnlyAlphanumericOrderNumbers || useAlphaNumericOrderNumber
        );
    }
}
