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
        <a href="?">Ask a question</a>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
