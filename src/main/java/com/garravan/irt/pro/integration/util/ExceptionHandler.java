package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.exception.DirectoryOperationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.xml.XmlMapper;

public class ExceptionHandler {

    private static final XmlMapper xmlMapper = new XmlMapper();

    public static String handleDirectoryOperationException(DirectoryOperationException ex, String message) {
        // The output holds the caller message, then the exception message, then each message-log
        // line, then the log collection as XML, each ending with a newline.
        StringBuilder errorMsg = new StringBuilder(message + "\n").append(ex.getMessage()).append("\n");
        for (String msg : ex.getMessageLog()) {
            errorMsg.append(msg).append("\n");
        }
        errorMsg.append("Full response: ");
        try {
            String xml = xmlMapper.writeValueAsString(ex.getLogMessageCollection());
            errorMsg.append(xml).append("\n");
        } catch (JacksonException e) {
            errorMsg.append(String.format("<can't convert to xml: %s>", ExceptionUtils.getMessage(e)));
        }
        return errorMsg.toString();
    }
}
