package com.renrevia.util;

import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.InputStream;

/**
 * The release of the product: name, major.minor.revision, patch and build number.
 * Read once from the optional classpath resource version.xml, an element whose attributes
 * name, major, minor, revision, patch and build give the values, e.g.
 * <code>&lt;version name="Renrevia" major="8" minor="1" revision="2" patch="0" build="1"/&gt;</code>.
 * Values that are not given keep those of the current release.
 */
public class Version
{

	/**
	 * The one instance, made and read by version() under the class lock.
	 */
	private static Version version;

	private String name = "Renrevia";

	private int majorVersion = 8;

	private int minorVersion = 1;

	private int revision = 2;

	private String patch = "0";

	private int buildNumber = 0;

	/**
	 * @return the version of this release (read on the first call).
	 */
	public static synchronized Version version()
	{
		// Made even when version.xml is missing or fails to parse, so the defaults stand and the
		// resource is read at most once.
		if (version == null)
		{
			version = new Version();
			InputStream in = Version.class.getResourceAsStream("/version.xml");
			if (in != null)
			{
				try
				{
					version.read((Node)new NodeBuilder().process(in));
				}
				catch (Exception ex)
				{
					// A parse error is only reported; version() still returns the instance.
					System.err.println("Error parsing version.xml -- " + ex.getMessage());
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (java.io.IOException ex)
					{
						// nothing left to do
					}
				}
			}
		}
		return version;
	}

	private void read(Node node)
	{
		String value = node.getAttribute("name");
		if (value != null)
		{
			name = value;
		}
		majorVersion = intAttribute(node, "major", majorVersion);
		minorVersion = intAttribute(node, "minor", minorVersion);
		revision = intAttribute(node, "revision", revision);
		value = node.getAttribute("patch");
		if (value != null)
		{
			// The patch is trimmed, the name is not.
			patch = value.trim();
		}
		buildNumber = intAttribute(node, "build", buildNumber);
	}

	private static int intAttribute(Node node, String attr, int value)
	{
		String s = node.getAttribute(attr);
		if (s != null)
		{
			try
			{
				return Integer.parseInt(s.trim());
			}
			catch (NumberFormatException ex)
			{
				// A value that is not a number keeps the former value.
				System.err.println("Bad " + attr + " in version.xml: " + s);
			}
		}
		return value;
	}

	public String getName()
	{
		return name;
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	public int getRevision()
	{
		return revision;
	}

	public String getPatch()
	{
		return patch;
	}

	public int getBuildNumber()
	{
		return buildNumber;
	}

	/**
	 * @return major.minor.revision, with .patch added when there is a patch other than 0.
	 */
	public String versionString()
	{
		String rc = majorVersion + "." + minorVersion + "." + revision;
		if (patch != null && patch.length() > 0 && !patch.equals("0"))
		{
			rc += "." + patch;
		}
		return rc;
	}

	/**
	 * @return the version string followed by " build " and the build number.
	 */
	public String versionStringWithBuild()
	{
		return versionString() + " build " + buildNumber;
	}

	/**
	 * @return major.minor.revision: the version stamped in log files and the log catalog; the
	 *         layout of the log records follows it.
	 */
	public String logEventVersion()
	{
		// The patch is never included, so a patch release stamps the same version as its base
		// release.
		return majorVersion + "." + minorVersion + "." + revision;
	}

	@Override
	public String toString()
	{
		// With the defaults: "Renrevia 8.1.2 build 0".
		return name + " " + versionStringWithBuild();
	}
}
