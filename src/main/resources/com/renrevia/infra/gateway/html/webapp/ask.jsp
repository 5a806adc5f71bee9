<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.renrevia.infra.gateway.html.Agent" %><%--
  The question page: ui_mode chooses the Agent's request (a question_box without ui_mode is a
  question, nothing is the initial screen); the Agent writes the page with the templates.
--%><%
    Agent agent = new Agent(request, response, pageContext, session, out, "UTF-8");
    String mode = request.getParameter(Agent.HTTP_PARAM_MODE);
    if (mode == null || mode.trim().length() == 0) {
        mode = request.getParameter(Agent.HTTP_PARAM_QUESTION) != null
            ? Agent.HTTP_PARAM_MODE_QUESTION : Agent.HTTP_PARAM_MODE_INITIAL_SCREEN;
    }
    if (mode.equals(Agent.HTTP_PARAM_MODE_INITIAL_SCREEN)) {
        agent.processInitialScreen();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_QUESTION)) {
        agent.processQuestionMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_ANSWER)) {
        agent.processAnswerMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_FEEDBACK)) {
        agent.processFeedbackMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_PAGING)) {
        agent.processPagingMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_NAVIGATE)) {
        agent.processNavigateMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_GETPAGE)) {
        agent.processGetPage();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_ADMIN)) {
        agent.processAdminMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_SEARCH_WITHIN)) {
        agent.processSearchWithin();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_LOGIN)) {
        agent.processLoginMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_GET_SESSION_STATE)) {
        agent.processGetSessionState();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_DUMMY)) {
        agent.processDummyMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_UTILITY)) {
        agent.processUtilRequest();
    } else if (mode.equals("getinfo")) {
        agent.processGetInfo();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_FINISH_WIZARD)) {
        agent.processFinishWizard();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_GAT_WORKCLIENT_STATUS)) {
        agent.processGetStatus();
    } else {
        agent.processInvalidMode(mode);
    }
%>
