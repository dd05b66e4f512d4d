/*
 * Generates XSLT 3.0 stylesheet text for receiver determination and interface determination from
 * an IntegratedConfiguration750 and per-receiver and per-interface settings. Both builders write
 * the same header and declare one xmlns attribute per prefix mapping, so that conditions using
 * those prefixes can resolve. The receiver stylesheet gets an optional default receiver, then one
 * block per receiver rule, wrapped in xsl:if when the rule has a condition. When external or
 * dynamic rules exist, it also gets an unconditional block for each configured receiver not named
 * in any rule. Interface entries come from appendInterfaces, which both outputs share, and
 * mergeWithInterfaceDeterminations nests them inside each receiver. Values are inserted as they
 * are, apart from double quotes in conditions, which become single quotes so they fit inside the
 * test attribute.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.ConditionExtractor;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.RoutingRuleToStringConverter;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Package-private, with static members only, so it is used without creating an instance.
 */
class PartnerDirectoryXsltBuilder {

    /**
     * One converter-backed extractor is shared by every build that turns rule conditions into
     * XPath test strings.
     */
    private static final ConditionExtractor conditionExtractor = new ConditionExtractor(new RoutingRuleToStringConverter());

    /**
     * When mergeWithInterfaceDeterminations is true, each receiver block also lists that
     * receiver's interfaces, so no separate interface stylesheet is needed for it.
     */
    public static String buildReceiverDeterminationXslt(List<ReceiverSettings> receiverSettingsList,
                                                        IntegratedConfiguration750 integratedConfiguration,
                                                        boolean mergeWithInterfaceDeterminations) {
        // Keyed by receiver name, so if two settings share a name, the later one in the list
        // replaces the earlier one.
        Map<String, ReceiverSettings> receiverNameToReceiverSettings = new HashMap<>();
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            receiverNameToReceiverSettings.put(receiverSettings.getName(), receiverSettings);
        }
        StringBuilder receiverDeterminationXsltBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                                                               "<xsl:stylesheet version=\"3.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
                                                                               "  <xsl:template match=\"/\">\n" +
                                                                               "    <ns0:Receivers xmlns:ns0=\"http://sap.com/xi/XI/System\"");

        // Declaring every prefix on the result root puts it in scope for the XPath in the xsl:if
        // tests written below it.
        for (PrefixNamespaceMapping prefixNamespaceMapping : integratedConfiguration.getPrefixNamespaceMapping()) {
            receiverDeterminationXsltBuilder
                .append(String.format(" xmlns:%s=\"%s\"",
                                      MigrationUtils.getPrefixFromPrefixNamespaceMapping(prefixNamespaceMapping),
                                      prefixNamespaceMapping.getURI()));
        }

        receiverDeterminationXsltBuilder.append(">\n");
        Receivers750 receivers = integratedConfiguration.getReceivers();

        // The default receiver takes its service name from the matching settings when they exist,
        // otherwise from the normalized component name; the excluded flag is not consulted here.
        CommunicationPartnerExtractor noReceiverReceiver = receivers.getNoReceiverReceiver();
        if (noReceiverReceiver != null) {
            String noReceiverName = ProIcoParser.getComponentName(noReceiverReceiver);
            ReceiverSettings receiverSettings = receiverNameToReceiverSettings.get(noReceiverName);
            String serviceName;
            if (receiverSettings != null) {
                serviceName = receiverSettings.getServiceName();
            } else {
                serviceName = MigrationUtils.normalizeName(noReceiverName);
            }

            receiverDeterminationXsltBuilder.append(String.format("      <ReceiverNotDetermined>\n" +
                                                                      "        <Type>Default</Type>\n" +
                                                                      "        <DefaultReceiver>\n" +
                                                                      "          <Service>%s</Service>\n" +
                                                                      "        </DefaultReceiver>\n" +
                                                                      "      </ReceiverNotDetermined>\n",
                                                                  serviceName));
        }

        // Shared across all rules and filled with every receiver name a rule mentions, including
        // unknown and excluded ones, so the extended pass further down skips all of them.
        List<String> handledReceiverNames = new ArrayList<>();
        for (ReceiverDeterminationRule receiverDeterminationRule : receivers.getReceiverRule()) {
            List<String> receiverServiceNames = new ArrayList<>();
            Map<String, List<InterfaceSettings>> receiverServiceNameToInterfaceSettings = new HashMap<>();
            handleReceiverDeterminationRule(receiverServiceNames, receiverServiceNameToInterfaceSettings,
                                            handledReceiverNames, receiverDeterminationRule, receiverNameToReceiverSettings);

            // A rule whose receivers are all unknown or excluded emits nothing, not even its
            // xsl:if wrapper.
            if (CollectionUtils.isEmpty(receiverServiceNames)) {
                continue;
            }

            buildReceiverBlocks(receiverDeterminationXsltBuilder,
                                integratedConfiguration,
                                receiverServiceNames,
                                receiverServiceNameToInterfaceSettings,
                                receiverDeterminationRule.getCondition(),
                                mergeWithInterfaceDeterminations);
        }

        // External and dynamic rules are not translated themselves; when any exist, each remaining
        // non-excluded receiver in the settings gets its own block with no condition.
        if (CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule())
                || CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule())) {
            addReceiversForExtendedReceiverDeterminationOrExternalReceiverRules(receiverDeterminationXsltBuilder,
                                                                                integratedConfiguration,
                                                                                receiverNameToReceiverSettings,
                                                                                handledReceiverNames,
                                                                                mergeWithInterfaceDeterminations);
        }

        receiverDeterminationXsltBuilder
            .append("    </ns0:Receivers>\n" +
                        "  </xsl:template>\n" +
                        "</xsl:stylesheet>");

        return receiverDeterminationXsltBuilder.toString();
    }

    /**
     * Interfaces are listed at the top level with no extra indent, and their Index values are
     * numbered across the whole settings list.
     */
    public static String buildInterfaceDeterminationXslt(List<InterfaceSettings> interfaceSettingsList,
                                                         IntegratedConfiguration750 integratedConfiguration) {
        StringBuilder interfaceDeterminationXsltBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                                                                "<xsl:stylesheet version=\"3.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
                                                                                "  <xsl:template match=\"/\">\n" +
                                                                                "    <ns0:Interfaces xmlns:ns0=\"http://sap.com/xi/XI/System\"");

        for (PrefixNamespaceMapping prefixNamespaceMapping : integratedConfiguration.getPrefixNamespaceMapping()) {
            interfaceDeterminationXsltBuilder
                .append(String.format(" xmlns:%s=\"%s\"",
                                      MigrationUtils.getPrefixFromPrefixNamespaceMapping(prefixNamespaceMapping),
                                      prefixNamespaceMapping.getURI()));
        }

        interfaceDeterminationXsltBuilder.append(">\n");

        // An empty prefix places each Interface element six spaces deep, directly under
        // ns0:Interfaces.
        appendInterfaces(interfaceDeterminationXsltBuilder,
                         interfaceSettingsList,
                         "");
        interfaceDeterminationXsltBuilder
            .append("    </ns0:Interfaces>\n" +
                        "  </xsl:template>\n" +
                        "</xsl:stylesheet>");

        return interfaceDeterminationXsltBuilder.toString();
    }

    /**
     * Fills the two output collections in the order the rule names its receivers; if two receivers
     * share a service name, both names are listed, but the map keeps the later receiver's
     * interfaces.
     */
    private static void handleReceiverDeterminationRule(List<String> receiverServiceNames,
                                                        Map<String, List<InterfaceSettings>> receiverServiceNameToInterfaceSettings,
                                                        List<String> handledReceiverNames,
                                                        ReceiverDeterminationRule receiverDeterminationRule,
                                                        Map<String, ReceiverSettings> receiverNameToReceiverSettings) {
        for (CommunicationPartnerExtractor receiver : receiverDeterminationRule.getReceiver()) {
            String receiverName = ProIcoParser.getComponentName(receiver);
            handledReceiverNames.add(receiverName);

            ReceiverSettings receiverSettings = receiverNameToReceiverSettings.get(receiverName);
            if (receiverSettings == null || receiverSettings.isExcluded()) {
                continue;
            }

            receiverServiceNames.add(receiverSettings.getServiceName());
            receiverServiceNameToInterfaceSettings
                .put(receiverSettings.getServiceName(), receiverSettings.getInterfaceSettingsList());
        }
    }

    /**
     * Iterates a HashMap, so these extra blocks follow its iteration order, not the order of the
     * settings list.
     */
    private static void addReceiversForExtendedReceiverDeterminationOrExternalReceiverRules(StringBuilder receiverDeterminationXsltBuilder,
                                                                                            IntegratedConfiguration750 integratedConfiguration,
                                                                                            Map<String, ReceiverSettings> receiverNameToReceiverSettings,
                                                                                            List<String> handledReceiverNames,
                                                                                            boolean mergeWithInterfaceDeterminations) {
        for (Map.Entry<String, ReceiverSettings> entry : receiverNameToReceiverSettings.entrySet()) {
            String receiverName = entry.getKey();
            ReceiverSettings receiverSettings = entry.getValue();

            if (handledReceiverNames.contains(receiverName) || receiverSettings.isExcluded()) {
                continue;
            }

            buildReceiverBlocks(receiverDeterminationXsltBuilder,
                                integratedConfiguration,
                                Collections.singletonList(receiverSettings.getServiceName()),
                                Collections.singletonMap(receiverSettings.getServiceName(), receiverSettings.getInterfaceSettingsList()),
                                null,
                                mergeWithInterfaceDeterminations);
        }
    }

    /**
     * Writes one Receiver element per service name, all under a single xsl:if when the condition
     * is non-empty; a null condition is passed for the extended-pass receivers.
     */
    private static void buildReceiverBlocks(StringBuilder receiverDeterminationXsltBuilder,
                                            IntegratedConfiguration750 integratedConfiguration,
                                            List<String> receiverServiceNames,
                                            Map<String, List<InterfaceSettings>> receiverServiceNameToInterfaceSettings,
                                            @Nullable Condition conditionObj,
                                            boolean mergeWithInterfaceDeterminations) {
        // An empty result means no xsl:if wrapper, and the opening and closing checks below both
        // test this same string, so the tags always pair up.
        String condition = conditionExtractor.extractConditionOrGetEmptyString(
            conditionObj,
            integratedConfiguration.getPrefixNamespaceMapping()
        );

        // Inside an xsl:if, every Receiver line gets two more spaces; for example, Receiver moves
        // from 6 to 8 spaces.
        String additionalIdent = "";
        if (StringUtils.isNotEmpty(condition)) {
            receiverDeterminationXsltBuilder.append(String.format("      <xsl:if test=\"%s\">\n",
                                                                  condition.replace("\"", "'")));
            additionalIdent = "  ";
        }

        for (String receiverServiceName : receiverServiceNames) {
            receiverDeterminationXsltBuilder.append(String.format("      %s<Receiver>\n", additionalIdent));
            receiverDeterminationXsltBuilder
                .append(String.format("        %s<Service>%s</Service>\n", additionalIdent, receiverServiceName));

            // A missing or empty interface list leaves out the Interfaces element entirely; the
            // interfaces nest four spaces deeper than the receiver indent.
            if (mergeWithInterfaceDeterminations) {
                List<InterfaceSettings> interfaceSettingsList = receiverServiceNameToInterfaceSettings.get(receiverServiceName);
                if (CollectionUtils.isNotEmpty(interfaceSettingsList)) {
                    receiverDeterminationXsltBuilder.append(String.format("        %s<Interfaces>\n", additionalIdent));
                    appendInterfaces(receiverDeterminationXsltBuilder, interfaceSettingsList, additionalIdent + "    ");
                    receiverDeterminationXsltBuilder.append(String.format("        %s</Interfaces>\n", additionalIdent));
                }
            }
            receiverDeterminationXsltBuilder.append(String.format("      %s</Receiver>\n", additionalIdent));
        }

        if (StringUtils.isNotEmpty(condition)) {
            receiverDeterminationXsltBuilder.append("      </xsl:if>\n");
        }
    }

    /**
     * Skipped interfaces do not use up an index; for example, with [A excluded, B, C with a
     * condition], B gets Index 1 and C gets Index 2 inside its own xsl:if.
     */
    private static void appendInterfaces(StringBuilder xsltBuilder, List<InterfaceSettings> interfaceSettingsList, String defaultAdditionalIdent) {
        int index = 0;
        for (InterfaceSettings interfaceSettings : interfaceSettingsList) {
            if (interfaceSettings.isExcluded()) {
                continue;
            }

            // The index is incremented only after the exclusion check, so the numbers stay
            // consecutive from 1.
            index++;
            String additionalIdent = defaultAdditionalIdent;

            // A conditional interface is wrapped at the base indent, and its Interface element
            // sits two spaces deeper.
            if (StringUtils.isNotEmpty(interfaceSettings.getCondition())) {
                xsltBuilder
                    .append(String.format("      %s<xsl:if test=\"%s\">\n", defaultAdditionalIdent,
                                          interfaceSettings.getCondition().replace("\"", "'")));
                additionalIdent += "  ";
            }
            // The positional %1$s repeats the same indent on all four lines, and Service carries
            // the iFlow URL from the migration data.
            xsltBuilder.append(String.format("      %1$s<Interface>\n" +
                                                "        %1$s<Index>%2$d</Index>\n" +
                                                "        %1$s<Service>%3$s</Service>\n" +
                                                "      %1$s</Interface>\n",
                                            additionalIdent,
                                            index,
                                            interfaceSettings.getIflowMigrationData().getUrl()));

            // Closes the wrapper at the same indent as the opening tag, under the same non-empty
            // condition check.
            if (StringUtils.isNotEmpty(interfaceSettings.getCondition())) {
                xsltBuilder
                    .append(String.format("      %s</xsl:if>\n", defaultAdditionalIdent));
            }
        }
    }
}
