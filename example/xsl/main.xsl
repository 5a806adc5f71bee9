<?xml version="1.0" encoding="UTF-8"?>
<!--
  The question-and-answer view of the example installation: a response message (or an empty one
  for the first screen) as an HTML page with the question box and the answers by purpose.
  Found through -Dcom.renrevia.infra.gateway.html.templateLocation=file:<installation> (xsl/main.xsl).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- facet links navigate from the transaction shown (a page of results: from the one it pages) -->
  <xsl:variable name="tid">
    <xsl:choose>
      <xsl:when test="contains(/message/params/param[@name='type'], 'Results')"><xsl:value-of select="/message/params/param[@name='PriorTransactionId']"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="/message/params/param[@name='TransactionId']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/message">
    <html>
      <head><title>Ask a question</title></head>
      <body>
        <form method="get">
          <input type="text" name="question_box" size="60" value="{params/param[@name='Question']}"/>
          <input type="submit" value="Ask"/>
        </form>
        <xsl:if test="@type = 'error'">
          <p class="error"><b><xsl:value-of select="MessageCode"/></b><br/><xsl:value-of select="Message"/></p>
        </xsl:if>
        <xsl:if test="params/param[@name='Question'] != '' and not(responses/purpose/answer)">
          <p class="none">No answer was found for your question.</p>
        </xsl:if>
        <xsl:apply-templates select="facets"/>
        <xsl:apply-templates select="responses/purpose"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="purpose">
    <h2><xsl:value-of select="@name"/></h2>
    <ol><xsl:apply-templates select="answer"/></ol>
  </xsl:template>

  <!-- intent answers: the template's fields; other answers: their title and text -->
  <xsl:template match="answer">
    <li>
      <xsl:if test="title"><b><xsl:value-of select="title"/></b><br/></xsl:if>
      <xsl:for-each select="element | sentence">
        <xsl:value-of select="."/><br/>
      </xsl:for-each>
      <!-- document answers: the document's title (or address) as a link, then its excerpts -->
      <xsl:if test="section">
        <a href="{(section//@url)[1]}">
          <xsl:choose>
            <xsl:when test="section//title"><xsl:value-of select="(section//title)[1]"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="(section//@url)[1]"/></xsl:otherwise>
          </xsl:choose>
        </a><br/>
        <xsl:for-each select="section//text">
          <xsl:value-of select="."/><br/>
        </xsl:for-each>
      </xsl:if>
      <!-- the answer's facets: each navigates to the documents of that facet -->
      <xsl:for-each select="facets/facet/item[contains(@id, '.')]">
        <a href="?ui_mode=navigate&amp;prior_transaction_id={$tid}&amp;facet={@id}"><xsl:value-of select="description"/></a><xsl:text> </xsl:text>
      </xsl:for-each>
    </li>
  </xsl:template>

  <!-- a navigate response: the facets of its documents with their counts, the chosen one in bold -->
  <xsl:template match="facets">
    <ul><xsl:apply-templates select="result-facet"/></ul>
  </xsl:template>

  <xsl:template match="result-facet">
    <li>
      <a href="?ui_mode=navigate&amp;prior_transaction_id={$tid}&amp;facet={id}">
        <xsl:choose>
          <xsl:when test="@inEffect = 'true'"><b><xsl:value-of select="description"/></b></xsl:when>
          <xsl:otherwise><xsl:value-of select="description"/></xsl:otherwise>
        </xsl:choose>
      </a>
      (<xsl:value-of select="count"/>)
      <xsl:if test="result-facet"><ul><xsl:apply-templates select="result-facet"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
