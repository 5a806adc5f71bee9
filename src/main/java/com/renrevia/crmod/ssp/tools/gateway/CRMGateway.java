package com.renrevia.crmod.ssp.tools.gateway;

import com.renrevia.crm.vo.CaseActivity;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.mapper.ws.context.CRMContext;

import java.util.List;

/**
 * The CRM operations the answer linking needs. The link and activity calls return "success" or the
 * status the CRM reported; the linked steps are recorded in the context so a rollback can undo
 * them.
 */
public interface CRMGateway {
  /**
   * Returns the first status that is not "success". Answers handled before it stay linked and are
   * recorded in the context.
   */
  public String linkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception;

  public String unlinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception;

  /**
   * Works from what the context recorded as done.
   */
  public void rollbackLinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception;

  public void rollbackUnlinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception;

  /**
   * Empty array when the case has no linked answers.
   */
  public CaseAnswerLinkInfo[] getLinkedAnswers(String caseNumber) throws Exception;

  public String createActivity(CaseActivity[] activities) throws Exception;
}
