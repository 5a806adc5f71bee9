/*
 * Bridges one servlet or JSP request to the Renrevia request processor and renders the processor's
 * reply. createRequest turns HTTP parameters into a Request, resolving the language from the
 * parameter, then the HttpSession, then the web application default. processRequest sends it over
 * a fresh Client with the Renrevia session bound to the thread, then writes the returned language
 * and session back into the HttpSession. transformResponse writes the Response as raw pass-through
 * content, a redirect, or XSLT output chosen by response type, and handleException renders an
 * ErrorResponse through the error stylesheet instead. The fields session, sessionLanguage,
 * workLanguage, debugRequest and client carry state from one of these calls to the next within one
 * Agent.
 */
package com.renrevia.infra.gateway.html;

import com.renrevia.admin.AdminHandler;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.client.ClientException;
import com.renrevia.infra.client.transport.Client;
import com.renrevia.infra.gateway.AgentException;
import com.renrevia.infra.gateway.AgentRequest;
import com.renrevia.infra.gateway.AgentResponse;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.CookieWrapper;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.INameConstants;
import com.renrevia.request.InfoResponse;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.request.UserNode;
import com.renrevia.util.io.StreamUtils;
import com.renrevia.util.security.SecurityHelper;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Agent extends AbstractAgent implements INameConstants, IRequestNames, ILogConstants {
    static {
        String version = "$Id: Agent.java 62696 2014-07-17 14:36:33Z builder@vendor.example $";
    }

    /**
     * Read from the HttpSession attribute "com.renrevia.session" at construction; processRequest
     * replaces it when the processor left a different session bound to the thread.
     */
    protected Session session = null;
    /**
     * Text of the outgoing request, captured only when debug is on so it can be printed after the
     * rendered page.
     */
    protected String debugRequest = null;
    /**
     * Created and connected anew in each processRequest call and disconnected in that call's
     * finally block.
     */
    protected Client client = null;
    /**
     * Language remembered in the HttpSession under "com.renrevia.language"; used when the request
     * carries no language parameter.
     */
    protected String sessionLanguage = null;
    /**
     * Language in effect for the current request, later overwritten by the response language;
     * handleException uses it to tag the error page's constraint node.
     */
    protected String workLanguage = null;

    public Agent(HttpServletRequest request, HttpServletResponse response,
        PageContext context, HttpSession httpSession, JspWriter out) throws AgentException {
        this(request, response, context, httpSession, out, null);
    }

    /**
     * Only the page context's ServletConfig is passed on, and templates are always loaded.
     */
    public Agent(HttpServletRequest request, HttpServletResponse response,
        PageContext context, HttpSession httpSession, JspWriter out,
        String charEncoding) throws AgentException {
        this(request, response, context.getServletConfig(), httpSession,
            charEncoding, true);
    }

    public Agent(HttpServletRequest request, HttpServletResponse response,
        ServletConfig config, HttpSession httpSession) throws AgentException {
        // A null charEncoding makes transformResponse fall back to webAppCharEncoding for the
        // output encoding.
        this(request, response, config, httpSession, null);
    }

    public Agent(HttpServletRequest request, HttpServletResponse response,
        ServletConfig config, HttpSession httpSession, String charEncoding)
        throws AgentException {
        this(request, response, config, httpSession, charEncoding, true);
    }

    protected Agent(HttpServletRequest request, HttpServletResponse response,
        ServletConfig config, HttpSession httpSession, String charEncoding,
        boolean loadTemplates) throws AgentException {
        super(request, response, config, httpSession, charEncoding,
            loadTemplates);

        // Without an HttpSession both fields stay null, so getNextTransactionId returns 0 and the
        // language falls back to the web application default.
        if (httpSession != null) {
            this.session = (Session) httpSession.getAttribute("com.renrevia.session");
            this.sessionLanguage = (String) httpSession.getAttribute("com.renrevia.language");
        }
    }

    @Override
    protected RequestItemsFilterFactory createRequestItemsFilterFactory(
        ServletContext servletContext) {
        return new RequestItemsFilterFactoryImpl(servletContext);
    }

    @Override
     protected AgentRequest createRequest(String requestType)
        throws AgentException {
        Request rc;
        String tmp;

        rc = new Request(requestType);

        if (((tmp = getRequestParameter("application")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setApplication(tmp);
        }

        // Language priority is the request parameter, then the session language, then
        // webAppLanguage; for example language=" de " sets "de" on the request and in
        // workLanguage, whatever the session holds.
        if (((tmp = getRequestParameter("language")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setLanguage(tmp);
            this.workLanguage = tmp;
        } else if ((this.sessionLanguage != null) &&
                (this.sessionLanguage.length() > 0)) {
            rc.setLanguage(this.sessionLanguage);
            this.workLanguage = this.sessionLanguage;
        } else {
            rc.setLanguage(this.webAppLanguage);
            this.workLanguage = this.webAppLanguage;
        }

        // Without a result_language parameter the result language follows the request language
        // chosen above.
        if (((tmp = getRequestParameter("result_language")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setResultLanguage(tmp);
        } else {
            rc.setResultLanguage(rc.getLanguage().getName());
        }

        if (((tmp = getRequestParameter("domaingroup")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setDomainGroup(tmp);
        }

        if (((tmp = getRequestParameter("QuestionType")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setQuestionType(tmp);
        }

        if (((tmp = getRequestParameter("facetCollectionID")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            // The facetCollectionID parameter is stored under the argument key FacetCollectionID.
            rc.addArgument("FacetCollectionID", tmp);
        }

        if (((tmp = getRequestParameter("segment")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setUserSegment(tmp);
        }

        if (((tmp = getRequestParameter("max_per_page")) != null) &&
                ((tmp = tmp.trim()).length() > 0)) {
            rc.setMaxPageSize(tmp);
        }

        // The agent's charEncoding is sent as charset even when it is null.
        rc.put("charset", this.charEncoding);
        return rc;
    }

    @Override
    protected AgentResponse processRequest(AgentRequest arq)
        throws AgentException {
        Response rs = null;

        try {
            ArchExecution.setContext(ArchExecution.context()
                                           .synchronizeApplication());
            client = new Client();
            client.connect();

            Request rq = (Request)arq;
            // Pass the header logo on as a user agent request attribute
            rq.addUserAgentRequestAttribute("HeaderLogo",
                    AdminHandler.getHeaderLogo());
            // The Renrevia session is bound to the current thread for the length of the call; the
            // finally block removes it again.
            SessionAccess.set(session);

            // A container-authenticated principal wins; otherwise the UserNode that
            // storeUserInSession saved in the HttpSession supplies it.
            Principal principal = request.getUserPrincipal();
            if (principal != null) {
				// need to set the user from the user principal
				rq.setPrincipal(principal);
            } else {
               // find in session
                UserNode userNode = null;
                if (httpSession != null) {
                    userNode = (UserNode) httpSession.getAttribute("com.renrevia.principal");
                }
                if (userNode!=null){
                    principal = userNode.getPrincipal();
                    rq.setPrincipal(principal);
                }else{
                    // no principal in the session, so try the request again
                     Principal p = request.getUserPrincipal();
                    if(p!=null)
                        rq.setPrincipal(p);
                }
            }

            // The caller's host and address, this agent's URL and the processor's address travel
            // with the request.
            rq.setUserHost(request.getRemoteHost());
            rq.setUserAddress(request.getRemoteAddr());
            rq.put("agentAddress", request.getRequestURL().toString());
            rq.put("processorAddress", client.getProcessorAddress());

            rq.put("baseURL", getBaseURL());
            if (httpSession != null) {
                rq.setExtSessionId(httpSession.getId());
                // A container session that is new although the browser sent a session id means the
                // earlier session expired, so the request is marked for session expiration.
                if (httpSession.isNew() &&
                        (request.getRequestedSessionId() != null)) {
                    rq.setSessionExpiration();
                }
            }
            // Captured before processing so the debug dump shows the request exactly as sent.
            if (debug) {
                debugRequest = rq.toString();
            }

            rs = client.process(rq);
            if (rs != null) {
                // remove the session data from the response XML
                rs.removeSessionFromXML();
                // Set the language to session
                String language = rs.getLanguage();
                // The response language always becomes workLanguage, and the HttpSession is only
                // written when it differs; for example, a session language of "en" and a response
                // language of "fr" store "fr".
                if( language != null ) {
                    workLanguage = language;
                    if( sessionLanguage == null || !sessionLanguage.equals(language)) {
                        if (httpSession != null) {
                            httpSession.setAttribute("com.renrevia.language", language);
                        }
                        sessionLanguage = language;
                    }
                }
                Node facets = rs.child("facets");
                // Facet ids are URL-encoded here, once per response, before any stylesheet sees
                // them.
                if( facets!=null ) {
                    encodeFacets(facets);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new AgentException("PROCESSING_ERROR", t);
        } finally {
            // remove() returns whatever session is bound to the thread after processing. If the
            // processor bound a different one, the old session's death is tracked and the new one
            // replaces it; either way the current session is stored back into the HttpSession.
            // When nothing is bound, the stored session is left untouched.
            Session tmpSession = SessionAccess.remove();
            if (tmpSession != null) {
                if (tmpSession != session) {
                    if (session != null) {
                        session.trackSessionDeath(false);
                    }
                    session = tmpSession;
                }
                if (httpSession != null) {
                    httpSession.setAttribute("com.renrevia.session", session);
                }
            }
            try {
                // A disconnect failure is only logged, so it cannot hide the response or an
                // exception already being thrown.
                client.disconnect();
            } catch (ClientException ex) {
                Execution.context().log()
                         .event(LOG_FATAL,
                    "CLIENT_DISCONNECT_ERROR", ex);
                Execution.context().log().rundown();
            }
                    }
        return rs;
    }

    // URL-encode the ids of all result facets, recursing into nested facets
    protected void encodeFacets(Node facets) throws UnsupportedEncodingException{
        List facetList = facets.children("result-facet");
        if (facetList != null && !facetList.isEmpty()) {
            for (int i = 0; i < facetList.size(); i++) {
                Node facet = (Node) facetList.get(i);
                // find id
                Node id = facet.child("id");
                String beforeEncode = id.getText();
                String afterEncode = URLEncoder.encode(beforeEncode,"UTF-8");
                id.setText(afterEncode);
                encodeFacets(facet);
            }
        }
    }

    // pick the admin or contact stylesheet according to the response's XSL mode
      protected Transformer getStyleSheet(Templates templates,
    		  ErrorResponse response) throws TransformerException{
        String xslMode = response.getXSLMode();
        if( xslMode != null ) {
          if(xslMode.equals("ADMIN")) {
            templates = adminStyleTemplate;
          }
          else if(xslMode.equals("CONTACT")) {
            templates = contactStyleTemplate;
          }
        }
        return templates.newTransformer();
      }

    @Override
    public Object transformResponse(Templates template, AgentRequest arq,
        AgentResponse ars) throws AgentException {
			Transformer transformerStyleSheet = null;
        try {
            Response rs = (Response) ars;
            Node passThroughNode = rs.child("HttpPassThrough");
            if (passThroughNode != null) {
                // Binary content replaces everything: reset() clears buffered output and headers,
                // the content length is set to the byte count, and the stream is flushed at once;
                // cookies are not added on this path.
                if (passThroughNode instanceof com.renrevia.util.xml.BinaryNode) {
                    byte[] bytes = (byte[]) ((BinaryNode) passThroughNode).getRaw();
                    String contentType = passThroughNode.getAttribute("ContentType");
                    response.reset();
                    response.setContentLength(bytes.length);

                    OutputStream os = os(contentType);
                    StreamUtils.writeFromByteArray(bytes, os);
                    os.flush();
                    response.flushBuffer();
                } else {
                    String contentType = passThroughNode.getAttribute("ContentType");
                    // Cookies go out before the body is printed, because headers cannot be added
                    // once the output is committed.
                    populateCookies(rs);
                    pw(contentType).print(passThroughNode.getText());
                }

            } else {
                boolean processed = false;
                Node redirectNode = rs.child("Redirect");
                if (redirectNode != null) {
                    String location = redirectNode.getText();
                    String redirectType = redirectNode.getAttribute("type");
                    processed = this.handleRedirect(location, redirectType);
                }
                if (!processed) {
                    // Choose the stylesheet by response type; error and info
                    // responses pick their sheet by the response's XSL mode
                    if (rs.getType().equals("error")) {
                      transformerStyleSheet =getStyleSheet(errorStyleTemplate,(ErrorResponse)rs);
	                  // copy the request arguments into the response
	                  rs.copyArguments((Request)arq);
                    } else if (rs.getType().equals("info")) {
                      transformerStyleSheet = getStyleSheet(infoStyleTemplate,(InfoResponse)rs);
                      // copy the request arguments into the response
                      rs.copyArguments((Request)arq);
                    } else if (rs.getType().equals("response")) {
                      transformerStyleSheet = template.newTransformer();
                    } else {
                      throw new AgentException("BAD_RESPONSE_TYPE", rs.getType());
                    }
                  
                    if( transformerStyleSheet == null) {
                      throw new AgentException("NULL_TEMPLATE_FOUND");
                    }
                    
                    // The response is serialized to XML text and parsed again as the transformer's
                    // input.
                    StreamSource xslIn = new StreamSource(new StringReader(rs.toString()));
                    StreamResult xslOut = new StreamResult(pw());
                    populateCookies(rs);    
                    // The agent's own charEncoding is used when set, otherwise the web
                    // application's encoding.
                    transformerStyleSheet.setOutputProperty("encoding",
                                    charEncoding != null? charEncoding
                                                                : 
                                                                webAppCharEncoding);
                    transformerStyleSheet.transform(xslIn, xslOut);

                    // The debug dump is appended after the rendered page.
                    if (debug) {
                        pw().println("<P><H4>Request</H4><BR><XMP>" +
                            (debugRequest != null ? debugRequest : "null") +
                            "</XMP></P>");
                        pw().println("<P><H4>Response</H4><BR><XMP>" +
                            ((rs != null) ? rs.toString() : "null") +
                            "</XMP></P>");
                    }
                }
            }

            return (null);
        } catch (Exception ex) {
            throw new AgentException(ex);
        }
    }

  
  
    @Override
    public Object handleException(Throwable t, AgentRequest arq,
        AgentResponse ars) {
        try {
            Execution.context().log().event(LOG_FATAL,
                "HTML_AGENT_ERROR", t);
            Execution.context().log().rundown();

            Request rq = (Request) arq;
            Response rs = (Response) ars;
            ErrorResponse ers = new ErrorResponse("ServerError",
                    t.toString(), t);

            // The error page always gets a constraint node carrying workLanguage when one is
            // known, so it can be shown in the user's language: the request's own constraint is
            // reused and only gets the language if it has none, otherwise a new node is added.
            // With no workLanguage and no constraint, none is added.
            if (rq != null) {
                ers.copyArguments(rq);
                /*
                 * Send back the request's constraint node, which holds the
                 * values entered by the user, with the error response
                 */
                ConstraintNode cn = rq.getConstraint();
                if (cn != null) {
                    ers.setChild(cn);
                    if ((cn.getLanguage() == null) &&
                            (this.workLanguage != null)) {
                        cn.setLanguage(this.workLanguage);
                    }
                } else if (this.workLanguage != null) {
                    cn = new ConstraintNode();
                    cn.setLanguage(this.workLanguage);
                    ers.addChild(cn);
                }
            } else if (this.workLanguage != null) {
                ConstraintNode cn = new ConstraintNode();
                cn.setLanguage(this.workLanguage);
                ers.addChild(cn);
            }
            // Agent exceptions carry a message code that the error stylesheet can use; other
            // throwables leave it unset.
            if (t instanceof AgentException){
                AgentException ae = (AgentException)t;
                ers.setMessageCode(ae.getMessageCode());
            }
            
            Transformer transformerStyleSheet = errorStyleTemplate.newTransformer();
            StreamSource xslIn = new StreamSource(new StringReader((ers != null)
                        ? ers.toString() : ""));
            StreamResult xslOut = new StreamResult(pw());
            transformerStyleSheet.transform(xslIn, xslOut);

            if (debug) {
                pw().println("<P><H4>Request</H4><BR><XMP>" +
                    ((rq != null) ? rq.toString() : "null") + "</XMP></P>");
                pw().println("<P><H4>Response</H4><BR><XMP>" +
                    ((rs != null) ? rs.toString() : ers.toString()) +
                    "</XMP></P>");
            }
        } catch (Exception ex) {
            try {
                pw().println("<H2>Error</H2><BR>");
                pw().println("We are sorry but we are unable to process the request due to an internal processing error.<BR>");
                pw().println("If this error persist please contact the support staff.");
            } catch (IOException ex2) {
                System.err.println(
                    "Unable to write error response to web agent.");
                ex2.printStackTrace();
            }
        }

        return (null);
    }

    @Override
    protected int getNextTransactionId() {
        int rc = -1;

        // Transaction ids come from the Renrevia session; without a session every request gets 0.
        if (this.session != null) {
            rc = this.session.getNextTransactionId();
        } else {
            rc = 0;
        }

        return (rc);
    }

    @Override
    protected void populateCookies(AgentResponse ars) {
        Response rs = (Response) ars;
        com.renrevia.util.xml.Node cookies = rs.getCookies();

        if (cookies != null) {
            Iterator it = cookies.getChildren().iterator();
            CookieWrapper cookie;

            while (it.hasNext()) {

                cookie = (CookieWrapper) it.next();

                try {
                    //first check to see if domain is set, or having no domain could
                    // cause issues
                    if (cookie.getDomain() != null &&
                            cookie.getDomain().length() > 0) {
                        Cookie sendingCookie = new Cookie(cookie.getKey(), cookie.getValue());
                        sendingCookie.setDomain(cookie.getDomain());
                        String path = cookie.getPath();
                        if (path != null && path.length() > 0) {
                            sendingCookie.setPath(path);
                        }
                        response.addCookie(sendingCookie);

                    }

                    Execution.context().log()
                             .event(LOG_EVENT,
                        "AGENT_RESPONSE_COOKIE_ADDED", cookie);
                } catch (Exception ex) {
                    Execution.context().log()
                             .event(LOG_FATAL, "DEBUG_MESSAGE",
                        "Invalid cookie " + cookie + ": " + ex.toString());
                }
            }

            Execution.context().log().rundown();
        }
    }

    @Override
    protected String encodePassword(String userName, String rawPassword,
        int newTransactionId) throws Exception {
        // Passes the transaction id along so SecurityHelper can take it into account when
        // encoding.
        return SecurityHelper.encodePassword(userName, rawPassword, newTransactionId);
     }
    
    @Override
    protected void storeUserInSession(AgentResponse ars) {
        Response rs = (Response) ars;
        UserNode un = rs.getUserNode();

        if ((un != null) && (this.httpSession != null)) {
            this.httpSession.setAttribute("com.renrevia.principal", un);
        }
    } 
    
    @Override
    protected Throwable initCause(Throwable wrapper, Throwable cause)
    {
       System.out.println("cause: " + cause);
       try
       {
          // Throwable.initCause throws IllegalStateException when the wrapper already has a cause;
          // that case is logged and the wrapper is returned unchanged.
          wrapper.initCause(cause);
       }
       catch(IllegalStateException ise)
       {
          System.out.println("exception: " + ise);
          Execution.context().log()
                 .event(LOG_FATAL, "AGENT_UNEXPECTED_ERROR", ise);
          Execution.context().log().rundown();
       }
       System.out.println("done: ");
       wrapper.printStackTrace();
       return wrapper;
    }    



}
