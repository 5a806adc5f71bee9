/*
 * Registers operating system types as named IQEnum constants, one generic and one for Windows that
 * carries executable file suffixes. detectOSType matches the running system's os.name against
 * registered names, dropping trailing words until a name decodes.
 */
package com.renrevia.util;

/**
 * Supported and well-known OS types
 * 
 */

public class OSType
    extends IQEnum
{
  private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: OSType.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }

  /* Generic */
  public static final OSType OS_GENERIC = OSType.add("generic");

  /* Windows */
  public static final OSType OS_WINDOWS = OSType.add("windows",
      new String[] { ".exe", ".bat", ".com", ".cmd" });

  /**
   * Null for types added without suffixes, such as OS_GENERIC.
   */
  private String[] execSuffixes = null;

  public static OSType add(String name)
  {
    return (OSType) IQEnum.add(OSType.class, name);
  }

  public static OSType add(String name, String[] execSuffixes)
  {
    OSType tmp = OSType.add(name);
    tmp.execSuffixes = execSuffixes;
    return tmp;
  }

  public static OSType decode(int id)
  {
    return (OSType) IQEnum.decode(OSType.class, id);
  }

  public static OSType decode(String name)
  {
    return (OSType) IQEnum.decode(OSType.class, name);
  }

  public static OSType detectOSType()
  {
    OSType rc = null;
    // Lowercased and trimmed; for example, if "windows 10" does not decode, the last word is cut
    // and "windows" is tried.
    String name = System.getProperty("os.name").trim().toLowerCase();
    while (true)
    {
      rc = OSType.decode(name);
      if (rc != null)
        break;
      int idx = name.lastIndexOf(" ");
      // A single word that does not decode falls back to OS_GENERIC rather than null.
      if (idx < 0)
        return OSType.OS_GENERIC;
      name = name.substring(0, idx).trim();
    }
    return rc;
  }

  /******************************************************************************************
   * 
   * Methods
   * 
   ******************************************************************************************/

  public String[] getExecSuffixes()
  {
    return execSuffixes;
  }

  public static void main(String[] args)
  {
    OSType os = OSType.detectOSType();
    System.out.println("OSType: " + os);
  }
}
