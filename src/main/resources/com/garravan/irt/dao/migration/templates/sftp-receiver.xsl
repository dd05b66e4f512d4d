<?xml version="1.0" encoding="UTF-8"?>
<!-- Default SFTP receiver: writes the file to the directory of the PI channel on its server. -->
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
            <xsl:call-template name="property"><xsl:with-param name="key">ComponentType</xsl:with-param><xsl:with-param name="value">SFTP</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">direction</xsl:with-param><xsl:with-param name="value">Receiver</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">TransportProtocol</xsl:with-param><xsl:with-param name="value">SFTP</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">MessageProtocol</xsl:with-param><xsl:with-param name="value">File</xsl:with-param></xsl:call-template>
            <xsl:variable name="v_host"><xsl:call-template name="attr"><xsl:with-param name="name" select="'serverhost'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_host) != ''"><xsl:call-template name="property"><xsl:with-param name="key">host</xsl:with-param><xsl:with-param name="value" select="$v_host"/></xsl:call-template></xsl:if>
            <xsl:variable name="v_path"><xsl:call-template name="attr"><xsl:with-param name="name" select="'filepath'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_path) != ''"><xsl:call-template name="property"><xsl:with-param name="key">path</xsl:with-param><xsl:with-param name="value" select="$v_path"/></xsl:call-template></xsl:if>
            <xsl:variable name="v_fileName"><xsl:call-template name="attr"><xsl:with-param name="name" select="'filename'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_fileName) != ''"><xsl:call-template name="property"><xsl:with-param name="key">fileName</xsl:with-param><xsl:with-param name="value" select="$v_fileName"/></xsl:call-template></xsl:if>
            <xsl:call-template name="property"><xsl:with-param name="key">authentication</xsl:with-param><xsl:with-param name="value">public_key</xsl:with-param></xsl:call-template>
            <xsl:variable name="v_username"><xsl:call-template name="attr"><xsl:with-param name="name" select="'user'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_username) != ''"><xsl:call-template name="property"><xsl:with-param name="key">username</xsl:with-param><xsl:with-param name="value" select="$v_username"/></xsl:call-template></xsl:if>
            <xsl:call-template name="property"><xsl:with-param name="key">fileExist</xsl:with-param><xsl:with-param name="value">Override</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">autoCreate</xsl:with-param><xsl:with-param name="value">1</xsl:with-param></xsl:call-template>
            <message type="MANUAL_ACTION_REQUIRED">Add the host key of the SFTP server to the known hosts of the tenant and the key of the user to its keystore.</message>
        </result>
    </xsl:template>
</xsl:stylesheet>
