/*
 * Runs SAP function modules through JCo against a destination looked up by the name the context
 * carries. Each public method resolves the destination, fetches a function from its repository,
 * fills import parameters, executes it and reads the exports, wrapping any JCoException in an
 * ApplicationException. Both message-list queries share jcoParametersListToResponse, which turns
 * the exported message table into entries by way of its JSON form. getXiMessage hands the function
 * to getPayload, which fills the message key and fetches raw bytes. The only state held is the
 * JSON mapper, and no call depends on another having run first.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Registered as a Spring bean only when the JCo class can be loaded; without that library this
 * implementation is not created.
 */
@RequiredArgsConstructor
@Slf4j
@Service
@ConditionalOnClass(JCo.class)
class DualStackRfcCallClient implements DualStackRfcClient {

    /**
     * Used only to map the JSON form of a result table to message entries.
     */
    private final ObjectMapper jsonMapper;

    @Override
    public void testDualStackPing(DualStackRfcContext dualStackRfcContext) {
        log.debug("#testDualStackPing: dualStackRfcContext = {}", dualStackRfcContext);
        try {
            // A ping succeeds only if the destination is configured and reachable; a failure comes
            // back as a JCoException and is wrapped below.
            JCoDestination dest = JCoDestinationManager.getDestination(dualStackRfcContext.getDestinationName());
            dest.ping();
        } catch (JCoException ex) {
            throw new ApplicationException("testDualStackPing fails", ex);
        }
    }

    @Override
    public void testDualStackPolling(DualStackRfcContext dualStackRfcContext) {
        log.debug("#testDualStackPolling: dualStackRfcContext = {}", dualStackRfcContext);
        try {
            String destinationName = dualStackRfcContext.getDestinationName();
            JCoDestination dest = JCoDestinationManager.getDestination(destinationName);
            // The repository yields null for a function module it does not know, so that case
            // becomes a named error here rather than a NullPointerException on the next line.
            JCoFunction function = dest.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
            if (function == null) {
                throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", destinationName));
            }
            JCoStructure searchFilter = function.getImportParameterList().getStructure("IM_FILTER");

            // Timestamps are rendered as fourteen digits, year down to second, in the time zone
            // named in the PI agent's additional data; an unrecognised zone id makes TimeZone fall
            // back to GMT.
            FastDateFormat dateFormat = FastDateFormat.getInstance(
                "yyyyMMddHHmmss",
                TimeZone.getTimeZone(dualStackRfcContext.getPiAgent().getDeserializedAdditionalData().getTimezone())
            );
            // The pattern has no fractional part, so seven zero digits are appended after a dot;
            // both bounds come from the current time a moment apart, so the window spans at most
            // about a second and the call checks that the module runs and accepts the filter, not
            // that any message is found.
            String fromTimeString = String.format("%s.0000000", dateFormat.format(new Date()));
            String toTimeString = String.format("%s.0000000", dateFormat.format(new Date()));

            searchFilter.setValue("FROM_TIME", fromTimeString);
            searchFilter.setValue("TO_TIME", toTimeString);

            function.execute(dest);

            JCoParameterList exportParameterList = function.getExportParameterList();
            JCoTable messageDataList = exportParameterList.getTable("EX_MESSAGE_DATA_LIST");
        } catch (JCoException ex) {
            throw new ApplicationException("testDualStackPolling fails", ex);
        }
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStack(DualStackRfcContext dualStackRfcContext,
                                                                         MessageHeaderID receiverDeterminationHeader,
                                                                         String fromDate,
                                                                         String toDate,
                                                                         int maxMessageCountInResult) {
        log.debug("#requestMessagesFromDualStack: dualStackRfcContext = {}, receiverDeterminationHeader = {}, " +
                "fromDate = {}, toDate = {}, maxMessageCountInResult = {}", dualStackRfcContext, receiverDeterminationHeader, fromDate, toDate, maxMessageCountInResult);
        try {
            String destinationName = dualStackRfcContext.getDestinationName();
            JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
            JCoFunction getMessageListFunction = destination.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
            if (getMessageListFunction == null) {
                throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", destinationName));
            }

            JCoStructure searchFilter = getMessageListFunction.getImportParameterList().getStructure("IM_FILTER");

            // IM_MESSAGE_COUNT caps how many rows the module returns; it is set on the import list
            // itself, not inside the filter structure.
            getMessageListFunction.getImportParameterList().setValue("IM_MESSAGE_COUNT", maxMessageCountInResult);
            // The date strings are passed on unchanged, so callers must already supply them in the
            // module's timestamp format, such as the fourteen digits plus fraction built in
            // testDualStackPolling.
            searchFilter.setValue("FROM_TIME", fromDate);
            searchFilter.setValue("TO_TIME", toDate);
            // The outbound filter fields take the sender party, sender component, interface name
            // and namespace of the header, so only messages sent through that interface match.
            searchFilter.setValue("OB_PARTY", receiverDeterminationHeader.getSenderPartyID());
            searchFilter.setValue("OB_SYSTEM", receiverDeterminationHeader.getSenderComponentID());
            searchFilter.setValue("OB_NAME", receiverDeterminationHeader.getInterfaceName());
            searchFilter.setValue("OB_NS", receiverDeterminationHeader.getInterfaceNamespace());

            getMessageListFunction.execute(destination);

            JCoParameterList exportParameterList = getMessageListFunction.getExportParameterList();
            return jcoParametersListToResponse(exportParameterList);
        } catch (JCoException ex) {
            throw new ApplicationException("requestMessagesFromDualStack fails", ex);
        }
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext,
                                                                                             String referenceMessageId) {
        log.debug("#requestMessagesFromDualStackByReferenceMessageId: dualStackRfcContext = {}, referenceMessageId = {}", dualStackRfcContext,
                referenceMessageId);
        try {
            String destinationName = dualStackRfcContext.getDestinationName();
            JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
            JCoFunction function = destination.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
            if (function == null) {
                throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", destinationName));
            }

            JCoStructure searchFilter = function.getImportParameterList().getStructure("IM_FILTER");

            // REFERENCE_IDS is a table inside the filter: appendRow adds one row and moves the
            // cursor onto it, so setValue at column index 0 writes the reference id into the first
            // column of that new row.
            JCoTable referenceIdsTable = searchFilter.getTable("REFERENCE_IDS");
            referenceIdsTable.appendRow();
            referenceIdsTable.setValue(0, referenceMessageId);

            // The filled table is set back on the filter field before execution.
            searchFilter.setValue("REFERENCE_IDS", referenceIdsTable);

            function.execute(destination);

            return jcoParametersListToResponse(function.getExportParameterList());
        } catch (JCoException ex) {
            throw new ApplicationException("requestMessagesFromDualStackByReferenceMessageId fails", ex);
        }
    }

    @Override
    public XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version) {
        log.debug("#getXiMessage: dualStackRfcContext = {}, msgGuid = {}, pid = {}, version = {}", dualStackRfcContext, msgGuid, pid, version);

        try {
            String destinationName = dualStackRfcContext.getDestinationName();
            JCoDestination destination = JCoDestinationManager.getDestination(destinationName);

            JCoFunction function = destination.getRepository().getFunction("SXMB_GET_XI_MESSAGE");
            if (function == null) {
                throw new ApplicationException(String.format("Function SXMB_GET_XI_MESSAGE is not found on Agent %s", destinationName));
            }

            byte[] payload = getPayload(destination, msgGuid, pid, version, function);

            return new XiMessage(payload);
        } catch (JCoException ex) {
            throw new ApplicationException("getXiMessage fails", ex);
        }
    }

