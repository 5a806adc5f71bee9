<?xml version="1.0" encoding="UTF-8"?>
<!-- The plain text of one answer (its title, then its excerpts and the elements of a template
     answer, one per line), with white space normalised, so answers with the same text compare
     equal (RunTest). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="(//answer)[1]">
      <xsl:value-of select="normalize-space(.//title)"/>
      <xsl:for-each select=".//excerpt | .//element">
        <xsl:text>&#10;</xsl:text>
        <xsl:value-of select="normalize-space(.)"/>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
