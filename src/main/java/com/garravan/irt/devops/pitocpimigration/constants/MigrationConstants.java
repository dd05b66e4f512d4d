/*
 * Holds the string constants used by the PI to CPI migration: error messages about a missing
 * templates folder, the default template paths and source repository, the script collection name
 * with its property placeholder, the names of content modifier steps, and identifiers for the
 * exception handler process, a utilities script collection and the MessageTransformBean module.
 * The final class and its private Lombok constructor leave it with only static members and no
 * instances.
 */
package com.garravan.irt.devops.pitocpimigration.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class MigrationConstants {

    /**
     * Fixed message with no format placeholder; it embeds HTML anchor tags and newline characters
     * and names the same main folder as DEFAULT_TEMPLATES_MAIN_DIRECTORY.
     */
    public static final String DEFAULT_TEMPLATES_DIRECTORY_MISSING_ERROR = "" +
        "Couldn't find a folder with PI to CPI migration templates by path: 'PItoCPIMigrationTemplates/main'." +
        "Press the button 'Init default folder' below to clone templates from public \n" +
        " <a href='https://git.acme.example/PItoCPIMigrationTemplates' target=\"_blank\">Acme git repository</a>. " +
        "If you need custom setup, prepare folder manually and configure it in the tool using bootstrap property `irt.config.pi-to-cpi-migration-templates`." +
        "See more information here \n: <a href='https://acme.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";
    /**
     * Format template with one %s slot, which is filled with the configured templates path.
     */
    public static final String CONFIGURED_TEMPLATES_DIRECTORY_MISSING_ERROR = "" +
        "Couldn't find a folder with PI to CPI migration templates by path: %s." +
        "Prepare folder manually and load templates there.\n" +
        "See more information here: <a href='https://acme.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";
    public static final String DEFAULT_TEMPLATES_DIRECTORY_PATH = "PItoCPIMigrationTemplates";
    /**
     * The main subfolder inside DEFAULT_TEMPLATES_DIRECTORY_PATH.
     */
    public static final String DEFAULT_TEMPLATES_MAIN_DIRECTORY = "PItoCPIMigrationTemplates/main";
    /**
     * Git repository that the default templates are cloned from into
     * DEFAULT_TEMPLATES_DIRECTORY_PATH.
     */
    public static final String PUBLIC_TEMPLATES_REPOSITORY = "https://git.acme.example/PItoCPIMigrationTemplates.git";
    public static final String DEFAULT_TEMPLATES_DIRECTORY_DOWNLOADED = "Default templates directory downloaded";

    /**
     * MigrationScriptCollectionConfig returns this name while its injected value is still null; it
     * matches the default in the placeholder below, so both paths yield the same name.
     */
    public static final String MIGRATION_SCRIPT_COLLECTION_NAME = "GarravanMigration";

    /**
     * Spring placeholder with a default: if the property is not set, the injected value is
     * "GarravanMigration".
     */
    public static final String MIGRATION_SCRIPT_COLLECTION_PROPERTY = "${irt.config.pi-to-cpi-migration-script-collection-technical-name:GarravanMigration}";

    /**
     * Display names for the content modifier steps that the conversion adds to a flow.
     */
    public static final String ADD_SAP_SENDER_CONTENT_MODIFIER = "Add SAP_Sender";
    public static final String SET_HEADERS_CONTENT_MODIFIER = "Set Headers";
    public static final String SET_PROPERTIES_CONTENT_MODIFIER = "Set Properties";
    public static final String SET_SAP_HEADERS_CONTENT_MODIFIER = "Set SAP Headers";
    public static final String ADD_SAP_RECEIVER_CONTENT_MODIFIER = "Add SAP_Receiver";
    public static final String SET_SAP_MESSAGE_ID_CONTENT_MODIFIER = "Set SapMessageID";
    public static final String SET_UNIQUE_ID_CONTENT_MODIFIER = "Set unique ID";
    public static final String SET_JAVA_MAPPING_NAME_CONTENT_MODIFIER = "Set Java Mapping Name";
    public static final String EXTENDED_RECEIVER_DETERMINATION_CONTENT_MODIFIER = "Extended Receiver Determination";

    public static final String EXCEPTION_HANDLER_PROCESS_ID = "Process_ExceptionHandler";
    public static final String MESSAGE_TRANSFORMATIONS_SCRIPT_COLLECTION =
        "com.sap.integration.cloud.utilities.MessageTransformations.Utilities";

    /**
     * ModulesReplacementHandler compares normalized module names against this value and skips the
     * module instead of replacing it with a script.
     */
    public static final String MESSAGE_TRANSFORM_BEAN = "AF_Modules/MessageTransformBean";

    public static final String MESSAGE_TRANSFORM_BEAN_CONVERSION_CLASS = "com.sap.aii.messaging.adapter.Conversion";
}