    /**
     * Fills IM_MSGKEY with the message GUID and process id and IM_VERSION with the requested
     * version, executes the function and returns the EX_MSG_BYTES export as a byte array without
     * conversion.
     */
    private byte[] getPayload(JCoDestination destination,
                              String msgGuid,
                              String pid,
                              int version,
                              JCoFunction function) throws JCoException {
        JCoStructure imMsgKey = function.getImportParameterList().getStructure("IM_MSGKEY");
        imMsgKey.setValue("MSGID", msgGuid);
        imMsgKey.setValue("PID", pid);

        JCoField versionField = function.getImportParameterList().getField("IM_VERSION");
        versionField.setValue(version);

        function.execute(destination);

        JCoField msg = function.getExportParameterList().getField("EX_MSG_BYTES");

        byte[] payload = msg.getByteArray();

        // The UTF-8 decoding feeds only the debug log; the bytes returned to the caller are the
        // ones read from the export.
        String decodedString = new String(payload, StandardCharsets.UTF_8);
        log.debug("msgGuid = {}, payload = {}", msgGuid, decodedString);

        return payload;
    }

    /**
     * Builds the response from the EX_MESSAGE_DATA_LIST table and the EX_FIRST_TS string, which is
     * stored in the response as its date filter right bound.
     */
    private GetMessagesFromDualStackResponse jcoParametersListToResponse(JCoParameterList exportParameterList) {
        JCoTable messageDataList = exportParameterList.getTable("EX_MESSAGE_DATA_LIST");
        String dateFilterRightBound = exportParameterList.getString("EX_FIRST_TS");
        try {
            // The table's toJSON output is read as a list through
            // AbapMessageEntry.LIST_TYPE_REFERENCE, so each table row becomes one entry.
            List<AbapMessageEntry> fetchedMessageEntries = jsonMapper.readValue(messageDataList.toJSON(), AbapMessageEntry.LIST_TYPE_REFERENCE);
            return new GetMessagesFromDualStackResponse(fetchedMessageEntries, dateFilterRightBound);
        } catch (JacksonException ex) {
            // On a mapping failure the message carries the full table JSON and the root cause of
            // the Jackson exception, with the original exception kept as the cause.
            String errorMessage = String.format("Couldn't parse response from JCo. Response: %s,\n error: %s", messageDataList.toJSON(), ExceptionUtils.getRootCause(ex));
            throw new ApplicationException(errorMessage, ex);
        }
    }

}
