<?xml version="1.0" encoding="UTF-8"?>
<!-- Default SOAP receiver: calls the target URL of the PI channel. -->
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
            <xsl:call-template name="property"><xsl:with-param name="key">direction</xsl:with-param><xsl:with-param name="value">Receiver</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">TransportProtocol</xsl:with-param><xsl:with-param name="value">HTTP</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">MessageProtocol</xsl:with-param><xsl:with-param name="value">SOAP 1.x</xsl:with-param></xsl:call-template>
            <xsl:variable name="v_address"><xsl:call-template name="attr"><xsl:with-param name="name" select="'XMBWS.TargetURL'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_address) != ''"><xsl:call-template name="property"><xsl:with-param name="key">address</xsl:with-param><xsl:with-param name="value" select="$v_address"/></xsl:call-template></xsl:if>
            <xsl:variable name="v_soapAction"><xsl:call-template name="attr"><xsl:with-param name="name" select="'XMBWS.DefaultSOAPAction'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_soapAction) != ''"><xsl:call-template name="property"><xsl:with-param name="key">soapAction</xsl:with-param><xsl:with-param name="value" select="$v_soapAction"/></xsl:call-template></xsl:if>
            <xsl:call-template name="property"><xsl:with-param name="key">proxyType</xsl:with-param><xsl:with-param name="value">default</xsl:with-param></xsl:call-template>
            <xsl:variable name="v_requestTimeout"><xsl:call-template name="attr"><xsl:with-param name="name" select="'XMBWS.Timeout'"/></xsl:call-template></xsl:variable>
            <xsl:call-template name="property"><xsl:with-param name="key">requestTimeout</xsl:with-param><xsl:with-param name="value"><xsl:choose><xsl:when test="string($v_requestTimeout) != ''"><xsl:value-of select="$v_requestTimeout"/></xsl:when><xsl:otherwise>60000</xsl:otherwise></xsl:choose></xsl:with-param></xsl:call-template>
            <xsl:variable name="v_user"><xsl:call-template name="attr"><xsl:with-param name="name" select="'XMBWS.User'"/></xsl:call-template></xsl:variable>
            <xsl:choose>
                <xsl:when test="string($v_user) != ''">
                    <xsl:call-template name="property"><xsl:with-param name="key">authentication</xsl:with-param><xsl:with-param name="value">Basic</xsl:with-param></xsl:call-template>
                    <xsl:call-template name="property"><xsl:with-param name="key">credentialName</xsl:with-param><xsl:with-param name="value">{{credentialName}}</xsl:with-param></xsl:call-template>
                    <externalProperty><key>credentialName</key><value><xsl:value-of select="$v_user"/></value></externalProperty>
                    <message type="MANUAL_ACTION_REQUIRED">Deploy a User Credentials artifact for the user <xsl:value-of select="$v_user"/> and name it in the externalized parameter credentialName.</message>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:call-template name="property"><xsl:with-param name="key">authentication</xsl:with-param><xsl:with-param name="value">None</xsl:with-param></xsl:call-template>
                </xsl:otherwise>
            </xsl:choose>
        </result>
    </xsl:template>
</xsl:stylesheet>
