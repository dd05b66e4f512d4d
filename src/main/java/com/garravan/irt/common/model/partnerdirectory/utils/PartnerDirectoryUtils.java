package com.garravan.irt.common.model.partnerdirectory.utils;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of Partner Directory tracked objects and the parameter ids of the pipeline (PI to CPI
 * migration) concept. A parameter's tracked object name is "pid|id", an alternative partner's
 * "agency|scheme|id".
 */
public final class PartnerDirectoryUtils {

    public static final String NAME_SEPARATOR = "|";

    public static final String INBOUND_CONVERSION_ENDPOINT_PARAM_ID = "InboundConversionEndpoint";

    public static final String INTERFACE_DETERMINATION_PARAM_ID_PREFIX = "InterfaceDetermination";

    public static final String RECEIVER_DETERMINATION_PARAM_ID = "ReceiverDetermination";

    private PartnerDirectoryUtils() {
    }

    public static String createTrackedObjectNameFromPdIdentifiers(String pid, String id) {
        return pid + NAME_SEPARATOR + id;
    }

    public static String createTrackedObjectNameFromAlternativePartnerIdentifiers(String agency, String scheme, String id) {
        return agency + NAME_SEPARATOR + scheme + NAME_SEPARATOR + id;
    }

    /**
     * The id after the last separator of a parameter name (the whole name without one).
     */
    public static String retrieveParamIdFromName(String name) {
        return StringUtils.contains(name, NAME_SEPARATOR) ? StringUtils.substringAfterLast(name, NAME_SEPARATOR) : name;
    }

    /**
     * The pid before the last separator of a parameter name, or null without one.
     */
    public static String retrievePidFromName(String name) {
        return StringUtils.contains(name, NAME_SEPARATOR) ? StringUtils.substringBeforeLast(name, NAME_SEPARATOR) : null;
    }

    /**
     * Pid and id of a parameter's tracked object (for an alternative partner the partner id kept
     * in its additional data and the name); null when the name has no separator.
     */
    public static String[] extractPidAndId(TrackedObject trackedObject) {
        if (TrackedObjectType.ALTERNATIVE_PARTNER.equals(trackedObject.getObjectType())) {
            return new String[]{trackedObject.getDeserializedAdditionalData().getPartnerId(), trackedObject.getName()};
        }
        String pid = retrievePidFromName(trackedObject.getName());
        return pid == null ? null : new String[]{pid, retrieveParamIdFromName(trackedObject.getName())};
    }

    public static boolean identifyInboundConversionEndpointUsingParamId(String paramId) {
        return StringUtils.startsWith(paramId, INBOUND_CONVERSION_ENDPOINT_PARAM_ID);
    }

    public static boolean identifyInboundConversionEndpointUsingName(String name) {
        return identifyInboundConversionEndpointUsingParamId(retrieveParamIdFromName(name));
    }

    public static boolean identifyInterfaceDeterminationObjectUsingParamId(String paramId) {
        return StringUtils.startsWith(paramId, INTERFACE_DETERMINATION_PARAM_ID_PREFIX);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingName(String name) {
        return identifyInterfaceDeterminationObjectUsingParamId(retrieveParamIdFromName(name));
    }

    public static boolean identifyReceiverDeterminationObjectUsingParamId(String paramId) {
        return StringUtils.startsWith(paramId, RECEIVER_DETERMINATION_PARAM_ID);
    }
}
