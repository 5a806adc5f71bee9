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
        <xsl:if test="params/param[@name='Question'] != '' and not(responses/purpose/answer or responses/purpose/wizard)">
          <p class="none">No answer was found for your question.</p>
        </xsl:if>
        <xsl:apply-templates select="facets"/>
        <xsl:apply-templates select="responses/purpose"/>
        <xsl:apply-templates select="loginSpec"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="purpose">
    <h2><xsl:value-of select="@name"/></h2>
    <ol><xsl:apply-templates select="answer"/></ol>
    <xsl:apply-templates select="wizard"/>
  </xsl:template>

  <!-- a process wizard answer: its current step (step_next of the wizard's Next button, else the
       first) with the step's fields; the values of earlier steps ride along as hidden
       _fv_<step>.<field> fields. Next (one button per transition) shows the answers again
       (ui_mode=paging) at that step; a step without transitions is the last, and Finish sends the
       wizard's values (ui_mode=wizard_finish). The names are those the search API posts (wizard,
       step, step_uuid, step_next: request.ArchRequest) -->
  <xsl:template match="wizard">
    <xsl:variable name="p" select="/message/params/param"/>
    <xsl:variable name="stepId">
      <xsl:choose>
        <xsl:when test="$p[@name='user-agent.parameters.wizard'] = @id and step[@id = $p[@name='user-agent.parameters.step_next']]">
          <xsl:value-of select="$p[@name='user-agent.parameters.step_next']"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="@first_step"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="step" select="step[@id = $stepId]"/>
    <xsl:variable name="prefix" select="concat('_fv_', $stepId, '.')"/>
    <h3><xsl:value-of select="@label"/>: <xsl:value-of select="$step/@label"/></h3>
    <form method="get">
      <input type="hidden" name="step" value="{$stepId}"/>
      <input type="hidden" name="step_uuid" value="{$step/@uuid}"/>
      <input type="hidden" name="prior_transaction_id" value="{$tid}"/>
      <xsl:for-each select="$p[starts-with(@name, 'user-agent.parameters._fv_')]">
        <xsl:variable name="name" select="substring-after(@name, 'user-agent.parameters.')"/>
        <xsl:if test="not(starts-with($name, $prefix))">
          <input type="hidden" name="{$name}" value="{.}"/>
        </xsl:if>
      </xsl:for-each>
      <xsl:for-each select="$step/section[@type='fields']/field">
        <xsl:variable name="name" select="concat($prefix, @id)"/>
        <xsl:choose>
          <xsl:when test="@type = 'html'">
            <p><xsl:value-of select="@description" disable-output-escaping="yes"/></p>
          </xsl:when>
          <xsl:when test="@type = 'radio'">
            <p><xsl:value-of select="@description"/><br/>
              <xsl:for-each select="option">
                <input type="radio" name="{$name}" value="{@value}">
                  <xsl:if test="@selected = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                </input><xsl:value-of select="."/><br/>
              </xsl:for-each>
            </p>
          </xsl:when>
          <xsl:when test="@type = 'select'">
            <p><xsl:value-of select="@description"/><br/>
              <select name="{$name}">
                <xsl:for-each select="option">
                  <option value="{@value}">
                    <xsl:if test="@selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                    <xsl:value-of select="."/>
                  </option>
                </xsl:for-each>
              </select>
            </p>
          </xsl:when>
          <xsl:when test="@type = 'checkbox'">
            <p><xsl:value-of select="@description"/><br/>
              <xsl:for-each select="option">
                <input type="checkbox" name="{concat($prefix, @id)}" value="{@value}">
                  <xsl:if test="@selected = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                </input><xsl:value-of select="."/><br/>
              </xsl:for-each>
            </p>
          </xsl:when>
          <xsl:when test="@type = 'text'">
            <p><xsl:value-of select="@description"/><br/><input type="text" name="{$name}"/></p>
          </xsl:when>
        </xsl:choose>
      </xsl:for-each>
      <xsl:choose>
        <xsl:when test="$step/section[@type='transitions']/transition">
          <input type="hidden" name="wizard" value="{@id}"/>
          <input type="hidden" name="ui_mode" value="paging"/>
          <input type="hidden" name="direction" value="current"/>
          <input type="hidden" name="navigation_purpose" value="{../@name}"/>
          <xsl:for-each select="$step/section[@type='transitions']/transition">
            <xsl:variable name="to" select="@step"/>
            <button type="submit" name="step_next" value="{$to}">Next: <xsl:value-of select="../../../step[@id = $to]/@label"/></button>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <input type="hidden" name="wizard_id" value="{@id}"/>
          <input type="hidden" name="ui_mode" value="wizard_finish"/>
          <input type="submit" value="Finish"/>
        </xsl:otherwise>
      </xsl:choose>
    </form>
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
        <!-- the document with the answer's hits highlighted (ui.performHTMLHighlighting, ui.htmlHighlighting.contentSource) -->
        <xsl:if test="highlighted_link"><a href="{highlighted_link}">Highlighted</a><br/></xsl:if>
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
