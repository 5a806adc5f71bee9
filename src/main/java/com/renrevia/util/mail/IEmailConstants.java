package com.renrevia.util.mail;

/**
  This interface provides the constants for email related contexts.
*/
public interface IEmailConstants
{
  /**
    Message id for a failure while sending email.
  */
  public static final String EMAIL_EXCEPTION         = "EMAIL_EXCEPTION";

  /**
    String to represent the EMAIL_INVALID_SENDTO_ADDRESS_OBJECT java locale string.
    
    String that represents the language string to be looked up for the
    generated java properties file (lmd messages)
    
    param[0] the java.lang.Class.getName representation of the invalid class
    param[1] the toString representaiton of the invalid object
    
    priority - 0 = warning
  */  
  public static final String EMAIL_INVALID_SENDTO_ADDRESS_OBJECT      = "EMAIL_INVALID_SENDTO_ADDRESS_OBJECT";
}
