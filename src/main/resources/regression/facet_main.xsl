<?xml version="1.0" encoding="UTF-8"?>
<!-- A response of a facet search as HTML: the facets offered (by name, with their counts when
     given), then the answers as main.xsl shows them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="main.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body>
      <xsl:if test="//query">
        <h3><xsl:value-of select="(//query)[1]"/></h3>
      </xsl:if>
      <xsl:for-each select="//facets">
        <table border="0" cellspacing="2"><tr><td valign="top">
          <b>Facets</b>
          <ul>
            <xsl:for-each select=".//facet">
              <li>
                <xsl:value-of select="@name"/>
                <xsl:if test="not(@name)"><xsl:value-of select="normalize-space(text())"/></xsl:if>
                <xsl:if test="@count"> (<xsl:value-of select="@count"/>)</xsl:if>
              </li>
            </xsl:for-each>
          </ul>
        </td></tr></table>
      </xsl:for-each>
      <xsl:call-template name="purposes"/>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
