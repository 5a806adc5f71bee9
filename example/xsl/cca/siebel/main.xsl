<?xml version="1.0" encoding="UTF-8"?>
<!--
  The call-centre (CCA) view of the example installation (cca.jsp?sr_key=<case>[&cca_system=<CRM
  system of config cca>]; the html Agent loads it from cca/siebel/main.xsl): the case, a question
  box, the answers with a link that links an answer to the case (ui_mode=add_solution; an answer
  already linked shows "linked to the case"), the answers' facets (ui_mode=navigate answers the
  question again within a facet), paging, the rating of the answers (ui_mode=feedback),
  and the answers the CRM system has linked to the case, shown again by Refresh (ui_mode=refresh).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- the transaction of the question the page shows (paging, feedback and the user's
       response refer to it, and the next question, so the answers linked in the session stay
       marked: CCAAnswerQuestionStart clears them on a session's first page), else the page's own -->
  <xsl:variable name="tid">
    <xsl:choose>
      <xsl:when test="/message/query/question/@transactionId">
        <xsl:value-of select="/message/query/question/@transactionId"/>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="/message/params/param[@name='TransactionId']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <!-- the case and its CRM system, carried by every link and form -->
  <xsl:variable name="case" select="concat('sr_key=', /message/params/param[@name='CCASRKey'],
      '&amp;cca_system=', /message/params/param[@name='CCASystem'])"/>

  <xsl:template match="/message">
    <html>
      <head><title>Case <xsl:value-of select="params/param[@name='CCASRKey']"/></title></head>
      <body>
        <h2>Case <xsl:value-of select="params/param[@name='CCASRKey']"/></h2>
        <form method="get" action="cca.jsp">
          <input type="hidden" name="ui_mode" value="question"/>
          <input type="hidden" name="prior_transaction_id" value="{$tid}"/>
          <input type="hidden" name="sr_key" value="{params/param[@name='CCASRKey']}"/>
          <input type="hidden" name="cca_system" value="{params/param[@name='CCASystem']}"/>
          <input type="text" name="question_box" size="60" value="{query/question/original}"/>
          <input type="submit" value="Ask"/>
        </form>
        <xsl:if test="params/param[@name='linkUnlinkResult']">
          <p class="linked">Linked to the case: <xsl:value-of select="params/param[@name='linkUnlinkResult']"/></p>
        </xsl:if>
        <xsl:if test="params/param[@name='ui_mode'] = 'feedback'">
          <p class="rated">Thank you for your rating.</p>
        </xsl:if>
        <xsl:apply-templates select="facets"/>
        <xsl:apply-templates select="responses/purpose"/>
        <xsl:if test="responses/purpose/answer">
          <form method="get" action="cca.jsp">
            <input type="hidden" name="ui_mode" value="feedback"/>
            <input type="hidden" name="prior_transaction_id" value="{$tid}"/>
            <input type="hidden" name="sr_key" value="{params/param[@name='CCASRKey']}"/>
            <input type="hidden" name="cca_system" value="{params/param[@name='CCASystem']}"/>
            Rate these answers (1-5): <input type="text" name="rating" size="2"/>
            <input type="text" name="feedback" size="40"/>
            <input type="submit" value="Rate"/>
          </form>
        </xsl:if>
        <h3>Answers linked to the case</h3>
        <ol><xsl:apply-templates select="//RenreviaAnswersEai"/></ol>
        <a href="cca.jsp?ui_mode=refresh&amp;prior_transaction_id={$tid}&amp;{$case}">Refresh</a>
      </body>
    </html>
  </xsl:template>

  <!-- a purpose: its answers, and the links to its other pages -->
  <xsl:template match="purpose">
    <h3><xsl:value-of select="@name"/></h3>
    <ol start="{@page_start + 1}"><xsl:apply-templates select="answer"/></ol>
    <xsl:if test="@page_start &gt; 0">
      <a href="cca.jsp?ui_mode=paging&amp;direction=previous&amp;navigation_purpose={@name}&amp;prior_transaction_id={$tid}&amp;{$case}">Previous</a>
      <xsl:text> </xsl:text>
    </xsl:if>
    <xsl:if test="@page_more &gt; 0">
      <a href="cca.jsp?ui_mode=paging&amp;direction=next&amp;navigation_purpose={@name}&amp;prior_transaction_id={$tid}&amp;{$case}">Next</a>
    </xsl:if>
  </xsl:template>

  <!-- an answer: its title (the click-through link) and text, and the link that links it to the case -->
  <xsl:template match="answer">
    <li>
      <xsl:if test="title"><b><xsl:value-of select="title"/></b><br/></xsl:if>
      <xsl:for-each select="element | sentence">
        <xsl:value-of select="."/><br/>
      </xsl:for-each>
      <xsl:if test="section">
        <a href="{click_through_link}">
          <xsl:choose>
            <xsl:when test="section//title"><xsl:value-of select="(section//title)[1]"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="(section//@url)[1]"/></xsl:otherwise>
          </xsl:choose>
        </a><br/>
        <xsl:for-each select="section//text">
          <xsl:value-of select="."/><br/>
        </xsl:for-each>
      </xsl:if>
      <!-- the answer's facets: each answers the question again within that facet's documents -->
      <xsl:for-each select="facets/facet/item[contains(@id, '.')]">
        <a href="cca.jsp?ui_mode=navigate&amp;prior_transaction_id={$tid}&amp;facet={@id}&amp;{$case}"><xsl:value-of select="description"/></a><xsl:text> </xsl:text>
      </xsl:for-each>
      <xsl:choose>
        <xsl:when test="cca/solution = 'true'"><i>linked to the case</i></xsl:when>
        <xsl:otherwise>
          <a href="cca.jsp?ui_mode=add_solution&amp;solutions={@answer_id}&amp;prior_transaction_id={$tid}&amp;{$case}">Link to the case</a>
        </xsl:otherwise>
      </xsl:choose>
    </li>
  </xsl:template>

  <!-- the facets of the answers' documents with their counts, the chosen one in bold -->
  <xsl:template match="facets">
    <ul><xsl:apply-templates select="result-facet"/></ul>
  </xsl:template>

  <xsl:template match="result-facet">
    <li>
      <a href="cca.jsp?ui_mode=navigate&amp;prior_transaction_id={$tid}&amp;facet={id}&amp;{$case}">
        <xsl:choose>
          <xsl:when test="@inEffect = 'true'"><b><xsl:value-of select="description"/></b></xsl:when>
          <xsl:otherwise><xsl:value-of select="description"/></xsl:otherwise>
        </xsl:choose>
      </a>
      (<xsl:value-of select="count"/>)
      <xsl:if test="result-facet"><ul><xsl:apply-templates select="result-facet"/></ul></xsl:if>
    </li>
  </xsl:template>

  <!-- a linked answer of the case (the CRM system's linked-answers XML) -->
  <xsl:template match="RenreviaAnswersEai">
    <li>
      <a href="{URL}">
        <xsl:choose>
          <xsl:when test="Title != ''"><xsl:value-of select="Title"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="URL"/></xsl:otherwise>
        </xsl:choose>
      </a>
    </li>
  </xsl:template>
</xsl:stylesheet>
