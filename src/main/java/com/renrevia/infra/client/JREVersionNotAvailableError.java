package com.renrevia.infra.client;

/**
 * The running Java is older than the version a client needs.
 */
public class JREVersionNotAvailableError extends Error
{
	private static final long serialVersionUID = 1L;

	private final double requiredVersion;

	public JREVersionNotAvailableError(double requiredVersion)
	{
		// The message also reports the running specification version, e.g. "Java 1.8 or later is
		// required; running 11".
		super("Java " + requiredVersion + " or later is required; running "
			+ System.getProperty("java.specification.version"));
		this.requiredVersion = requiredVersion;
	}

	public double getRequiredVersion()
	{
		return requiredVersion;
	}
}
