/*
 * Matches when any child matches, stopping at the first success; an empty child list never
 * matches.
 */
package com.renrevia.util.regex;

import java.util.List;

public class BoolRegexOr extends BoolRegex {
  List _args = null;

  public BoolRegexOr(List args) {
    _args = args;
  }

  public boolean matches(String string) {
    for(int i=0; i<_args.size(); i++) {
      if(((BoolRegex)_args.get(i)).matches(string)) {
        return true;
      }
    }
    return false;
  }
}
