<?xml version="1.0" encoding="UTF-8"?>
<!--
  The contact-deflection view of the example installation (contact.jsp; the html Agent loads it
  from contact/main.xsl): the contact form, the answers to its question with "did this solve your
  problem?" (ui_mode=response_contact, response=true|false), and the user's response. An
  escalation (no answers, or not solved) comes back to the form with its reason.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="mode" select="/message/params/param[@name='ui_mode']"/>
  <!-- the transaction of the question the page shows (paging, feedback and the user's
       response refer to it), else the page's own -->
  <xsl:variable name="tid">
    <xsl:choose>
      <xsl:when test="/message/params/param[@name='PriorTransactionId'] != ''">
        <xsl:value-of select="/message/params/param[@name='PriorTransactionId']"/>
      </xsl:when>
      <xsl:when test="/message/query/question/@transactionId">
        <xsl:value-of select="/message/query/question/@transactionId"/>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="/message/params/param[@name='TransactionId']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/message">
    <html>
      <head><title>Contact us</title></head>
      <body>
        <xsl:choose>
          <!-- the session's state (ask.jsp?ui_mode=get_session_state, which the Agent writes with
               this template): each question of the session, the answers of the one asked for -->
          <xsl:when test="state">
            <h2>Your questions</h2>
            <xsl:for-each select="state/interaction">
              <p><xsl:value-of select="@transactionId"/>: <b><xsl:value-of select="question/original"/></b></p>
              <ol><xsl:apply-templates select="responses/purpose/answer"/></ol>
            </xsl:for-each>
          </xsl:when>
          <xsl:when test="satisfied">
            <p class="satisfied">Thank you: your problem is solved.</p>
            <a href="contact.jsp">Contact us again</a>
          </xsl:when>
          <xsl:when test="responses">
            <p>Your question: <b><xsl:value-of select="query/question[@transactionId = $tid]/original"/></b></p>
            <p>These answers may solve your problem:</p>
            <xsl:apply-templates select="responses/purpose"/>
            <form method="get" action="contact.jsp">
              <input type="hidden" name="ui_mode" value="response_contact"/>
              <input type="hidden" name="prior_transaction_id" value="{$tid}"/>
              <p>Did this solve your problem?</p>
              <button type="submit" name="response" value="true">Yes, it is solved</button>
              <button type="submit" name="response" value="false">No, I still need help</button>
            </form>
          </xsl:when>
          <xsl:otherwise>
            <h2>Contact us</h2>
            <xsl:if test="params/param[@name='user-agent.parameters.reason'] != ''">
              <p class="escalated">Your request goes to our support staff
                (<xsl:value-of select="params/param[@name='user-agent.parameters.reason']"/>).</p>
            </xsl:if>
            <form method="get" action="contact.jsp">
              <input type="hidden" name="ui_mode" value="question_contact"/>
              <p>Describe your problem:</p>
              <input type="text" name="question_box" size="60"/>
              <input type="submit" value="Send"/>
            </form>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <!-- a purpose: its answers, and the links to its other pages -->
  <xsl:template match="purpose">
    <h3><xsl:value-of select="@name"/></h3>
    <ol start="{@page_start + 1}"><xsl:apply-templates select="answer"/></ol>
    <xsl:if test="@page_start &gt; 0">
      <a href="contact.jsp?ui_mode=paging_contact&amp;direction=previous&amp;navigation_purpose={@name}&amp;prior_transaction_id={$tid}">Previous</a>
      <xsl:text> </xsl:text>
    </xsl:if>
    <xsl:if test="@page_more &gt; 0">
      <a href="contact.jsp?ui_mode=paging_contact&amp;direction=next&amp;navigation_purpose={@name}&amp;prior_transaction_id={$tid}">Next</a>
    </xsl:if>
  </xsl:template>

  <!-- an answer: its title and text; a document answer: its title as its click-through link,
       then its excerpts -->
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
    </li>
  </xsl:template>
</xsl:stylesheet>
