/*
 * Reads the product's version attributes from a version.xml resource and exposes them as strings.
 * getVersion builds a shared instance on its first call and returns that same instance afterward,
 * though the public constructor can still make separate ones. Each attribute found on the parsed
 * root node replaces its default ("Unknown" for the name, "0" for each number), and toString joins
 * them into one dotted version string.
 */
package com.renrevia.workbench.util;

import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

/**
 * This is a wrapper around util.xml.NodeBuilder to access
 * the version info of the Workbench.
 */
public class Version {

  private static Version sVersion = null;

  public static Version getVersion() {
    if (sVersion == null) {
      sVersion = new Version();
    }
    return sVersion;
  }

  private String mName = "Unknown";
  private String mMajor = "0";
  private String mMinor = "0";
  private String mRevision = "0";
  private String mPatch = "0";
  private String mBuild = "0";

  public Version() {
    NodeBuilder nb = new NodeBuilder();
    // Any failure while loading or reading the resource is caught and printed to standard error.
    // Attributes read before the failure keep their new values, and the rest keep their defaults,
    // so construction itself never throws.
    try {
		Node node = (Node) nb.process(
	  	  ClassLoader.getSystemClassLoader().getResourceAsStream("version.xml"));
        String value = node.getAttribute("name");
        if (value != null) {
          mName = value;
        }
        value = node.getAttribute("major");
        if (value != null) {
          mMajor = value;
        }
        value = node.getAttribute("minor");
        if (value != null) {
          mMinor = value;
        }
        value = node.getAttribute("revision");
        if (value != null) {
          mRevision = value;
        }
        value = node.getAttribute("patch");
        if (value != null) {
          mPatch = value;
        }
        value = node.getAttribute("build");
        if (value != null) {
          mBuild = value;
        }
    } catch (Exception ex) {
      System.err.println("Error parsing version.xml -- " + ex.getMessage());
    }
  }

  public String getName() { return mName; }

  public String getMajor() { return mMajor; }

  public String getMinor() { return mMinor; }

  public String getRevision() { return mRevision; }

  public String getPatch() { return mPatch; }

  public String getBuild() { return mBuild; }

  public String toString() {
    return mMajor + '.' + mMinor + '.' + mRevision + '.' + mPatch + " (build " + mBuild + ")";
  }

}
