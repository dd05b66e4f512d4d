/*
 * Plain stand-in of the message monitor of an SAP PI dual-stack Integration Engine (ABAP), behind
 * the SAP JCo stand-ins (com.sap.conn.jco): it answers the RFC functions SXMB_GET_MESSAGE_LIST and
 * SXMB_GET_XI_MESSAGE from the messages stored in it.
 */
package standin.jco;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stored messages of an Integration Engine: list entries (rows keyed by the column names of
 * {@link #MESSAGE_COLUMNS}, plus {@code REF_MSGID}) and the bytes of each message version.
 * Timestamps (EXETIMEST, FROM_TIME, TO_TIME) are {@code yyyyMMddHHmmss.fffffff} strings.
 */
public final class IntegrationEngineStandIn {

    public static final List<String> MESSAGE_COLUMNS = List.of(
        "MSGGUID", "PARENTMSG", "PID", "EXETIMEST", "MSGSTATE", "QOSMODE",
        "OB_PARTY", "OB_SYSTEM", "OB_NAME", "OB_NS", "IB_NAME", "IB_NS", "IB_PARTY", "IB_SYSTEM",
        "CHILDCOUNT", "VERS"
    );
    public static final String REFERENCE_ID = "REF_MSGID";
    private static final List<String> SENDER_FILTERS = List.of("OB_PARTY", "OB_SYSTEM", "OB_NAME", "OB_NS");

    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> messageVersions = new ConcurrentHashMap<>();

    /**
     * Installs SXMB_GET_MESSAGE_LIST and SXMB_GET_XI_MESSAGE on a system.
     */
    public IntegrationEngineStandIn installOn(RfcStandInSystem system) {
        system.getRepository().addFunctionModule(new MessageListFunction());
        system.getRepository().addFunctionModule(new XiMessageFunction());
        return this;
    }

    public void addMessage(Map<String, String> entry) {
        messages.add(Map.copyOf(entry));
    }

    public void addMessageVersion(String messageId, String pid, int version, byte[] bytes) {
        messageVersions.put(versionKey(messageId, pid, version), bytes.clone());
    }

    private static String versionKey(String messageId, String pid, int version) {
        return messageId + "/" + pid + "/" + version;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    /**
     * Lists the stored messages matching the filter, newest first, at most IM_MESSAGE_COUNT of
     * them; EX_FIRST_TS is the oldest timestamp listed.
     */
    private final class MessageListFunction implements RfcFunctionModule {

        @Override
        public String name() {
            return "SXMB_GET_MESSAGE_LIST";
        }

        @Override
        public JCoParameterList newImportParameterList() {
            Map<String, Object> filter = new LinkedHashMap<>();
            filter.put("FROM_TIME", null);
            filter.put("TO_TIME", null);
            SENDER_FILTERS.forEach(field -> filter.put(field, null));
            filter.put("REFERENCE_IDS", new JCoTable(List.of(REFERENCE_ID)));
            Map<String, Object> imports = new LinkedHashMap<>();
            imports.put("IM_FILTER", new JCoStructure(filter));
            imports.put("IM_MESSAGE_COUNT", null);
            return new JCoParameterList(imports);
        }

        @Override
        public JCoParameterList newExportParameterList() {
            Map<String, Object> exports = new LinkedHashMap<>();
            exports.put("EX_MESSAGE_DATA_LIST", new JCoTable(MESSAGE_COLUMNS));
            exports.put("EX_FIRST_TS", "");
            return new JCoParameterList(exports);
        }

        @Override
        public void execute(JCoParameterList imports, JCoParameterList exports) {
            JCoStructure filter = imports.getStructure("IM_FILTER");
            String from = filter.getString("FROM_TIME");
            String to = filter.getString("TO_TIME");
            Set<String> referenceIds = new HashSet<>();
            JCoTable referenceIdTable = filter.getTable("REFERENCE_IDS");
            for (int i = 0; i < referenceIdTable.getNumRows(); i++) {
                referenceIdTable.setRow(i);
                referenceIds.add(referenceIdTable.getString(REFERENCE_ID));
            }
            Object count = imports.getValue("IM_MESSAGE_COUNT");
            int limit = isBlank(count) || Integer.parseInt(count.toString()) <= 0 ? Integer.MAX_VALUE : Integer.parseInt(count.toString());

            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> message : messages) {
                String timestamp = message.getOrDefault("EXETIMEST", "");
                boolean matches = (isBlank(from) || timestamp.compareTo(from) >= 0)
                    && (isBlank(to) || timestamp.compareTo(to) <= 0)
                    && (referenceIds.isEmpty() || referenceIds.contains(message.get(REFERENCE_ID)))
                    && SENDER_FILTERS.stream().allMatch(field -> isBlank(filter.getValue(field)) || filter.getString(field).equals(message.get(field)));
                if (matches) {
                    found.add(message);
                }
            }
            found.sort(Comparator.comparing((Map<String, String> message) -> message.getOrDefault("EXETIMEST", "")).reversed());
            List<Map<String, String>> listed = found.subList(0, Math.min(limit, found.size()));

            JCoTable table = exports.getTable("EX_MESSAGE_DATA_LIST");
            for (Map<String, String> message : listed) {
                table.appendRow();
                MESSAGE_COLUMNS.forEach(column -> table.setValue(column, message.get(column)));
            }
            exports.setValue("EX_FIRST_TS", listed.isEmpty() ? "" : listed.getLast().getOrDefault("EXETIMEST", ""));
        }
    }

    /**
     * Returns the stored bytes of one version of a message.
     */
    private final class XiMessageFunction implements RfcFunctionModule {

        @Override
        public String name() {
            return "SXMB_GET_XI_MESSAGE";
        }

        @Override
        public JCoParameterList newImportParameterList() {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("MSGID", null);
            key.put("PID", null);
            Map<String, Object> imports = new LinkedHashMap<>();
            imports.put("IM_MSGKEY", new JCoStructure(key));
            imports.put("IM_VERSION", null);
            return new JCoParameterList(imports);
        }

        @Override
        public JCoParameterList newExportParameterList() {
            Map<String, Object> exports = new LinkedHashMap<>();
            exports.put("EX_MSG_BYTES", null);
            return new JCoParameterList(exports);
        }

        @Override
        public void execute(JCoParameterList imports, JCoParameterList exports) throws JCoException {
            JCoStructure key = imports.getStructure("IM_MSGKEY");
            Object version = imports.getValue("IM_VERSION");
            if (isBlank(key.getValue("MSGID")) || isBlank(version)) {
                throw new JCoException("MSGID and IM_VERSION are needed");
            }
            String versionKey = versionKey(key.getString("MSGID"), key.getString("PID"), Integer.parseInt(version.toString()));
            byte[] bytes = messageVersions.get(versionKey);
            if (bytes == null) {
                throw new JCoException("MESSAGE_NOT_FOUND: " + versionKey);
            }
            exports.setValue("EX_MSG_BYTES", bytes.clone());
        }
    }
}
