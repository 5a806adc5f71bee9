package com.renrevia.imws;

import com.renrevia.infra.RenreviaException;
import com.renrevia.workbench.Kit;

public class IMWSException extends RenreviaException {
  private static final long serialVersionUID = 8100L;

  static {
    new String(
      "$Id: IMWSException.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
  }

  public IMWSException(String id) {
    super(id);
  }

  public IMWSException(Throwable t) {
    super(t);
  }

  public IMWSException(String id, Throwable t) {
    super(id, t);
  }

  public IMWSException(String id, Object[] args) {
    super(id, args);
  }

  public IMWSException(String id, Object[] args, Throwable t) {
    super(id, args, t);
  }

  public String getErrorMessage() {
    String rawMessage = Kit.getNestedMessage(this);

    // Anything up to and including the last ']' is dropped. A bracket at index 0 is kept, because
    // the check needs the index to be above 0.
    int bracketIndex = rawMessage.lastIndexOf(']');
    String exMessage = (bracketIndex > 0 ? rawMessage.substring(bracketIndex + 1) : rawMessage);

    int msgIndex = exMessage.indexOf("<MESSAGE>");
    int endMsgIndex = exMessage.indexOf("</MESSAGE>");

    // A message tag at index 0 is ignored, since the check needs an index above 0. Adding 9 skips
    // past "<MESSAGE>", which is 9 characters long.
    if ((msgIndex > 0) && (endMsgIndex > msgIndex)) {
      exMessage = exMessage.substring(msgIndex + 9, endMsgIndex);
    }
    else {

      // The royal kludge! grab out the standard info if possible, if we can't
      // we will just pass it back in it's entirety.
      int nestedIndex = exMessage.indexOf("(; nested exception is:");
      // The search takes the first ')' in the whole message, so the nested text is cut out only
      // when no ')' comes before the marker. Adding 24 skips the 24-character marker.
      int rightParenIndex = exMessage.indexOf(")");

      // Only kludge if we detect what we're looking for.
      if ((nestedIndex >= 0) && (rightParenIndex > nestedIndex))
        exMessage = exMessage.substring(nestedIndex + 24, rightParenIndex);
    }
    return exMessage.trim();
  }
  
}
