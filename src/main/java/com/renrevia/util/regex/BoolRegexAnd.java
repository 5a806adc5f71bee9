/*
 * Matches only when every child matches, stopping at the first failure; an empty child list
 * matches anything.
 */
package com.renrevia.util.regex;

import java.util.List;

public class BoolRegexAnd extends BoolRegex {
  List _args = null;

  public BoolRegexAnd(List args) {
    _args = args;
  }

  public boolean matches(String string) {
    for(int i=0; i<_args.size(); i++) {
      if(!((BoolRegex)_args.get(i)).matches(string)) {
        return false;
      }
    }
    return true;
  }
}
