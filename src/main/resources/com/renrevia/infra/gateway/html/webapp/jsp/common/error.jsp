<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.renrevia.util.xml.XMLUtil" %><%--
  The error page of the web app's filters (CRMODMappingConfigfilter): shows the errorMessage it
  was sent, e.g. notloggedin or nopermission.
--%><%
    String message = request.getParameter("errorMessage");
%>
<html>
  <head><title>Error</title></head>
  <body>
    <p class="error"><b>Error</b><br/><%= message == null ? "" : XMLUtil.escapeXML(message) %></p>
    <a href="<%= request.getContextPath() %>/ask.jsp?ui_mode=admin">Log in</a> |
    <a href="<%= request.getContextPath() %>/ask.jsp">Ask a question</a>
  </body>
</html>
