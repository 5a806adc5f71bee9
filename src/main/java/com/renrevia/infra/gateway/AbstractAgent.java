package com.renrevia.infra.gateway;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.xml.utils.SAXSourceLocator;
import org.apache.xml.utils.WrappedRuntimeException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implements foundation for all gateway agents.
 * This gateway is "template based", i.e. it would load up a series of
 *  {javax.xml.transform.Templates} objects and then use them to render
 *  html output.
 * <p>
 *  Each {javax.xml.transform.Transformer} object allocated from a {javax.xml.transform.Templates}
 *  object should be viewed as an "instance" of that template.
 */
public abstract class AbstractAgent implements com.renrevia.log.ILogConstants
  {
  static { new String("$Id: AbstractAgent.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }

  /**
   * Guards lazy creation of the shared factory and all static template fields below.
   */
  protected static Object lock= new Object();
  protected static TransformerFactory tFactory= null;

  /* ** Friendly File Names Below ** */

  public static final String INITIAL_SCREEN_TEMPLATE= "main.xsl";

  /**
   * All templates are static, so every agent in the JVM shares one set and a reload affects all of
   * them.
   */
  protected static Templates initialScreenStyleTemplate= null;

  public static final String QUESTION_ANSWER_TEMPLATE= "main.xsl";

  protected static Templates adminStyleTemplate= null;
  public static final String ADMIN_TEMPLATE= "admin/main.xsl";

  public static Templates questionAnswerStyleTemplate= null;
  /**
   * Null names mean no separate sheet; the matching template falls back to the question-answer
   * sheet in loadTemplates.
   */
  protected static final String PROCESS_ANSWER_TEMPLATE= null;
  public static Templates processAnswerStyleTemplate= null;

  protected static final String NO_INFO_TEMPLATE= null;
  public static Templates infoNoStyleTemplate= null;

  protected static final String ERROR_TEMPLATE= null;
  protected static Templates errorStyleTemplate= null;
  
  protected static final String FEEDBACK_TEMPLATE=null;
  protected static Templates feedbackStyleTemplate=null;

  protected static Templates pagingStyleTemplate= null;
  protected static Templates getPageStyleTemplate= null;

  protected static final String LOGIN_TEMPLATE= null;
  protected static Templates loginStyleTemplate= null;
  
  public final static String CONTACT_TEMPLATE= "contact/main.xsl";
  protected static Templates contactStyleTemplate= null;

  public final static String CCA_TEMPLATE= "cca/siebel/main.xsl";
  protected static Templates ccaStyleTemplate= null;

  public final static String INFO_TEMPLATE= "info/main.xsl";
  protected static Templates infoStyleTemplate= null;

   /**
    * Keyed by fixed names such as "QUESTION_ANSWER" and "ERROR"; read by getTemplate.
    */
   protected static HashMap templateMap = new HashMap();

  protected static void clinit() throws TransformerException
    { clinit(null, true); }
  /**
   * With loadTemplates false nothing is loaded, and getTemplate returns null until assureTemplates
   * runs.
   */
  protected static void clinit(String alternateTemplateLocation, boolean loadTemplates) throws TransformerException
    {
    if (loadTemplates)
      assureTemplates(alternateTemplateLocation);
    }

  public static void assureTemplates() throws TransformerException
    { assureTemplates(null); }

  public static void assureTemplates(String alternateTemplateLocation) throws TransformerException
    {
    synchronized (lock)
      {
      // questionAnswerStyleTemplate is the "loaded" flag because it is assigned first and its
      // failure aborts the whole load.
      if (questionAnswerStyleTemplate == null)
        loadTemplates(alternateTemplateLocation);
      }
    }

  /**
   * Reloads unconditionally; the map is cleared first, so a failing reload leaves only the entries
   * added before the failure.
   */
  protected static void loadTemplates(String alternateTemplateLocation) throws TransformerException
    {
    synchronized (lock)
      {
      if (tFactory == null)
        tFactory= TransformerFactory.newInstance();
      
      // Cleared before the first sheet loads, so callers may see an empty map mid-reload without
      // holding the lock.
      templateMap.clear();

      // Init the resolver handling transformer resources.
      CustomResolver r= new CustomResolver(alternateTemplateLocation);

      try
        {
        // The question-answer sheet is mandatory; its error is rethrown with location and ends the
        // load.
        questionAnswerStyleTemplate= tFactory.newTemplates(r.resolve(QUESTION_ANSWER_TEMPLATE, ""));
        templateMap.put( "QUESTION_ANSWER", questionAnswerStyleTemplate );
        }
      catch (TransformerException ex)
        {
        // Throw new TransformerException with the
        //  line and column from where the error occured.
        SourceLocator srcLoc= getSourceLocation(ex);
        // Example: locator with system ID "main.xsl", line 12, column 5 gives "; SystemID:
        // main.xsl; Line#: 12; Column#: 5".
        String msgLoc= getMsgLocation(srcLoc);

        // Re-throw the TransformerException with location details.
        throw new TransformerException(msgLoc, srcLoc, ex);
        }

      // First INITIAL SCREEN style sheet.
      try
        {

        // These three share one try, so a failure in the initial sheet also skips admin and info.
        initialScreenStyleTemplate= tFactory.newTemplates(r.resolve(INITIAL_SCREEN_TEMPLATE, ""));
        templateMap.put( "INITIAL_SCREEN", initialScreenStyleTemplate );
        // Then the optional admin style sheet.
        adminStyleTemplate= tFactory.newTemplates(r.resolve(ADMIN_TEMPLATE, ""));
        templateMap.put( "ADMIN", adminStyleTemplate );
        // Then the optional info style sheet.
        infoStyleTemplate= tFactory.newTemplates(r.resolve(INFO_TEMPLATE, ""));
        templateMap.put( "INFO", infoStyleTemplate );

        }
      catch (TransformerException ex)
        {
        // Determine the line and column from where the error occured.
        SourceLocator srcLoc= getSourceLocation(ex);
        // Computed before the optional check, so the logged reason includes the failing sheet's
        // location.
        String msgLoc= getMsgLocation(srcLoc);

        // Check if admin templates are optional.
        try
          {
          // Don't import it into gateway package to avoid
          //  redundant package dependency at compile time.
          Class instanceClass= Class.forName("com.renrevia.infra.Instance");
          try {
              // Get instance for this JVM.
              Method getInstanceMethod= instanceClass.getDeclaredMethod("getInstance", (Class[])null);
              // A static method invoked with null target; the result is this JVM's instance
              // object.
              Object instanceObject= getInstanceMethod.invoke(null, (Object[]) null);
              // Check if admin templates are optional.
              Class instanceRoleOperationClass= Class.forName("com.renrevia.infra.InstanceRoleOperation");
              Method isOperationAllowedMethod= instanceClass.getDeclaredMethod("isOperationAllowed", instanceRoleOperationClass);
              Field adminTemplatesOptionalField= instanceClass.getDeclaredField("ADMIN_TEMPLATES_ARE_OPTIONAL");
              // The instance decides whether admin sheets are optional; only an explicit false
              // rethrows the load error.
              Boolean isOptional= (Boolean)isOperationAllowedMethod.invoke(instanceObject, adminTemplatesOptionalField.get(null));
              if (isOptional.equals(Boolean.FALSE))
                {
                // Throw new TransformerException with the
                //  line and column from where the error occured.
                throw new TransformerException(ex.getMessageAndLocation(), ex.getLocator(), ex);
                }
              // Log info message.
              // -- get log
              Method logMethod= instanceClass.getDeclaredMethod("log", (Class[])null);
              // The log event is written only when the failure was judged optional.
              Object logObject= logMethod.invoke(instanceObject, (Object[]) null);
              // -- call event()
              Method logEventMethod= logObject.getClass().getDeclaredMethod("event", new Class[]{int.class,String.class});
              // Log that the admin templates are not available.
              logEventMethod.invoke(logObject, new Object[]{new Integer(1), "ADMIN_TEMPLATES_NOT_AVAILABLE:" + msgLoc});
              // -- call rundown()
              Method rundownMethod= logObject.getClass().getDeclaredMethod("rundown", (Class[])null);
              // Flushes the event; without it the entry may not be written.
              rundownMethod.invoke(logObject, (Object[]) null);
              }
          catch(NoSuchFieldException ex2) { ex2.printStackTrace(); }
          catch(NoSuchMethodException ex2) { ex2.printStackTrace(); }
          }
        catch (InvocationTargetException ex2) { ex2.printStackTrace(); }
        catch (IllegalAccessException ex2) { ex2.printStackTrace(); }
        catch (ClassNotFoundException ex2)
          {
          // WARNING:  Do not turn using application down by throwing exception
          //       because a non-application method creating templates has failed!
          System.err.println("Warning: Unable to load optional templates.");
          }
        }

      //Contact display templates
      try {
         // Contact and call-center sheets never fail the load; any error just leaves them null and
         // absent from the map.
         contactStyleTemplate= tFactory.newTemplates(r.resolve(CONTACT_TEMPLATE, ""));
         templateMap.put( "CONTACT", contactStyleTemplate );
         }
      catch (Exception tex) {
          System.err.println("*****************************************************************************************************************");
          System.err.println("Assuming non-fatal error: contact-template not found.  Contact deflection integration will not function properly.");
          System.err.println("*****************************************************************************************************************");
          contactStyleTemplate= null; }

      //CCA display templates
      try {
         ccaStyleTemplate= tFactory.newTemplates(r.resolve(CCA_TEMPLATE, ""));
         templateMap.put("CCA", ccaStyleTemplate );
         }
      catch (Exception tex) {
           System.err.println("*****************************************************************************************************************");
          System.err.println("Assuming non-fatal error: cca-template not found.  Call center integration will not function properly");
          System.err.println("*****************************************************************************************************************");
          ccaStyleTemplate= null; }

      // Lastly, the optional style sheets for process answer.
      if (PROCESS_ANSWER_TEMPLATE != null)
        processAnswerStyleTemplate= tFactory.newTemplates(r.resolve(PROCESS_ANSWER_TEMPLATE, ""));
      else
        processAnswerStyleTemplate= questionAnswerStyleTemplate;
      // Fallbacks below run even when optional sheets failed, so these keys always point to a
      // template after a successful mandatory load.
      templateMap.put( "ANSWER", processAnswerStyleTemplate );

      // Then the optional error style sheet.
      if (ERROR_TEMPLATE != null)
        errorStyleTemplate= tFactory.newTemplates(r.resolve(ERROR_TEMPLATE, ""));
      else
        errorStyleTemplate= questionAnswerStyleTemplate;
      templateMap.put( "ERROR", errorStyleTemplate );

      // Then the optional login style sheet.
      if (LOGIN_TEMPLATE != null)
        loginStyleTemplate= tFactory.newTemplates(r.resolve(LOGIN_TEMPLATE, ""));
      else
        loginStyleTemplate= questionAnswerStyleTemplate;
      templateMap.put( "LOGIN", loginStyleTemplate );
     
      // Then the optional feedback style sheet.
      if (FEEDBACK_TEMPLATE != null)
        feedbackStyleTemplate= tFactory.newTemplates(r.resolve(FEEDBACK_TEMPLATE, ""));
      else
        feedbackStyleTemplate= questionAnswerStyleTemplate;
      templateMap.put( "FEEDBACK", feedbackStyleTemplate );


      // Then the optional paging style sheet.  Use question handling style for now.
      pagingStyleTemplate= questionAnswerStyleTemplate;
      templateMap.put( "PAGING", pagingStyleTemplate);

      // Then the optional get page style sheet.  Use question handling style for now.
      getPageStyleTemplate= questionAnswerStyleTemplate;
      templateMap.put( "GET_PAGE", getPageStyleTemplate );
      }
    }

  /**
   * Use SourceLocator with SAXParseException and TransformerException
   *  to derive the system ID, line number and column number.  If one
   *  of the information turns up empty, ignore it as it should be
   *  reported thru other parameters.
   * <p>
   * @see javax.xml.transform.SourceLocator
   * @see javax.xml.transform.TransformerException
   * @see org.apache.xml.utils.WrappedRuntimeException
   * @see org.xml.sax.SAXParseException
   * @see org.xml.sax.SAXException
   * @see org.apache.xml.utils.SAXSourceLocator
   */
  protected static SourceLocator getSourceLocation(TransformerException transformerException)
    {
    // Holds the innermost locator found while unwinding the cause chain; null if none carries one.
    Object o= null;                       // Must use Object to filter
                                           //  into a SourceLocator
    Throwable cause= transformerException;
    String systemID= null;
    String publicID= null;

    do
      {
      // Check for location and attempt to combine
      //  additional location information we can get
      //  from SAXParseException.
      if (cause instanceof SAXParseException)
        {
        // SAX parse errors carry exact line and column, so they take precedence once reached
        // deeper in the chain.
        o= new SAXSourceLocator((SAXParseException)cause);
        }
      else if (cause instanceof TransformerException)
        {
        SourceLocator causeLocator= ((TransformerException)cause).getLocator();
        if (null != causeLocator)
          o= causeLocator;
        }

      // Try to descend the cause.  If this is reduced
      //  to null, we'll stop the loop.  The innermost
      //  locator found is what we'll eventually get.
      if (cause instanceof TransformerException)
        cause= ((TransformerException)cause).getCause();
      else if ((Object)cause instanceof WrappedRuntimeException)
        // Checked through Object, as the types are unrelated at compile time.
        cause= ((WrappedRuntimeException)(Object)cause).getException();
      else if (cause instanceof SAXException)
        cause= ((SAXException)cause).getException();
      else
        cause= null;
      }
    while (null != cause);

    // Null when no exception in the chain had a locator.
    return (SourceLocator) o;
    }

  protected static String getMsgLocation(SourceLocator locator)
    {
    StringBuffer sbuffer= new StringBuffer();
    if (null != locator)
      {
      String systemID= locator.getSystemId();
      int line= locator.getLineNumber();
      int column= locator.getColumnNumber();
      if (null != systemID)
        {
        sbuffer.append("; SystemID: ");
        sbuffer.append(systemID);
        }
      // Zero marks an unknown line or column and is left out; the result is empty for a null
      // locator.
      if (0 != line)
        {
        sbuffer.append("; Line#: ");
        sbuffer.append(line);
        }
      if (0 != column)
        {
        sbuffer.append("; Column#: ");
        sbuffer.append(column);
        }
      }
    return sbuffer.toString();
    }

   /**
    * Returns null for unknown keys and before templates are loaded.
    */
   public static Templates getTemplate( String key ){
      return (Templates)templateMap.get( key );
    }

  /**
   * Only subclasses construct agents; shared state is static.
   */
  protected AbstractAgent() {}
  }
