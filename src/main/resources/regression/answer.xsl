<?xml version="1.0" encoding="UTF-8"?>
<!-- One answer of a response as HTML (the Quality Monitor's grading panel): its title, linked
     when the answer has a link, its excerpts (or a template answer's elements) and its score. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><base href="{//param[@name='baseURL']}"/><link rel="stylesheet" type="text/css" href="css/qna_style.css"/></head><body>
      <xsl:apply-templates select="//answer"/>
    </body></html>
  </xsl:template>
  <xsl:template match="answer">
    <div class="answer">
      <b>
        <xsl:choose>
          <xsl:when test=".//link[normalize-space(.) != '']">
            <a href="{normalize-space(.//link)}"><xsl:value-of select=".//title"/></a>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select=".//title"/></xsl:otherwise>
        </xsl:choose>
      </b>
      <xsl:if test="@score">
        <font size="-1" color="#666666"><xsl:text> (score </xsl:text><xsl:value-of select="@score"/><xsl:text>)</xsl:text></font>
      </xsl:if>
      <xsl:for-each select=".//excerpt | .//element">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
