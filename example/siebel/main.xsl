<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns one Siebel service request (<ServiceRequest> with its fields and ListOfAction, as the
     Siebel crawler collects it) into IQXML. The crawler reads this file as <xslLocation>/main.xsl;
     the field sections come from standard.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="standard.xsl"/>
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/ServiceRequest">
    <iqxml>
      <document>
        <title>
          <xsl:value-of select="normalize-space(SRNumber)"/>
          <xsl:if test="normalize-space(Title) != ''">
            <xsl:text>: </xsl:text>
            <xsl:value-of select="normalize-space(Title)"/>
          </xsl:if>
        </title>
        <xsl:apply-templates select="*[not(self::SRNumber) and not(self::Title) and not(self::ListOfAction)]" mode="field"/>
        <xsl:apply-templates select="ListOfAction"/>
      </document>
    </iqxml>
  </xsl:template>
</xsl:stylesheet>
