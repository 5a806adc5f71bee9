/*
 * Holds the session parts that Session.compact moves out and Session.combine puts back. Session
 * reads and writes the protected fields directly. valueMap starts as an empty map, so combine can
 * read its size without a null check.
 */
package com.renrevia.infra.session;

import com.renrevia.infra.IUser;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;

public class SessionResidentData {
  protected HashMap valueMap = new HashMap(10);
  protected ArrayList sessionLogList = null;
  protected QuestionHistory questionHistory = null;
  protected SortedSet salienceList = null;
  protected NavigationHistory navigationHistory = null;
  protected IUser user = null;
  protected Request priorRequest = null;

  static {
    new String("$Id: SessionResidentData.java 42649 2012-06-18 16:26:55Z builder@corp.example $");}
}
