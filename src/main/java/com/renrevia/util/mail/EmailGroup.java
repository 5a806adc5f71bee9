package com.renrevia.util.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
  An email group which is a collection of email addresses.
  This class is also used by the email group context controler to
  convert instance context data to the actual group data.
*/
public class EmailGroup implements Serializable
{
  /**
   * Shares its value with SendMailException; changing the fields without changing this breaks
   * reading previously serialized groups.
   */
  private static final long serialVersionUID = 8100l;

  String name;
  
  /**
   * Stays as the immutable empty list until a constructor replaces it; a caller who adds to it
   * gets UnsupportedOperationException.
   */
  List toList = Collections.EMPTY_LIST;

  /**
    Copy constructor. Creates an indentical object.
    
    @param pattern the email group to copy
  */
  public EmailGroup(EmailGroup pattern)
  {
    this.name = pattern.getName();
    // Copies the list into a new ArrayList so the copy can be changed independently; a null list
    // keeps the empty default.
    if( pattern.toList() != null )
      this.toList = new ArrayList(pattern.toList());
  }
  
  /**
    Creates an instance of the email group.
    
    @param name the name of the group
    @param toList the list of emails and user names (strings)
  */
  public EmailGroup(
                     String name,
                     List toList
                    )
  {
    this.name = name;
    // Stores the caller's list as given, and null included, so later edits through the caller's
    // reference show up in the group.
    this.toList = toList;
  }
  
  /**
    Returns the name of this email group

    @return the name of this email group.
  */
  public String getName()
  {
    return name;
  }
  
  /**
    Returns a listing of the email addresses that will be sent to.

    @return the list of email addresses
  */
  public List toList()
  {
    return toList;
  }
}
