<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.renrevia.infra.gateway.html.Agent" %><%--
  The call-centre (CCA) page, opened for a CRM case (sr_key; cca_system names the CRM system of
  config cca, its defaultHandler when absent): ui_mode chooses the Agent's CCA request (a
  question_box without ui_mode is the question, nothing is the initial screen); the Agent writes
  the page with the CCA template (cca/siebel/main.xsl), for a removal too.
--%><%
    Agent agent = new Agent(request, response, pageContext, session, out, "UTF-8");
    String mode = request.getParameter(Agent.HTTP_PARAM_MODE);
    if (mode == null || mode.trim().length() == 0) {
        mode = request.getParameter(Agent.HTTP_PARAM_QUESTION) != null
            ? Agent.HTTP_PARAM_MODE_QUESTION : Agent.HTTP_PARAM_MODE_INITIAL_SCREEN;
    }
    if (mode.equals(Agent.HTTP_PARAM_MODE_INITIAL_SCREEN)) {
        agent.processInitialCCAScreen();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_QUESTION)) {
        agent.processQuestionCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_ANSWER)) {
        agent.processAnswerCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_NAVIGATE)) {
        agent.processNavigateCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_CCA_REFRESH)) {
        agent.processRefreshCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_ADD_SOLUTION)) {
        agent.processAddSolutionCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_REMOVE_SOLUTION)) {
        agent.processRemoveSolutionCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_FEEDBACK)) {
        agent.processFeedbackCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_PAGING)) {
        agent.processPagingCCAMode();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_GETPAGE)) {
        agent.processGetPageCCA();
    } else if (mode.equals(Agent.HTTP_PARAM_MODE_FINISH_WIZARD)) {
        agent.processCCAFinishWizard();
    } else {
        agent.processInvalidMode(mode);
    }
%>
