<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns any XML document into an IQXML document element: the first element named "title"
     (any case) is the document title; an element that has a title child of its own becomes a
     section; the direct text of every other element becomes a paragraph. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:param name="document-type" select="''"/>

  <xsl:variable name="lower" select="'abcdefghijklmnopqrstuvwxyz'"/>
  <xsl:variable name="upper" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZ'"/>
  <xsl:variable name="doctitle"
      select="(//*[translate(local-name(), $upper, $lower) = 'title'])[1]"/>

  <xsl:template match="/">
    <document>
      <xsl:if test="$doctitle">
        <title><xsl:value-of select="normalize-space($doctitle)"/></title>
      </xsl:if>
      <xsl:apply-templates select="*"/>
    </document>
  </xsl:template>

  <!-- the document title is written once, above -->
  <xsl:template match="*[generate-id() = generate-id($doctitle)]"/>

  <!-- an element with a title child of its own: a section -->
  <xsl:template match="*[* [translate(local-name(), $upper, $lower) = 'title']][count(ancestor::*) &gt; 0]">
    <xsl:variable name="t" select="*[translate(local-name(), $upper, $lower) = 'title'][1]"/>
    <section>
      <title><xsl:value-of select="normalize-space($t)"/></title>
      <xsl:call-template name="text"/>
      <xsl:apply-templates select="*[generate-id() != generate-id($t)]"/>
    </section>
  </xsl:template>

  <xsl:template match="*">
    <xsl:call-template name="text"/>
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <!-- the direct text of the current element as a paragraph -->
  <xsl:template name="text">
    <xsl:variable name="text">
      <xsl:for-each select="text()">
        <xsl:value-of select="."/>
        <xsl:text> </xsl:text>
      </xsl:for-each>
    </xsl:variable>
    <xsl:if test="normalize-space($text) != ''">
      <p><xsl:value-of select="normalize-space($text)"/></p>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
