/*
 * Stores a named profile whose condition text is kept as the CONDITION value of an XML domain data
 * object. matches parses that text with the business-rule parser and evaluates it, anew on every
 * call.
 */
package com.renrevia.dictionary.rules.userdata;

import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.bizrules.Condition;
import com.renrevia.dictionary.rules.bizrules.Parser;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.XMLDomainDataObject;

public class Profile
  extends XMLDomainDataObject
{
  public static final String TYPE = "PROFILE";
  public static final String CONDITION = "CONDITION";

  public Profile()
  {
    super(null, "PROFILE", null);
  }

  public String getCondition()
  {
    return (String)getValue("CONDITION");
  }

  public void setCondition(String c) {
    setValue("CONDITION", c);
  }

  public UserDataObject copy()
  {
    // Starts from a fresh PROFILE object, which the inherited copy then fills.
    Profile p = new Profile();
    copy(p);
    return p;
  }

  public String toString() {
    return getName();
  }

  public boolean matches()
    throws BizRuleException
  {
    Condition cond = Parser.parse(getCondition());
    return cond.evaluate();
  }
}
