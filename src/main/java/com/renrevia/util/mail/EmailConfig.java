package com.renrevia.util.mail;

import java.util.Properties;

/**
  Represents a configuration for sending email. This class can be used as a
  static configuration for sending a lot of email or as a convenience class to
  streamline the use of the <code>SendMail</code> utility.

  This class should be used for a single type of transmission with a few key
  attributes pre-set and not changed for a live session. The purpose is to
  have well defined transmission that can be configured in an instance
  configuration.
*/
public class EmailConfig
{
  /**
   * Shared with the constructor argument by the copy constructor, so the copy and its pattern edit
   * the same Properties.
   */
  Properties properties;
  String protocol;
  String host;
  String user;
  String from;
  
  /**
    Default constructor. Creates a blank but initialized instance.
  */
  public EmailConfig()
  {
    // Created before any setter runs because every setter writes into this Properties; a setter on
    // an instance without it would throw NullPointerException.
    properties = new Properties();
    protocol = "";
    host = "";
    user = "";
    from = "";
  }
  
  /**
   * Assigns the pattern's Properties first, since the setters that follow write into it. The
   * Properties object itself is not copied, so both instances share it.
   */
  public EmailConfig(EmailConfig pattern)
  {
    setProperties(pattern.getProperties());
    setHost(pattern.getHost());
    setUser(pattern.getUser());
    setFrom(pattern.getFrom());
    setProtocol(pattern.getProtocol());
  }

  /**
    Assigns protocol settings for email transfer.
  
    @param props the properties container
  */
  public void setProperties(Properties props)
  {
    this.properties = props;
  }

  /**
    Returns protocol properties.

    @return the protocol properties
  */
  public Properties getProperties()
  {
    return properties;
  }

  /**
    Returns the protocol used for transferring email. Once the protocol has
    been set this method can be used to verify the latest status.

    @return the name of the protocol to be used for email transfer
  */
  public String getProtocol()
  {
    return protocol;
  }

  /**
    Assigns the protocol used for transferring email.

    @param protocol the name of the protocol to be used for email transfer
  */
  public void setProtocol(String protocol)
  {
    // Protocol feeds both the store and transport keys, so one value such as "smtp" selects the
    // mechanism for sending and reading alike.
    this.protocol = protocol;
    // Properties rejects null values, so passing null here throws NullPointerException; the same
    // holds for the other setters.
    properties.put("mail.store.protocol", protocol);
    properties.put("mail.transport.protocol", protocol);
  }

  /**
    Returns the name of the host running the mail server.

    @return the name of the host running the mail server
  */
  public String getHost()
  {
    return host;
  }

  /**
    Assigns the name of the host running the mail server.

    @param host the name of the host running the mail server
  */
  public void setHost(String host)
  {
    this.host = host;
    // JavaMail reads "mail.host" as the default server when no protocol-specific host is set.
    properties.put("mail.host", host);
  }

  /**
    Returns the name of the user that is setting up the email transport.
    This is just an identifier or account name without a password.

    @return the name of the user setting up the transmission
  */
  public String getUser()
  {
    return user;
  }

  /**
    Assigns the name of the user that is setting up the email transport.
    This is just an identifier or account name without a password.
  
    @param user the name of the user setting up the transmission
  */
  public void setUser(String user)
  {
    this.user = user;
    properties.put("mail.user", user);
  }

  /**
    Returns the email address that is shown as the sender. This is not
    verified and could potentially be someone else and entirely valid. For
    this reason certain restricitons on mail server should be set up to
    prevent abuse.

    @return the email address that is shown as the sender of the email
  */
  public String getFrom()
  {
    return from;
  }

  /**
    Assigns the email address that is shown as the sender. This is not
    verified and could potentially be someone else and entirely valid. For
    this reason certain restricitons on mail server should be set up to
    prevent abuse.
  
    @param from the email address that is shown as the sender of the email
  */
  public void setFrom(String from)
  {
    this.from = from;
    // "mail.from" is read by JavaMail when a message has no explicit sender.
    properties.put("mail.from", from);
  }
}
