<?xml version="1.0" encoding="UTF-8"?>
<!--
  The question-and-answer view of the example installation: a response message (or an empty one
  for the first screen) as an HTML page with the question box and the answers by purpose.
  Found through -Dcom.renrevia.infra.gateway.html.templateLocation=file:<installation> (xsl/main.xsl).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/message">
    <html>
      <head><title>Ask a question</title></head>
      <body>
        <!-- the header logo (config HeaderLogo) every web request carries -->
        <xsl:if test="params/param[@name='user-agent.attributes.headerlogo'] != ''">
          <img src="{params/param[@name='user-agent.attributes.headerlogo']}" alt="logo"/><br/>
        </xsl:if>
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
        <xsl:apply-templates select="responses/purpose"/>
        <xsl:apply-templates select="loginSpec"/>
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
      <xsl:if test="summary/title"><b><xsl:value-of select="summary/title"/></b><br/></xsl:if>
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
        <!-- search within the document (config ui.performSearchWithin): a question on it alone,
             answered with the document, its hits highlighted -->
        <xsl:if test="/message/config/param[@name='searchWithin'] = 'true'">
          <form method="get">
            <input type="hidden" name="ui_mode" value="search_within"/>
            <input type="hidden" name="prior_transaction_id" value="{/message/params/param[@name='TransactionId']}"/>
            <input type="hidden" name="iq_action" value="1"/>
            <input type="hidden" name="searchWithin" value="{@docId}"/>
            <input type="hidden" name="search_within_url" value="{(section//@url)[1]}"/>
            <input type="hidden" name="search_within_encoding" value="{@charset}"/>
            <input type="text" name="question_box" size="30"/>
            <input type="submit" value="Search within"/>
          </form>
        </xsl:if>
      </xsl:if>
      <!-- structured answers: the table, the charts it offers, a chart asked for -->
      <xsl:apply-templates select="table | chartTypes[chart] | chart"/>
    </li>
  </xsl:template>

  <xsl:template match="table">
    <table border="1">
      <xsl:for-each select="header | row">
        <tr><xsl:for-each select="field"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- the charts of the answer's table (structured-data schema): ask the question again for one -->
  <xsl:template match="chartTypes">
    <form method="get">
      <input type="hidden" name="question_box" value="{/message/params/param[@name='Question']}"/>
      <select name="structured_chart">
        <xsl:for-each select="chart"><option value="{.}"><xsl:value-of select="@description"/></option></xsl:for-each>
      </select>
      <input type="submit" value="Chart"/>
    </form>
  </xsl:template>

  <!-- a chart: its image (response.StructuredChartServlet) and the values of its areas -->
  <xsl:template match="chart">
    <img src="StructuredChart" usemap="#chartMap" alt="chart"/>
    <map name="chartMap">
      <xsl:for-each select="item">
        <area shape="{@shape}" coords="{@coords}" title="{field[1]}: {field[2]}"/>
      </xsl:for-each>
    </map>
  </xsl:template>

  <!-- a login the request asked for (ui_mode=login; loginSpec) -->
  <xsl:template match="loginSpec">
    <xsl:if test="field[@name='ERROR']">
      <p class="error"><b>Login failed: <xsl:value-of select="field[@name='ERROR']/value"/></b></p>
    </xsl:if>
    <form method="post" action="?">
      <input type="hidden" name="ui_mode" value="login"/>
      <input type="hidden" name="nextRequest" value="EmptyRequest"/>
      <xsl:for-each select="field[@edit='true']">
        <xsl:value-of select="@name"/>
        <xsl:choose>
          <xsl:when test="@secure='true'"><input type="password" name="sfield:{@name}"/></xsl:when>
          <xsl:otherwise><input type="text" name="field:{@name}" value="{value}"/></xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
      <input type="submit" value="Log in"/>
    </form>
  </xsl:template>
</xsl:stylesheet>
