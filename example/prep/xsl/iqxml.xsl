<?xml version="1.0" encoding="UTF-8"?>
<!-- IQXML documents (e.g. Siebel service requests made IQXML by the crawler) are kept as they are. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:copy-of select="/*"/>
  </xsl:template>
</xsl:stylesheet>
