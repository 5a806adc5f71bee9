package com.renrevia.infra.client;

/**
 * Detects the running Java version once and answers version checks from the cached flags.
 */
public class ClientHelper {
	
	private static final boolean supportsJDK14;
	
	private static final boolean supportsJDK15;
	
	private static final boolean supportsJDK16;
	
	private static final boolean supportsJDK17;
		
	static {
		boolean _jdk14 = false;
		boolean _jdk15 = false;
		boolean _jdk16 = false;
		boolean _jdk17 = false;
		try {
			// The specification version is parsed as a float, e.g. "1.6" gives 1.6 and sets the
			// 1.4 through 1.6 flags; a later version such as "9" or "17" is above 1.6 and sets all
			// four.
			String tmp = System.getProperty("java.specification.version");	
			if (tmp != null) {
				float version = Float.parseFloat(tmp);
				if (version > 1.3f) {
					_jdk14 = true;
					if (version > 1.4f) { 
						_jdk15 = true;
						if (version > 1.5f) { 
							_jdk16 = true;
							if (version > 1.6f) { 
								_jdk17 = true;
							}
						}
					}
				}
			}
		} catch (NumberFormatException x) {
			// unable to get JDK version
		} finally {
			// Assigned in finally so the final fields always get a value even when parsing fails.
			supportsJDK14 = _jdk14;
			supportsJDK15 = _jdk15;
			supportsJDK16 = _jdk16;
			supportsJDK17 = _jdk17;
		}
	}

	private ClientHelper() {}
	
	/**
	 * Throws a {@link JREVersionNotAvailableError} if the running JDK version is not at least
	 * JDK 1.4.
	 */
	public static final void assureJDK14() {
		if (!checkJDK14()) {
			throw new JREVersionNotAvailableError(1.4);
		}
	}
	
	/**
	 * Throws a {@link JREVersionNotAvailableError} if the running JDK version is not at least
	 * JDK 1.5.
	 */
	public static final void assureJDK15() {
		if (!checkJDK15()) {
			throw new JREVersionNotAvailableError(1.5);
		}
	}
	
	/**
	 * Throws a {@link JREVersionNotAvailableError} if the running JDK version is not at least
	 * JDK 1.6.
	 */
	public static final void assureJDK16() {
		if (!checkJDK16()) {
			throw new JREVersionNotAvailableError(1.6);
		}
	}
	
	/**
	 * Throws a {@link JREVersionNotAvailableError} if the running JDK version is not at least
	 * JDK 1.7.
	 */
	public static final void assureJDK17() {
		if (!checkJDK17()) {
			throw new JREVersionNotAvailableError(1.7);
		}
	}
	
	/**
	 * @return <code>true</code> if the running JRE supports at least JDK 1.4.
	 */
	public static final boolean checkJDK14() {
		return supportsJDK14;
	}
	
	/**
	 * @return <code>true</code> if the running JRE supports at least JDK 1.5.
	 */
	public static final boolean checkJDK15() {
		return supportsJDK15;
	}
	
	/**
	 * @return <code>true</code> if the running JRE supports at least JDK 1.6.
	 */
	public static final boolean checkJDK16() {
		return supportsJDK16;
	}
	
	/**
	 * @return <code>true</code> if the running JRE supports at least JDK 1.7.
	 */
	public static final boolean checkJDK17() {
		return supportsJDK17;
	}
}
