<?xml version="1.0" encoding="UTF-8"?>
<!-- Default ProcessDirect sender: the iFlow is called by other iFlows at /<iFlow technical name>. -->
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
            <xsl:call-template name="property"><xsl:with-param name="key">ComponentType</xsl:with-param><xsl:with-param name="value">ProcessDirect</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">direction</xsl:with-param><xsl:with-param name="value">Sender</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">TransportProtocol</xsl:with-param><xsl:with-param name="value">Not Applicable</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">MessageProtocol</xsl:with-param><xsl:with-param name="value">Not Applicable</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">address</xsl:with-param><xsl:with-param name="value" select="concat('/', $iflowTechnicalName)"/></xsl:call-template>
        </result>
    </xsl:template>
</xsl:stylesheet>
