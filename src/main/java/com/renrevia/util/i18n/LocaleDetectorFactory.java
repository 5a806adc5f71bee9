/*
 * Returns the LocaleDetector configured under content.localeDetector in the current execution's
 * configuration, and turns configuration failures into I18NException. main runs that detector over
 * the file named by the first argument as plain text.
 */
package com.renrevia.util.i18n;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;

import java.io.File;
import java.util.Locale;

public class LocaleDetectorFactory
{
  private static final Key LOCALE_DETECTOR_KEY = new Key("content.localeDetector");



  public static LocaleDetector getInstance() throws I18NException
  {
    try
    {
      return (LocaleDetector)Execution.context().config().get(LOCALE_DETECTOR_KEY);
    }
    catch (ConfigException e)
    {
      throw new I18NException(e);
    }
  }



  public static void main(String[] args) throws Exception
  {
    File file = new File(args[0]);
    // No language or charset hint is passed, so the result depends on the file bytes alone.
    Locale locale = getInstance().detectFileLocale(file, DocumentType.TEXT, null, null);

    System.err.println(locale);
  }


}
