package com.garravan.irt.common.util;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Property keys and fixed values shared across modules; the string values are external keys, so
 * renaming one breaks lookups of stored or configured data.
 */
public class CommonConstants {

    public static final String ENABLE_SUCCESSFUL_MESSAGES_IN_BATCH_REPORT_PROPERTY = "enableSuccessfulMsg";

    public static final String XI_SENDER_SCVI_PROPERTY = "xiSenderSCVI";

    public static final String SCHEDULE_TEMPLATE_BY_DEFAULT_PROPERTY = "isScheduleTemplates";

    public static final String USE_BUNDLED_CSV_REPORT_GENERATION_STRATEGY = "useBundledCsvReportGenerationStrategy";

    public static final String TRANSPORT_CREATOR_CAN_APPROVE_OWN_TRANSPORTS = "transportCreatorCanApproveOwnTransports";

    public static final String USE_INDIVIDUAL_LANDSCAPES_BY_DEFAULT = "useIndividualLandscapesByDefault";

    public static final String SKIP_SYNCHRONIZATION_OF_DATA_TYPES_BY_DEFAULT = "skipSynchronizationOfDataTypesByDefault";

    public static final String ENABLE_AUTOMATED_LICENSING = "enableAutomatedLicensing";

    /**
     * Identifiers recorded as the actor when an action is performed by the system rather than a
     * user.
     */
    public static final String SYSTEM_USER_ID = "SYSTEM";

    public static final String SYSTEM_USER_TECHNICAL_ID = "systemUser@acme.example";

    public static final String CHANGED_FROM_GARRAVAN_TOOL_SUFFIX = "from Acme Tool";

    public static final String WARNING_ABOUT_PARALLEL_GATEWAY_ELEMENT = "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Acme tool.";

    /**
     * FastDateFormat is thread-safe, so this single shared instance can be used concurrently,
     * unlike SimpleDateFormat.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss.SSS");
}
