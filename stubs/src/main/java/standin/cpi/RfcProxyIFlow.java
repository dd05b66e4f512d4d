/*
 * Part of the SAP Cloud Integration tenant stand-in: the RFC proxy integration flow that runs RFC
 * function modules of an ABAP system for a caller (sender address /http/RfcExecutor), through the
 * SAP JCo stand-ins (com.sap.conn.jco).
 */
package standin.cpi;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;

/**
 * Runs the operation of the operationName header at the JCo destination of the destinationName
 * header with the fields of the JSON body: getXiMessage (msgGuid, pid, version) answers the bytes of
 * that message version (SXMB_GET_XI_MESSAGE, EX_MSG_BYTES) as they are. Another operation, or a
 * failing call, answers 500 with the reason.
 */
public final class RfcProxyIFlow implements HttpHandler {

    public static final String PATH = "/http/RfcExecutor";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestHeaders().getFirst("operationName");
        JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
        if (!"getXiMessage".equals(operation)) {
            Exchanges.sendText(exchange, 500, "Operation " + operation + " is not supported");
            return;
        }
        try {
            JCoDestination destination = JCoDestinationManager.getDestination(exchange.getRequestHeaders().getFirst("destinationName"));
            JCoFunction function = destination.getRepository().getFunction("SXMB_GET_XI_MESSAGE");
            if (function == null) {
                Exchanges.sendText(exchange, 500, "Function SXMB_GET_XI_MESSAGE is not found");
                return;
            }
            function.getImportParameterList().getStructure("IM_MSGKEY").setValue("MSGID", body.path("msgGuid").asString());
            function.getImportParameterList().getStructure("IM_MSGKEY").setValue("PID", body.path("pid").asString());
            function.getImportParameterList().getField("IM_VERSION").setValue(body.path("version").asInt());
            function.execute(destination);
            Exchanges.send(exchange, 200, "application/octet-stream", function.getExportParameterList().getField("EX_MSG_BYTES").getByteArray());
        } catch (JCoException ex) {
            Exchanges.sendText(exchange, 500, ex.getMessage());
        }
    }
}
