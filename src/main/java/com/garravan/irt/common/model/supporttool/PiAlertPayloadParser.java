package com.garravan.irt.common.model.supporttool;

import com.garravan.commons.Utils;
import com.garravan.commons.xi.XiMessage;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the business payload out of the logged PI message attached to an alert (a multipart XI
 * message: SOAP envelope with the message header, then the payload parts).
 */
@Slf4j
public final class PiAlertPayloadParser {

    private PiAlertPayloadParser() {
    }

    /**
     * Returns the main payload of the XI message; a text that is not a multipart XI message is
     * returned as it is.
     */
    public static String getPayload(String stringifiedXiMessage) {
        if (StringUtils.isBlank(stringifiedXiMessage)) {
            return stringifiedXiMessage;
        }
        try {
            XiMessage xiMessage = new XiMessage(stringifiedXiMessage.getBytes(StandardCharsets.UTF_8));
            byte[] body = xiMessage.getFirstXiMessageData().getBody();
            String encoding = Utils.determineEncoding(body);
            Charset charset = StringUtils.isNotBlank(encoding) && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            return new String(body, charset);
        } catch (Exception ex) {
            log.debug("Alert payload is not a multipart XI message, it is returned as is: {}", ex.getMessage());
            return stringifiedXiMessage;
        }
    }
}
