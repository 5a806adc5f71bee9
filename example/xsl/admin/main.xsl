<?xml version="1.0" encoding="UTF-8"?>
<!--
  The Administration Tool of the web UI (ask.jsp?ui_mode=admin; the html Agent loads it with
  main.xsl): the login form of a loginSpec (request=Login, field:USER_ID, sfield:PASSWORD,
  nextRequest=Admin), the screens of admin.AdminHandler's response (fields named by their config
  keys; Apply = command edit, OK, Cancel rolls the unvalidated change back, Save writes the
  config), and an error or info response in ADMIN XSL mode as a page with its message code and
  message.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/message">
    <html>
      <head><title>Administration</title></head>
      <body>
        <h1>Administration Tool</h1>
        <xsl:if test="MessageCode">
          <p class="{@type}"><b><xsl:value-of select="MessageCode"/></b><br/><xsl:value-of select="Message"/></p>
        </xsl:if>
        <xsl:apply-templates select="loginSpec | response"/>
        <p><a href="?ui_mode=admin">Administration</a> | <a href="?">Ask a question</a></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="loginSpec">
    <xsl:if test="field[@name='ERROR']">
      <p class="error"><b>Login failed: <xsl:value-of select="field[@name='ERROR']/value"/></b></p>
    </xsl:if>
    <form method="post" action="?">
      <input type="hidden" name="ui_mode" value="admin"/>
      <input type="hidden" name="request" value="Login"/>
      <!-- the request a login goes on to when the session kept no prior request -->
      <input type="hidden" name="nextRequest" value="Admin"/>
      <table>
        <xsl:for-each select="field[@edit='true']">
          <tr>
            <td><xsl:value-of select="@name"/></td>
            <td>
              <xsl:choose>
                <xsl:when test="@secure='true'"><input type="password" name="sfield:{@name}"/></xsl:when>
                <xsl:otherwise><input type="text" name="field:{@name}" value="{value}"/></xsl:otherwise>
              </xsl:choose>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <input type="submit" value="Log in"/>
    </form>
  </xsl:template>

  <xsl:template match="response">
    <xsl:variable name="object" select="param[@name='object']"/>
    <p class="menu">Screens: <a href="?ui_mode=admin&amp;object=requestprocessor">requestprocessor</a> |
      <a href="?ui_mode=admin&amp;object=ui">ui</a></p>
    <xsl:for-each select="error | warning | info">
      <p class="{name()}"><xsl:value-of select="."/></p>
    </xsl:for-each>
    <xsl:if test="param[@name='unsaved-changes'] = 'true'">
      <form method="post" action="?">
        <input type="hidden" name="ui_mode" value="admin"/>
        Changes not yet saved: <button type="submit" name="command" value="save">Save</button>
      </form>
    </xsl:if>
    <xsl:for-each select="screen">
      <h2><xsl:value-of select="../param[@name='menu-title']"/></h2>
      <form method="post" action="?">
        <input type="hidden" name="ui_mode" value="admin"/>
        <input type="hidden" name="object" value="{$object}"/>
        <input type="hidden" name="history" value="{../param[@name='history']}"/>
        <input type="hidden" name="nonvalidatedobjects" value="{../param[@name='nonvalidatedobjects']}"/>
        <input type="hidden" name="selected_entry" value="{$object}"/>
        <!-- the first change of a screen records its rollback -->
        <input type="hidden" name="i_edit_mode" value="{not(contains(concat(':', ../param[@name='nonvalidatedobjects'], ':'), concat(':', $object, ':')))}"/>
        <table><xsl:apply-templates/></table>
        <button type="submit" name="command" value="edit">Apply</button>
        <button type="submit" name="command" value="ok">OK</button>
        <button type="submit" name="command" value="cancel">Cancel</button>
      </form>
    </xsl:for-each>
  </xsl:template>

  <!-- the status of the scheduler's work clients (ask.jsp?ui_mode=getstatus&screen=workclientstatus,
       scheduler.workclient.WCStatusRetriever) -->
  <xsl:template match="response[screen/@name='workclientstatus']">
    <xsl:for-each select="screen/current-time">
      <p>Work clients at <xsl:value-of select="concat(year, '-', month + 1, '-', day, ' ', hour, ':', format-number(minute, '00'), ':', format-number(second, '00'))"/></p>
    </xsl:for-each>
    <table border="1">
      <tr><th>Work client</th><th>Running</th><th>Remote</th></tr>
      <xsl:for-each select="screen/work-client-list/work-client">
        <tr><td><xsl:value-of select="name"/></td><td><xsl:value-of select="@running"/></td><td><xsl:value-of select="@remote"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="section">
    <tr><th colspan="2" align="left"><xsl:value-of select="@name"/></th></tr>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="input[@type='hidden']">
    <input type="hidden" name="{@key}" value="{@value}"/>
  </xsl:template>

  <xsl:template match="input">
    <tr>
      <td><xsl:value-of select="@name"/></td>
      <td>
        <xsl:choose>
          <xsl:when test="@type='Boolean'">
            <select name="{@key}">
              <option value="true"><xsl:if test="@value='true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>true</option>
              <option value="false"><xsl:if test="@value!='true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>false</option>
            </select>
          </xsl:when>
          <xsl:otherwise><input type="text" name="{@key}" value="{@value}"/></xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>

  <xsl:template match="select">
    <tr>
      <td><xsl:value-of select="@name"/></td>
      <td>
        <select name="{@key}">
          <xsl:for-each select="option">
            <option value="{@value}"><xsl:if test="@selected='true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
          </xsl:for-each>
        </select>
      </td>
    </tr>
  </xsl:template>

  <!-- maps and lists: their entries, each opened as a screen of its own -->
  <xsl:template match="map-editor | list-editor">
    <tr>
      <td><xsl:value-of select="@name"/></td>
      <td>
        <xsl:for-each select="value | inline-value">
          <a href="?ui_mode=admin&amp;object={@key}"><xsl:value-of select="text() | @name"/></a><br/>
        </xsl:for-each>
      </td>
    </tr>
  </xsl:template>

  <xsl:template match="text()"/>
</xsl:stylesheet>
