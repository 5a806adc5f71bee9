/*
 * Expands brace tokens in a string into paths and names taken from the running application and
 * instance contexts. Each token found by the pattern is replaced in order with
 * `appendReplacement`, and `appendTail` then adds the remaining text. Base tokens are replaced by
 * normalized absolute paths, while name and JVM-id tokens are replaced by plain text. A null value
 * returns null.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This controller acts like a String Controller but works with file path elements
 * The incoming String can contain various tokens which link app specific base
 * file paths.
 */
public class FilePatternController
  implements Controller
{
  /**
   * The braces anchor each token, so `{BASE}` never matches inside `{LIB_BASE}`. An unlisted token
   * such as `{FOO}` never matches and stays as literal text.
   */
  private static Pattern pattern = Pattern.compile("[{](APPLICATION_BASE|INSTANCE_BASE|ENVIRONMENT_BASE|REPOSITORY_BASE|LIB_BASE|BASE|APPLICATION_NAME|INSTANCE_NAME|JVMID)[}]");

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
             throws ConfigControllerException
  {
    String rc=null;
    
    if (value!=null)
    {
      rc=value.toString();
      
      Matcher m = pattern.matcher(rc);
      StringBuffer sb = new StringBuffer();
      
      while (m.find())
      {
        String match = m.group();
        
        if (match.equals("{APPLICATION_BASE}"))
        {
          // `appendReplacement` treats backslash and dollar in the replacement as escapes and
          // group references, so the inserted text is read under those rules.
          m.appendReplacement(sb, FileUtils.normalizePath(Execution.context().getDataPath("")));
        }
        else
        if (match.equals("{INSTANCE_BASE}"))
        {
          m.appendReplacement(sb, FileUtils.normalizePath(ArchExecution.context().getInstance().getDataFile("").getAbsolutePath()));
        }
        else
        if (match.equals("{ENVIRONMENT_BASE}"))
        {
          m.appendReplacement(sb, FileUtils.normalizePath(ArchExecution.context().getInstance().getEnvironmentFile("").getAbsolutePath()));
        }
        else
        if (match.equals("{REPOSITORY_BASE}"))
        {
          // `REPOSITORY_BASE` is the environment's `content` subdirectory.
          m.appendReplacement(sb, FileUtils.normalizePath(ArchExecution.context().getInstance().getEnvironmentFile("content").getAbsolutePath()));
        }
        else
        if (match.equals("{BASE}"))
        {
          m.appendReplacement(sb, FileUtils.normalizePath(ArchExecution.context().getInstance().getBaseFile("").getAbsolutePath()));
        }
        else
        if (match.equals("{LIB_BASE}"))
        {
          // Resolves to the `lib` directory beside the product directory, through its parent.
          m.appendReplacement(sb, FileUtils.normalizePath(new File(ArchExecution.context().getInstance().getProductFile(""), "../lib").getAbsolutePath()));
        }
        else
        if (match.equals("{APPLICATION_NAME}"))
        {
          m.appendReplacement(sb, Execution.context().getRawName());
        }
        else
        if (match.equals("{INSTANCE_NAME}"))
        {
          m.appendReplacement(sb, ArchExecution.context().getInstance().getRawName());
        }
        else
        if (match.equals("{JVMID}"))
        {
          m.appendReplacement(sb, ArchExecution.context().getInstance().getJvmId().toString());
        }
        else
        {
          throw new ConfigControllerException("BAD_REPLACEMENT_PATTERN", new Object[] { match }, null);
        }
      }
      
      // Copies the text after the last token. With no tokens, the whole string passes through
      // unchanged; for example, `{BASE}/logs` becomes the base path followed by `/logs`.
      m.appendTail(sb);
      rc = sb.toString();
    }
    
    return rc;
  }

  
  /**
   * Expands each command-line argument and prints the result.
   */
  public static void main(String[] args)
    throws Exception
  {
    FilePatternController c = new FilePatternController();
    
    for (int i=0; i < args.length; i++)
    {
      System.out.println(c.get(args[i]));
    }
  }
}
