<?xml version="1.0" encoding="UTF-8"?>
<!--
  The info view of the web UI (the html Agent loads it with main.xsl): an info response as
  a page with its message code and message.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/message">
    <html>
      <head><title>Information</title></head>
      <body>
        <p class="{@type}"><b><xsl:value-of select="MessageCode"/></b><br/><xsl:value-of select="Message"/></p>
        <!-- GetInfo (ask.jsp?ui_mode=getinfo): its info, or the login it asks for first -->
        <xsl:for-each select="info//*[not(*)]">
          <xsl:value-of select="name()"/>: <xsl:value-of select="."/><br/>
        </xsl:for-each>
        <xsl:if test="loginSpec">
          <xsl:if test="loginSpec/field[@name='ERROR']">
            <p class="error"><b>Login failed: <xsl:value-of select="loginSpec/field[@name='ERROR']/value"/></b></p>
          </xsl:if>
          <form method="post" action="?">
            <input type="hidden" name="ui_mode" value="getinfo"/>
            <input type="hidden" name="request" value="Login"/>
            <input type="hidden" name="nextRequest" value="GetInfo"/>
            <xsl:for-each select="loginSpec/field[@edit='true']">
              <xsl:value-of select="@name"/>
              <xsl:choose>
                <xsl:when test="@secure='true'"><input type="password" name="sfield:{@name}"/></xsl:when>
                <xsl:otherwise><input type="text" name="field:{@name}" value="{value}"/></xsl:otherwise>
              </xsl:choose>
            </xsl:for-each>
            <input type="submit" value="Log in"/>
          </form>
        </xsl:if>
        <a href="?">Ask a question</a>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
