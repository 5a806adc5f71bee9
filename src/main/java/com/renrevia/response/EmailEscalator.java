/*
 * Sends a plain-text email built from chosen request-context values when a request is escalated.
 * The constructor reads a config map once. handle and escalate then build a body from the listed
 * keys and send it, logging a send failure instead of throwing it.
 */
package com.renrevia.response;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;
import com.renrevia.util.mail.EmailConfig;
import com.renrevia.util.mail.EmailGroup;
import com.renrevia.util.mail.SendMail;

import java.util.List;
import java.util.Map;

public class EmailEscalator implements Escalator, com.renrevia.log.ILogConstants
{
  
  public static final String SEND_MAIL_EXCEPTION = "SCHEDULER_SEND_MAIL_EXCEPTION";

  private static final String ELEMENTS = "elements"; 
  private static final String EMAIL_CONFIG = "email-config"; 
  private static final String TO = "to"; 
  private static final String FROM = "from"; 
  private static final String SUBJECT_ELEMENT = "subject-element"; 
  private static final String SUBJECT = "subject"; 
  
  private static final String PARAMETERS = "parameter"; 

  private List _elements;
  private EmailConfig _emailConfig;
  private EmailGroup _to;
  private String _subjectElement;
  private String _subject;
  
  
  /**
   * Requires a "parameter" map; the sender address is copied into the EmailConfig as both from and
   * user, so that object is changed in place.
   */
  public EmailEscalator(Map config)
  {
    _elements = (List)config.get(ELEMENTS);
    
    Map params = (Map)config.get(PARAMETERS);
    _emailConfig = (EmailConfig)params.get(EMAIL_CONFIG);
    _to = (EmailGroup)params.get(TO);
    _subjectElement = (String)params.get(SUBJECT_ELEMENT);
    _subject = (String)params.get(SUBJECT);
    
    String from = (String)params.get(FROM);
    _emailConfig.setFrom(from);
    _emailConfig.setUser(from);
    
  }
  

  public RequestContext handle(RequestContext rc)
  {
    escalate(rc);
    return rc;
  }
  
  public void escalate(RequestContext rc)
  {
    // Each configured key becomes its name on one line, its value on the next, then a blank line;
    // a null value appends the text "null".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < _elements.size(); i++) {
      String element = (String)_elements.get(i);
      sb.append(element).append("\n");
      sb.append((String)rc.get(element)).append("\n\n");
    }
    String subject = null;
    // A non-empty subject-element key takes the subject from the request context; otherwise the
    // fixed subject is used.
    if ((_subjectElement != null) && !(_subjectElement.equals("")))
      subject = (String)rc.get(_subjectElement);
    else
      subject = _subject;
    try
    {
      SendMail.sendMail(_emailConfig, _to.toList(), subject, sb.toString());
    }
    catch (Exception ex)
    {
      Execution.context().log().event(0, SEND_MAIL_EXCEPTION, ex);
    }
  }  


  public String toString()
  { 
    return "" +
      "\nElements:        " + _elements +
      "\nTo:              " + _to +
      "\nSubject Element: " + _subjectElement +
      "\nSubject:         " + _subject;
  }


  /**
   * Prints the escalator configured under the email request key, through toString.
   */
  public static void main(String[] args) 
    throws Exception
  {
    Escalator e = (Escalator)Execution.context().config().get(new Key("StructuredRequest[email].StructuredRequestResponse.escalator"));

    System.out.println(e);
  }
}
