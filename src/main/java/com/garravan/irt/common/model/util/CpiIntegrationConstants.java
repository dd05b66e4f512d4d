package com.garravan.irt.common.model.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Names and patterns of Cloud Integration content shared across the tool.
 */
public final class CpiIntegrationConstants {

    /**
     * A reference to an externalized iFlow parameter, e.g. {{queueName}}.
     */
    public static final Pattern EXTERNALIZED_PARAMETERS_PATTERN = Pattern.compile("\\{\\{[^{}]+}}");

    /**
     * Prefix of the packages the tool creates in a tenant for testing (copies of iFlows ...).
     */
    public static final String IRT_PACKAGE_TECHNICAL_NAME_PREFIX = "IRT";

    public static final String IRT_PACKAGE_DISPLAY_NAME_PREFIX = "IRT ";

    private CpiIntegrationConstants() {
    }

    public static String buildIrtPackageTechnicalName(String packageTechnicalName) {
        return IRT_PACKAGE_TECHNICAL_NAME_PREFIX + packageTechnicalName;
    }

    public static String buildIrtPackageDisplayName(String packageDisplayName) {
        return IRT_PACKAGE_DISPLAY_NAME_PREFIX + packageDisplayName;
    }

    /**
     * True for the technical name of a package the tool created; false for null.
     */
    public static boolean isIrtTestPackage(String packageTechnicalName) {
        return StringUtils.startsWith(packageTechnicalName, IRT_PACKAGE_TECHNICAL_NAME_PREFIX);
    }
}
