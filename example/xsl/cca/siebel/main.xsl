<?xml version="1.0" encoding="UTF-8"?>
<!--
  The contact-deflection view of the example installation (contact.jsp; the html Agent loads it
  from contact/main.xsl): the contact form, the answers to its question with the question "did
  this solve your problem?" (ui_mode=response_contact, response=true|false), and the user's
  response. An escalation comes back to the form with the reason.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="mode" select="/message/params/param[@name='ui_mode']"/>
  <xsl:variable name="tid" select="/message/params/param[@name='TransactionId']"/>

  <xsl:template match="/message">
    <html>
      <head><title>Contact us</title></head>
      <body>
        <xsl:choose>
          <xsl:when test="satisfied">
            <p class="satisfied">Thank you: your problem is solved.</p>
            <a href="contact.jsp">Contact us again</a>
          </xsl:when>
          <xsl:when test="$mode = 'question_contact' or $mode = 'paging_contact'">
            <p>Your question: <b><xsl:value-of select="params/param[@name='Question']"/></b></p>
            <xsl:apply-templates select="responses/purpose"/>
            <xsl:if test="responses/purpose/@more = 'true' or responses/purpose/answer">
              <a href="contact.jsp?ui_mode=paging_contact&amp;direction=previous&amp;prior_transaction_id={$tid}">Previous</a>
              <xsl:text> | </xsl:text>
              <a href="contact.jsp?ui_mode=paging_contact&amp;direction=next&amp;prior_transaction_id={$tid}">Next</a>
            </xsl:if>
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
            <xsl:if test="params/param[@name='reason'] != ''">
              <p class="escalated">Your request goes to our support staff
                (<xsl:value-of select="params/param[@name='reason']"/>): describe your problem below.</p>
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

  <xsl:template match="purpose">
    <h3><xsl:value-of select="@name"/></h3>
    <ol><xsl:apply-templates select="answer"/></ol>
  </xsl:template>

  <!-- an answer: its title and text; a document answer: its title as a link, then its excerpts -->
  <xsl:template match="answer">
    <li>
      <xsl:if test="title"><b><xsl:value-of select="title"/></b><br/></xsl:if>
      <xsl:for-each select="element | sentence">
        <xsl:value-of select="."/><br/>
      </xsl:for-each>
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
    </li>
  </xsl:template>
</xsl:stylesheet>
