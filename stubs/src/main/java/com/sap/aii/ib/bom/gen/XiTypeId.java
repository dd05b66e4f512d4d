/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.bom.gen;

/**
 * The type of an object of the Enterprise Services Repository or the Integration Directory.
 */
public enum XiTypeId {
    CHANNEL,
    ALL_IN_ONE,
    ROUTING_RELATION,
    MAPPING_RELATION,
    INBOUND_BINDING,
    OUTBOUND_BINDING,
    PARTY,
    SERVICE,
    BUSINESS_SYSTEM_EXT_TYPE,
    DIRECTORY_VIEW,
    IFLOW,
    FOLDER,
    CONTEXT_OBJECT,
    DATA_TYPE,
    DT_ENHANCEMENT,
    EXTERNAL_DEFINITION,
    EXTERNAL_MESSAGE,
    FUNCTION_LIBRARY,
    CLASSIC_FUNCTION,
    CLASSIC_IDOC,
    TRANSFORMATION_JAR,
    ARCHIVE_PROGRAM,
    MAPPING_TEMPLATE,
    XI_TRANSFORMATION,
    OPERATION,
    MAPPING,
    CLASSIC_FUNCTION_MSG,
    SERVICE_INTERFACE,
    MESSAGE_TYPE
}
