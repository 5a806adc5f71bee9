<%@ page session="false" trimDirectiveWhitespaces="true"
    import="com.renrevia.infra.Execution, com.renrevia.content.Document, com.renrevia.content.DataComponent, java.io.InputStream, java.io.OutputStream" %><%--
  A document of the content store, the target of content.urlbuilder.ContentStoreURLBuilder's
  display links (cs.jsp?col=<collection>&url=<fetch URL>): the document's stored raw content.
--%><%
    String col = request.getParameter("col");
    String url = request.getParameter("url");
    Document doc = (col == null || url == null) ? null
        : Execution.context().content().getDocumentData(col, url);
    InputStream in = (doc == null) ? null : doc.getInputStream(DataComponent.RAW);
    if (in == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No document " + url + " in collection " + col);
        return;
    }
    String type = application.getMimeType(url);
    response.setContentType(type == null ? "application/octet-stream" : type);
    OutputStream os = response.getOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
        os.write(buffer, 0, n);
    }
    in.close();
    os.flush();
%>
