package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XlstTransformationResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltTransformer;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The migration templates (channel XSLTs) of an organization: stored, removed, generated from a message flow of a
 * migrated iFlow, and tried on a PI channel. A template turns the PI channel XML into property elements (key and
 * value), the parameters of the CPI adapter.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationTemplateService {

    private final MigrationTemplateDao migrationTemplateDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public List<MigrationTemplate> getMigrationTemplates(String organizationId) {
        return migrationTemplateDao.selectMigrationTemplates(organizationId);
    }

    /**
     * Creates the template (no id) or updates the one of the organization with the id.
     */
    @Transactional
    public void saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId) {
        if (StringUtils.isBlank(request.getName()) || request.getDirection() == null || request.getAdapterType() == null) {
            throw new ApplicationException("Name, direction and adapter type of the migration template must be defined");
        }
        MigrationTemplate migrationTemplate;
        if (StringUtils.isNotEmpty(request.getId())) {
            migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(request.getId(), organizationId);
            if (migrationTemplate == null) {
                throw new ApplicationException(String.format("Can't find migration template by id %s", request.getId()));
            }
        } else {
            migrationTemplate = new MigrationTemplate();
            migrationTemplate.setId(UUID.randomUUID().toString());
            migrationTemplate.setOrganizationId(organizationId);
        }
        migrationTemplate.setName(request.getName());
        migrationTemplate.setDirection(request.getDirection());
        migrationTemplate.setAdapterType(request.getAdapterType());
        migrationTemplate.setCloudConnectorAvailability(request.getCloudConnectorAvailability());
        migrationTemplate.setOnlyForRetry(request.isOnlyForRetry());
        migrationTemplate.setXsltPayload(request.getXsltPayload());
        if (StringUtils.isNotEmpty(request.getId())) {
            migrationTemplateDao.update(migrationTemplate, false);
        } else {
            migrationTemplateDao.insert(migrationTemplate, false);
        }
    }

    @Transactional
    public void deleteMigrationTemplate(String migrationTemplateId, String organizationId) {
        MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(migrationTemplateId, organizationId);
        if (migrationTemplate == null) {
            throw new ApplicationException(String.format("Can't find migration template by id %s", migrationTemplateId));
        }
        if (migrationTemplate.isDefaultTemplate()) {
            throw new ApplicationException("A default migration template can't be deleted");
        }
        migrationTemplateDao.deleteByIdAndOrganizationId(migrationTemplateId, organizationId, false);
    }

    /**
     * An XSLT that writes the adapter parameters of the message flow modelStepId of the iFlow as they are (each
     * value a constant, to be replaced with the PI channel fields by the user).
     */
    public String generateXsltTemplate(String iflowTrackedObjectId, String modelStepId, String organizationId) {
        Document iflowModel = readIflowModel(iflowTrackedObjectId, organizationId);
        Element step = findElementById(iflowModel, modelStepId);
        if (step == null) {
            throw new ApplicationException(String.format("Can't find step %s in the IFlow", modelStepId));
        }
        StringBuilder properties = new StringBuilder();
        NodeList propertyNodes = step.getElementsByTagNameNS("*", "property");
        for (int i = 0; i < propertyNodes.getLength(); i++) {
            Element property = (Element) propertyNodes.item(i);
            properties.append(String.format("            <property><key>%s</key><value>%s</value></property>%n",
                StringEscapeUtils.escapeXml11(childText(property, "key")), StringEscapeUtils.escapeXml11(childText(property, "value"))));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
            + "    <xsl:template match=\"/\">\n"
            + "        <result>\n"
            + properties
            + "        </result>\n"
            + "    </xsl:template>\n"
            + "</xsl:stylesheet>\n";
    }

    /**
     * The adapter parameters the template gives for the PI channel, one "key = value" line each.
     */
    public String runXsltTemplate(String sourcePiChannelXml, String xsltTemplate, String iflowTrackedObjectId, ProfileType profileType,
                                  String organizationId) {
        Map<String, Object> parameters = new HashMap<>();
        if (profileType != null) {
            parameters.put("profileType", profileType.name());
        }
        if (StringUtils.isNotEmpty(iflowTrackedObjectId)) {
            TrackedObject iflow = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(iflowTrackedObjectId, organizationId);
            parameters.put("iflowTechnicalName", iflow.getName());
        }
        try {
            XlstTransformationResult result = new XsltTransformer().transform(xsltTemplate, sourcePiChannelXml.getBytes(StandardCharsets.UTF_8), parameters);
            StringBuilder output = new StringBuilder();
            result.getExtensionElements().forEach((key, value) -> output.append(key).append(" = ").append(value).append('\n'));
            result.getExternalProperties().forEach((key, value) -> output.append("{{").append(key).append("}} = ").append(value).append('\n'));
            result.getMigrationLogTypeToMessagesMap().forEach((type, messages) -> messages.forEach(message -> output.append(type).append(": ").append(message).append('\n')));
            return output.toString();
        } catch (Exception ex) {
            throw new ApplicationException("Can't run the XSLT template: " + ex.getMessage(), ex);
        }
    }

    private Document readIflowModel(String iflowTrackedObjectId, String organizationId) {
        TrackedObject iflow = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(iflowTrackedObjectId, organizationId);
        byte[] bundle = iflow.getPayloadEntry() != null ? iflow.getPayloadEntry().getDecompressedPayload() : null;
        if (bundle == null) {
            throw new ApplicationException(String.format("IFlow %s has no content", iflowTrackedObjectId));
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName().endsWith(".iflw")) {
                    return parse(zipInputStream);
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException("Can't read the IFlow content: " + ex.getMessage(), ex);
        }
        throw new ApplicationException(String.format("IFlow %s has no model", iflowTrackedObjectId));
    }

    private static Document parse(InputStream inputStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(inputStream.readAllBytes()));
        } catch (Exception ex) {
            throw new ApplicationException("Can't parse the IFlow model: " + ex.getMessage(), ex);
        }
    }

    private static Element findElementById(Document document, String id) {
        NodeList elements = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (id.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && localName.equals(element.getLocalName())) {
                return element.getTextContent();
            }
        }
        return "";
    }
}
