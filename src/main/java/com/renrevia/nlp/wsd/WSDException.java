/*
 * Carries a message key with optional arguments or a cause to RenreviaException; package-private
 * constructors keep its creation inside this package.
 */
package com.renrevia.nlp.wsd;

import com.renrevia.infra.RenreviaException;

public class WSDException extends RenreviaException
{

  private static final long serialVersionUID = 8100L;

  WSDException(String i18nMessageKey)
  {
    super(i18nMessageKey);
  }

  WSDException(String i18nMessageKey, Object[] messageArgs)
  {
    super(i18nMessageKey, messageArgs);
  }

  WSDException(String i18nMessageKey, Throwable parentException)
  {
    super(i18nMessageKey, parentException);
  }
}
