package com.renrevia.infra;

import com.renrevia.util.IQEnum;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Abstract class that controls operations, such as the environment (dev, staging, prod)
 * or the role ( query coordinator etc ). The class maintains the list of enumerated roles
 * and environments as well
 */
abstract class OperationController extends IQEnum
{
  private static final String FID =
    "$Id: OperationController.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * list of operations that are allowed
   */
  protected HashSet allowedOperations = new HashSet();

  /**
   * description of the operation controller
   */
  protected static String DESCRIPTION;

  /**
   * hard coded classname
   */
  protected static String CLAZZ;

  /**
   * Creates a new instance with the given name and allowed operations
   * @param c The class
   * @param name The name to use for the identifier
   * @param allowedOperations array of allowed operations
   * @return the new operation controller
   */
  public synchronized static IQEnum add( Class c, String name, IQEnum allowedOperations[] )
  {
    // Registers the name plus its lower- and upper-case forms as aliases, so "Tools", "tools" and
    // "TOOLS" all decode to the same entry.
    OperationController rc = (OperationController)add( c, name, new String[] { name.toLowerCase(), name.toUpperCase() } );
    rc.allowedOperations = new HashSet();

    // A null array yields a controller that allows nothing; duplicate entries collapse in the set.
    if ( allowedOperations != null )
    {
      for ( int i = 0; i < allowedOperations.length; i++ )
      {
        rc.allowedOperations.add( allowedOperations[i] );
      }
    }
    return rc;
  }

  /**
   * @param operation the operation in question
   * @return true if this operation is allowed for the controller
   */
  protected boolean isOperationAllowed( IQEnum operation )
  {
    // Membership uses the operations' equals and hashCode; a shared operation matches wherever it
    // was listed.
    return allowedOperations.contains( operation );
  }

  /**
   * @param operationController the operation controller class
   * @param operations the operation class
   * @return the list of the structure: operation controllers -> operations
   */
  public static HashMap getAllowedOperations( Class operationController, Class operations )
  {
    // LinkedHashMap keeps controllers in registration order for output.
    HashMap rc = new LinkedHashMap();

    List ml = IQEnum.getInstances( operationController );
    List ol = IQEnum.getInstances( operations );

    for ( int i = 0; i < ml.size(); i++ )
    {
      ArrayList l = new ArrayList();
      OperationController mi = (OperationController)ml.get( i );
      rc.put( mi, l );
      for ( int k = 0; k < ol.size(); k++ )
      {
        IQEnum oi = (IQEnum)ol.get( k );
        // Keeps an operation only if its class is the given operations class or a subclass of it
        // and the controller allows it; shared InstanceOperation entries are therefore left out.
        if ( oi.getClass().isAssignableFrom( operations ) && mi.isOperationAllowed( oi ) )
        {
          l.add( oi );
        }
      }
    }
    return rc;
  }

  /**
   * Prints to standard out the allowed operations.
   * @param info Information generated in getAllowedOperations.
   */
  public static void formatAllowedOperationsHTML( HashMap info )
  {
    // Flushes without closing, so System.out stays open.
    PrintWriter pw = new PrintWriter(System.out);
    formatAllowedOperationsHTML(info, pw);
    pw.flush();
  }
  
  /**
   * Prints to PrintWriter the allowed operations.
   * @param info Information generated in getAllowedOperations.
   * @param pw The printwriter to print results
   */
  public static void formatAllowedOperationsHTML( HashMap info, PrintWriter pw)
  {
    // Gathers each distinct operation seen in any row so each description is printed once.
    HashSet ops = new HashSet();
    Set keys = info.keySet();

    // DESCRIPTION and CLAZZ are the shared statics, holding whatever the last initialized subclass
    // assigned.
    pw.println( "<h2>" + DESCRIPTION + "</h2>" );
    pw.println( "<table border=\"1\">" );
    Iterator it = keys.iterator();
    pw.println( "<tr valign=\"true\"><th colspan=\"2\" align=\"center\">" + CLAZZ + "</th></tr>" );
    while ( it.hasNext() )
    {
      pw.println( "<tr valign=\"true\">" );
      OperationController oce = (OperationController)it.next();
      pw.println( "<th>" + oce.getName() + "</th>" );
      pw.println( "<td>" );
      List l = (List)info.get( oce );
      for ( int i = 0; i < l.size(); i++ )
      {
        IQEnum e = (IQEnum)l.get( i );
        if ( e instanceof Operation )
        {
          ops.add( e );
        }
        pw.println( "<li>" + e.getName() + "</li>" );
      }
      pw.println( "</td>" );
      pw.println( "</tr>" );
    }
    pw.println( "</table>" );
    pw.println( "<h3>Operations:</h3>" );
    pw.println( "<dl>" );
    it = ops.iterator();
    while ( it.hasNext() )
    {
      Operation o = (Operation)it.next();
      pw.println( "<dt>" + o.getName() + "</dt>" );
      pw.println( "<dd>" + o.getDescription() + "</dd>" );
    }
    pw.println( "</dl>" );
    pw.println( "</h3>" );
  }

  /**
   * @param args the arguments passed to main
   * @throws Exception if an exception occurs
   */
  public static void main(String[] args) throws Exception
  {
    // Writes the report to standard error as UTF-8, not to standard out.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter( System.err, "UTF-8" ));

    pw.println( "<html>" );
    pw.println( "<head>" );
    pw.println( "<title>Allowed Operations Breakdown</title>" );
    pw.println( "</head>" );
    pw.println( "<body>" );

    
    // Calling this loads InstanceRole, which sets DESCRIPTION and CLAZZ for the next table.
    HashMap info = InstanceRole.getAllowedOperations();
    
    
    formatAllowedOperationsHTML( info, pw );

    info = InstanceEnvironment.getAllowedOperations();
    formatAllowedOperationsHTML( info, pw );

    info = ExecutionMode.getAllowedOperations();
    formatAllowedOperationsHTML( info, pw );

    Instance.formatAllowedOperationsHTML(pw);
    
    pw.println( "</body>" );
    pw.println( "</html>" );
    pw.flush();
  }
}
