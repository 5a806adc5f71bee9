<?xml version="1.0" encoding="UTF-8"?>
<!-- A whole response as HTML (test runs of the Quality Monitor): the question, then each answer
     purpose with its answers in order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="answer.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body>
      <xsl:if test="//query">
        <h3><xsl:value-of select="(//query)[1]"/></h3>
      </xsl:if>
      <xsl:call-template name="purposes"/>
    </body></html>
  </xsl:template>
  <xsl:template name="purposes">
    <xsl:for-each select="//purpose[answer]">
      <h4><xsl:value-of select="@name"/></h4>
      <ol>
        <xsl:for-each select="answer">
          <li><xsl:apply-templates select="."/></li>
        </xsl:for-each>
      </ol>
    </xsl:for-each>
    <xsl:if test="not(//purpose/answer)">
      <p><i>No answers.</i></p>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
