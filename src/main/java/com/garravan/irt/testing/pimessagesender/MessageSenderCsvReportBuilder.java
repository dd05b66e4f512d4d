package com.garravan.irt.testing.pimessagesender;

import com.garravan.irt.testing.pimessagesender.dto.CheckMessageResult;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;
import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Builds the CSV reports (UTF-8, comma separated, header row first) of the message sender
 * uploads.
 */
public final class MessageSenderCsvReportBuilder {

    private static final String[] SEND_MESSAGE_RESULTS_HEADER = {
        "Row", "Agent System Id", "Sender Party", "Sender Component", "Receiver Party", "Receiver Component",
        "Interface Name", "Interface Namespace", "Sent", "HTTP Status", "Error Message"
    };
    private static final String[] CHECK_MESSAGE_RESULTS_HEADER = {
        "Row", "Agent System Id", "Message Id", "Found", "Status", "Quality Of Service", "Error Message"
    };

    private MessageSenderCsvReportBuilder() {
    }

    public static byte[] buildCsvReportForSendMessageResults(List<SendMessageResult> sendMessageResults) {
        return write(SEND_MESSAGE_RESULTS_HEADER, sendMessageResults.stream()
            .map(result -> new String[] {
                String.valueOf(result.getRowNumber()),
                result.getAgentSystemId(),
                result.getSenderParty(),
                result.getSenderComponent(),
                result.getReceiverParty(),
                result.getReceiverComponent(),
                result.getInterfaceName(),
                result.getInterfaceNamespace(),
                String.valueOf(result.isSent()),
                Objects.toString(result.getHttpStatus(), ""),
                result.getErrorMessage()
            })
            .toList());
    }

    public static byte[] buildCsvReportForCheckMessageResults(List<CheckMessageResult> checkMessageResults) {
        return write(CHECK_MESSAGE_RESULTS_HEADER, checkMessageResults.stream()
            .map(result -> new String[] {
                String.valueOf(result.getRowNumber()),
                result.getAgentSystemId(),
                result.getMessageId(),
                String.valueOf(result.isFound()),
                result.getStatus(),
                result.getQualityOfService(),
                result.getErrorMessage()
            })
            .toList());
    }

    private static byte[] write(String[] header, List<String[]> rows) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            csvWriter.writeNext(header);
            csvWriter.writeAll(rows);
        } catch (IOException ex) {
            throw new UncheckedIOException("Error occurred while building the CSV report", ex);
        }
        return outputStream.toByteArray();
    }
}
