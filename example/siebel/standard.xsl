<?xml version="1.0" encoding="UTF-8"?>
<!-- Templates for the parts of a Siebel service request, included by main.xsl: each field with
     text becomes a section titled with the field name; the actions become a section with one
     paragraph per action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="*" mode="field">
    <xsl:if test="normalize-space(.) != ''">
      <section>
        <title><xsl:value-of select="local-name()"/></title>
        <p><xsl:value-of select="normalize-space(.)"/></p>
      </section>
    </xsl:if>
  </xsl:template>

  <xsl:template match="ListOfAction">
    <xsl:if test="Action[normalize-space(.) != '']">
      <section>
        <title>Activities</title>
        <xsl:for-each select="Action[normalize-space(.) != '']">
          <p>
            <xsl:for-each select="*[normalize-space(.) != '']">
              <xsl:if test="position() &gt; 1"><xsl:text> - </xsl:text></xsl:if>
              <xsl:value-of select="normalize-space(.)"/>
            </xsl:for-each>
          </p>
        </xsl:for-each>
      </section>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
