/*
 * Sends a plain-text email through JavaMail and offers a command-line front end for it. sendMail
 * builds a Session from the EmailConfig properties, sets subject, sender and body, adds each
 * usable recipient as a TO address and sends; recipient entries that are neither parseable strings
 * nor Address objects are logged as warnings and skipped. main gathers options into local
 * variables, optionally taking settings from a named EmailConfig or recipients from a named
 * EmailGroup through the execution context. It then validates them through usage, reads the body
 * from standard input when none was given, and calls sendMail with a freshly built EmailConfig.
 */
package com.renrevia.util.mail;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail 
implements ILogConstants,
           IEmailConstants
{
  static 
  {
    new String("$Id: SendMail.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
  }

  /**
   * A null or empty recipient list returns at once without creating a session. Any failure while
   * building or sending the message, such as a sender address that InternetAddress rejects, is
   * wrapped in SendMailException, while a bad recipient string is only logged.
   */
  public static void sendMail( 
                              EmailConfig config,
                              List toList,  
                              String subject,
                              String message
                              )
  throws SendMailException
  {
    if( toList == null || toList.size() == 0 )
    {
      return;
    }
    
    try
    {
      // No authenticator is passed, so the session is driven only by the properties EmailConfig
      // wrote, such as mail.host, mail.user, mail.from and mail.transport.protocol.
      Session session = 
        Session.getInstance(config.getProperties(), null);
 
      Message msg = new MimeMessage(session);
      msg.setSubject(subject);
      
      Address fromAddress = 
              new InternetAddress(config.getFrom());
    
      msg.setFrom(fromAddress);
      msg.setText(message);
 
      for( int i = 0; i < toList.size(); i++ )
      {
        Object address = toList.get(i);
        
        Address toAddress = null;
        
        if (address instanceof String)
        {
          try 
          {
            toAddress = new InternetAddress( (String) address );
          }
          catch ( Exception ex )
          {
            // A string that InternetAddress rejects is logged at priority 0 with the exception,
            // then skipped, so the remaining recipients are still added.
            Execution.context().log().event(
                                            0,
                                            EMAIL_INVALID_SENDTO_ADDRESS_OBJECT, 
                                            ex,
                                            address,
                                            address.toString()  
                                            );
            
            continue;
          }
        }
        else
        {
            // A null entry fails both instanceof checks and reaches getClass(), which throws; the
            // outer catch turns that into SendMailException.
            if (address instanceof javax.mail.Address)
            {
              toAddress = (Address) address;
            }
            else
            {
              Execution.context().log().event(
                                              0,
                                              EMAIL_INVALID_SENDTO_ADDRESS_OBJECT, 
                                              address.getClass().getName(),
                                              address.toString()  
                                              );
              
              continue;
            } 
        }
        
        msg.addRecipient( Message.RecipientType.TO, toAddress );
      }
 
      msg.saveChanges();
      // If every entry was skipped, the message has no recipients; Transport.send then fails, and
      // that failure surfaces as SendMailException.
      Transport.send(msg);
     
    }
    catch (Exception ex)
    {
      throw new SendMailException(ex);
    }

  }
 
  /**
   * Options are handled left to right and later ones overwrite earlier values, so -config followed
   * by -host keeps the explicit host. Recipients from -recipient, -recipients and -group
   * accumulate. Unrecognised arguments are ignored.
   */
  public static void main(String[] args) throws Exception
  {
    EmailConfig config = new EmailConfig();
    
    List recipients = new ArrayList();
    StringBuffer body = null;
    String host = null;
    String user = null;
    String from = null;
    String subject = null;
    // Stays smtp unless -type or -config supplies another protocol.
    String type = "smtp";
    
    for( int i = 0; i < args.length; i++ )
    {
      if (args[i].equals("-host") )
      {
        host = args[i+1];
        i++;
      }
      else 
      if (args[i].equals("-sender") )
      {
        from = args[i+1];
        i++;
      }
      else 
      if (args[i].equals("-name") )
      {
        user = args[i+1];
        i++;
      }
      else 
      if (args[i].equals("-type") )
      {
        type = args[i+1];
        i++;
      }
      else 
      if (args[i].equals("-config") )
      {
        String name = args[i+1];
        i++;
        
        // Needs a configured instance; the named EmailConfig replaces all four settings gathered
        // so far.
        EmailConfig eConf = 
          (EmailConfig) Execution.context().config().get(new Key("email[]"), name);
          
        if( eConf == null )
          throw new RenreviaRuntimeException("NO_SUCH_EMAIL_CONFIG", new Object[]{name});

        type = eConf.getProtocol();
        host = eConf.getHost();
        from = eConf.getFrom();
        user = eConf.getUser();
      }
      else
      if (args[i].equals("-subject") )
      {
        subject = args[i+1];
        i++;
      }
      else
      if (args[i].equals("-body") )
      {
        body = new StringBuffer(args[i+1]);
        i++;
      }
      else
      if (args[i].equals("-recipients") )
      {
        String list = args[i+1];
        // Tokens are trimmed, and StringTokenizer drops only empty tokens, so "a@x,,b@y" yields
        // two entries but "a@x, ,b@y" yields three, one of them empty.
        StringTokenizer st = new StringTokenizer(list, ",");
        while( st.hasMoreTokens() )
        {
          String addr = st.nextToken().trim();
          recipients.add(addr);
        }
        i++;
      }
      else
      if (args[i].equals("-recipient") )
      {
        String addr = args[i+1];
        recipients.add(addr);
        i++;
      }
      else
      if (args[i].equals("-group") )
      {
        String group = args[i+1];
        i++;
        EmailGroup eg = 
          (EmailGroup) Execution.context().config().get(new Key("email-group[]"), group);
          
        if( eg == null )
          throw new RenreviaRuntimeException("NO_SUCH_EMAIL_GROUP", new Object[]{group});

        // The group's entries may be strings or Address objects, both of which sendMail accepts; a
        // group with a null list makes addAll throw.
        recipients.addAll(eg.toList());
      }
    }
    
    // Each check trims the value in place before testing its length, so host, from and subject go
    // on trimmed. usage always exits, so later lines run only when every check passes.
    if( host == null || ( host = host.trim() ).length() == 0 )
    {
      usage("No or invalid host!");
    }
    
    if( from == null || ( from = from.trim() ).length() == 0 )
    {
      usage("No or invalid sender!");
    }
    
    if( recipients == null || ( recipients.size() == 0 ) )
    {
      usage("No or invalid recipients!");
    }
    
    if( subject == null || ( subject = subject.trim() ).length() == 0 )
    {
      usage("No or invalid subject!");
    }
  
    // Without -body, every line of standard input up to end of input is used, each ending with a
    // newline.
    if( body == null )
    {
      BufferedReader br = 
        new BufferedReader(new InputStreamReader(System.in));
      
      body = new StringBuffer();
      
      String line = null;
      // Reads standard input until end of input.
      while( ( line = br.readLine() ) != null )
      {
        body.append(line).append("\n");
      }
    }
    
    // An empty name falls back to the sender address, so mail.user is always set.
    if( user == null || ( user = user.trim() ).length() == 0 )
    {
      user = from;
    }
    
    // A fresh config is built so that each setter also writes its matching JavaMail property.
    config = new EmailConfig();
    config.setProtocol(type);
    config.setHost(host);
    config.setUser(user);
    config.setFrom(from);

    sendMail(
             config,
             recipients, 
             subject,
             body.toString()
             );
  }

  /**
   * With a message, prints it and the help to standard error and exits with 1; with null, prints
   * only the help to standard output and exits with 0. It never returns.
   */
  protected static void usage(String msg)
  {
    int rc = 0;
    PrintStream ps = System.out;
    
    if( msg != null )
    {
      ps = System.err;
      ps.println(msg);
      rc = 1;
    }
    
    ps.println("Usage: java "+SendMail.class.getName() + " " +
               "-host <smtp-host> -sender <sender-email> " +
               "-subject <subject> " +
               "(-recipient <recipient-email>{...} | -recipients <recipient-email1,recipient-email2,...>) " +
               "[-config <email-config-name>] | [-group <email-group-name>] " +
               "[-type <mail-transport>]" +
               "[-body <body-text>]"
               );
               
    ps.println("When -config or -group are specified an fully configured instance " +
               "is required to run this program. In all other cases this class does " +
               "not intialize and instance and can therefore be used standalone.");
               
     
    System.exit(rc);          
  }
}
