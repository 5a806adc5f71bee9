<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.renrevia.infra.gateway.html.Agent" %><%--
  The contact-deflection page: ui_mode chooses the Agent's contact request (a question_box without
  ui_mode is the question, nothing is the contact form); the Agent writes the page with the
  contact template (contact/main.xsl). The answers' click-through links (ui_mode=answer) are the
  contact page's answer mode.
--%><%
    Agent agent = new Agent(request, response, pageContext, session, out, "UTF-8");
    String mode = request.getParameter(Agent.HTTP_PARAM_MODE);
    if (mode == null || mode.trim().length() == 0) {
        mode = request.getParameter(Agent.HTTP_PARAM_QUESTION) != null
            ? Agent.HTTP_PARAM_MODE_QUESTION_CONTACT : Agent.HTTP_PARAM_MODE_INITIAL_CONTACT;
    }
    if (mode.equals(Agent.HTTP_PARAM_MODE_INITIAL_CONTACT)) {
        agent.processInitialContact();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_QUESTION_CONTACT)) {
        agent.processQuestionContactMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_ANSWER_CONTACT)
            || mode.equals(Agent.HTTP_PARAM_MODE_ANSWER)) {
        agent.processAnswerContactMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_RESPOND_CONTACT)) {
        agent.processRespondContactMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_PAGING_CONTACT)) {
        agent.processPagingContactMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_GETPAGE_CONTACT)) {
        agent.processGetPageContactMode();
    } else {
        agent.processInvalidMode(mode);
    }
%>
