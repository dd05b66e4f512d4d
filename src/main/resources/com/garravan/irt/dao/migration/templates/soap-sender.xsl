<?xml version="1.0" encoding="UTF-8"?>
<!-- Default SOAP sender: SOAP 1.x endpoint of the iFlow, called with the ESBMessaging.send role. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="iflowTechnicalName" select="''"/>
    <xsl:param name="senderComponent" select="''"/>
    <xsl:param name="scenarioProcessingType" select="''"/>

    <!-- The value of an adapter-specific attribute of the PI channel, by its name. -->
    <xsl:template name="attr">
        <xsl:param name="name"/>
        <xsl:value-of select="normalize-space(//*[local-name()='AdapterSpecificAttribute'][*[local-name()='Name'] = $name]/*[local-name()='Value'])"/>
    </xsl:template>

    <xsl:template name="property">
        <xsl:param name="key"/>
        <xsl:param name="value"/>
        <property><key><xsl:value-of select="$key"/></key><value><xsl:value-of select="$value"/></value></property>
    </xsl:template>

    <xsl:template match="/">
        <result>
            <xsl:call-template name="property"><xsl:with-param name="key">ComponentType</xsl:with-param><xsl:with-param name="value">SOAP</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">direction</xsl:with-param><xsl:with-param name="value">Sender</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">TransportProtocol</xsl:with-param><xsl:with-param name="value">HTTP</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">MessageProtocol</xsl:with-param><xsl:with-param name="value">SOAP 1.x</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">address</xsl:with-param><xsl:with-param name="value" select="concat('/', $iflowTechnicalName)"/></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">senderAuthType</xsl:with-param><xsl:with-param name="value">RoleBased</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">userRole</xsl:with-param><xsl:with-param name="value">ESBMessaging.send</xsl:with-param></xsl:call-template>
            <xsl:if test="$scenarioProcessingType = 'Exactly Once' or $scenarioProcessingType = 'Exactly Once In Order'">
                <message type="ADVICE">The PI scenario is processed exactly once: consider a JMS queue between the sender and the processing of the iFlow.</message>
            </xsl:if>
        </result>
    </xsl:template>
</xsl:stylesheet>
