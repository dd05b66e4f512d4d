package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

/**
 * The migration templates (channel XSLTs) shipped with the application, stored for each
 * organization as its default templates by the template data migrations. The XSLT of each is read
 * from the classpath folder of this package ({@code templates/NAME.xsl}).
 */
@Getter
public enum DefaultMigrationTemplate {

    SOAP_SENDER("Default SOAP Sender", ChannelDirection.SENDER, AdapterType.SOAP, "soap-sender"),
    SOAP_RECEIVER("Default SOAP Receiver", ChannelDirection.RECEIVER, AdapterType.SOAP, "soap-receiver"),
    REST_SENDER("Default REST Sender", ChannelDirection.SENDER, AdapterType.REST, "rest-sender"),
    JMS_SENDER("Default JMS Sender", ChannelDirection.SENDER, AdapterType.JMS, "jms-sender"),
    JMS_RECEIVER("Default JMS Receiver", ChannelDirection.RECEIVER, AdapterType.JMS, "jms-receiver"),
    /**
     * The sender of the iFlows made for a pipeline: the conversion looks it up as the SENDER template of
     * adapter type ANY.
     */
    PROCESS_DIRECT_SENDER("Default ProcessDirect Sender", ChannelDirection.SENDER, AdapterType.ANY, "process-direct-sender"),
    SFTP_SENDER("Default SFTP Sender", ChannelDirection.SENDER, AdapterType.SFTP, "sftp-sender"),
    SFTP_RECEIVER("Default SFTP Receiver", ChannelDirection.RECEIVER, AdapterType.SFTP, "sftp-receiver"),
    JDBC_SENDER("Default JDBC Sender", ChannelDirection.SENDER, AdapterType.JDBC, "jdbc-sender");

    /**
     * The templates of the first template release; the later ones are added by their own migrations.
     */
    public static final List<DefaultMigrationTemplate> INITIAL_TEMPLATES = List.of(SOAP_SENDER, SOAP_RECEIVER, REST_SENDER, JMS_SENDER, JMS_RECEIVER);

    private final String templateName;
    private final ChannelDirection direction;
    private final AdapterType adapterType;
    private final String resourceName;

    DefaultMigrationTemplate(String templateName, ChannelDirection direction, AdapterType adapterType, String resourceName) {
        this.templateName = templateName;
        this.direction = direction;
        this.adapterType = adapterType;
        this.resourceName = resourceName;
    }

    /**
     * The XSLT of the template as shipped.
     */
    public String readXslt() {
        String path = "templates/" + resourceName + ".xsl";
        try (InputStream inputStream = DefaultMigrationTemplate.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new IllegalStateException("Migration template resource " + path + " is missing");
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException("Can't read migration template resource " + path, ex);
        }
    }

    /**
     * Whether the stored template is this shipped one: same name, direction and adapter type.
     */
    public boolean matches(MigrationTemplate migrationTemplate) {
        return templateName.equals(migrationTemplate.getName())
            && direction == migrationTemplate.getDirection()
            && adapterType == migrationTemplate.getAdapterType();
    }

    /**
     * Stores the template as a default template of the organization unless the organization has it
     * already; true when it was added.
     */
    public boolean addIfMissing(MigrationTemplateDao migrationTemplateDao, String organizationId, boolean batchMode) {
        if (migrationTemplateDao.selectMigrationTemplates(organizationId).stream().anyMatch(this::matches)) {
            return false;
        }
        MigrationTemplate migrationTemplate = new MigrationTemplate();
        migrationTemplate.setId(UUID.randomUUID().toString());
        migrationTemplate.setOrganizationId(organizationId);
        migrationTemplate.setName(templateName);
        migrationTemplate.setDirection(direction);
        migrationTemplate.setAdapterType(adapterType);
        migrationTemplate.setDefaultTemplate(true);
        migrationTemplate.setXsltPayload(readXslt());
        migrationTemplateDao.insert(migrationTemplate, batchMode);
        return true;
    }

    /**
     * Gives the organization's stored default copies of this template the shipped XSLT; templates the
     * users made are left alone. Returns the number of templates changed.
     */
    public int updateDefaultCopies(MigrationTemplateDao migrationTemplateDao, String organizationId, boolean batchMode) {
        String xslt = readXslt();
        int updated = 0;
        for (MigrationTemplate migrationTemplate : migrationTemplateDao.selectMigrationTemplates(organizationId)) {
            if (!migrationTemplate.isDefaultTemplate() || !matches(migrationTemplate) || Objects.equals(xslt, migrationTemplate.getXsltPayload())) {
                continue;
            }
            migrationTemplate.setXsltPayload(xslt);
            migrationTemplateDao.update(migrationTemplate, batchMode);
            updated++;
        }
        return updated;
    }
}
