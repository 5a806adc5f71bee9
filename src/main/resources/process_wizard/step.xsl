<?xml version="1.0" encoding="UTF-8"?>
<!-- One step of a process wizard as an HTML form (the Process Wizard editor's preview): the
     step's label, a control per field by its type (text, html, radio, search, select,
     checkbox) and a button per transition. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><base href="{//param[@name='baseURL']}"/><link rel="stylesheet" type="text/css" href="css/qna_style.css"/></head><body>
      <xsl:apply-templates select="//step"/>
    </body></html>
  </xsl:template>
  <xsl:template match="step">
    <form name="{@id}">
      <h3><xsl:value-of select="@label"/></h3>
      <table border="0" cellpadding="2">
        <xsl:apply-templates select="section[@type='fields']/field"/>
      </table>
      <p>
        <xsl:for-each select="section[@type='transitions']/transition">
          <input type="submit" name="transition" value="{@step}"/>
          <xsl:text> </xsl:text>
        </xsl:for-each>
      </p>
    </form>
  </xsl:template>
  <xsl:template match="field">
    <tr>
      <td valign="top"><xsl:value-of select="@description"/></td>
      <td>
        <xsl:choose>
          <xsl:when test="@type='html'">
            <xsl:value-of select="@description" disable-output-escaping="yes"/>
          </xsl:when>
          <xsl:when test="@type='select'">
            <select name="{@id}">
              <xsl:for-each select="option">
                <option value="{@value}"><xsl:if test="@selected='true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
              </xsl:for-each>
            </select>
          </xsl:when>
          <xsl:when test="@type='radio' or @type='checkbox'">
            <xsl:variable name="kind" select="@type"/>
            <xsl:variable name="name" select="@id"/>
            <xsl:for-each select="option">
              <input type="{$kind}" name="{$name}" value="{@value}"><xsl:if test="@selected='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
              <xsl:value-of select="."/><br/>
            </xsl:for-each>
          </xsl:when>
          <xsl:otherwise>
            <input type="text" name="{@id}" size="40"/>
          </xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
