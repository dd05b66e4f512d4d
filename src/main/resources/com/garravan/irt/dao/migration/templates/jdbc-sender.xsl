<?xml version="1.0" encoding="UTF-8"?>
<!-- Default JDBC sender: the PI JDBC sender polls a table, which the iFlow does with a timer and a JDBC receiver. -->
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
            <xsl:call-template name="property"><xsl:with-param name="key">ComponentType</xsl:with-param><xsl:with-param name="value">JDBC</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">direction</xsl:with-param><xsl:with-param name="value">Sender</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">TransportProtocol</xsl:with-param><xsl:with-param name="value">Not Applicable</xsl:with-param></xsl:call-template>
            <xsl:call-template name="property"><xsl:with-param name="key">MessageProtocol</xsl:with-param><xsl:with-param name="value">Not Applicable</xsl:with-param></xsl:call-template>
            <xsl:variable name="v_sqlQuery"><xsl:call-template name="attr"><xsl:with-param name="name" select="'queryStatement'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_sqlQuery) != ''"><xsl:call-template name="property"><xsl:with-param name="key">sqlQuery</xsl:with-param><xsl:with-param name="value" select="$v_sqlQuery"/></xsl:call-template></xsl:if>
            <xsl:variable name="v_updateQuery"><xsl:call-template name="attr"><xsl:with-param name="name" select="'updateStatement'"/></xsl:call-template></xsl:variable>
            <xsl:if test="string($v_updateQuery) != ''"><xsl:call-template name="property"><xsl:with-param name="key">updateQuery</xsl:with-param><xsl:with-param name="value" select="$v_updateQuery"/></xsl:call-template></xsl:if>
            <xsl:call-template name="property"><xsl:with-param name="key">dataSourceAlias</xsl:with-param><xsl:with-param name="value">{{JDBC_DataSource}}</xsl:with-param></xsl:call-template>
            <externalProperty><key>JDBC_DataSource</key><value/></externalProperty>
            <addScheduler>true</addScheduler>
            <message type="MANUAL_ACTION_REQUIRED">Deploy a JDBC data source for the database of the PI channel and name it in the externalized parameter JDBC_DataSource.</message>
        </result>
    </xsl:template>
</xsl:stylesheet>
