package net.lanbebex.http;

/**
 * One HTTP header line: a name (compared without regard to case) and a value.
 */
public class HttpHeader {

	private String name;
	private String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** True when this header has the given name, ignoring case. */
	public boolean isNamed(String headerName) {
		// A header without a name never matches; the check also keeps equalsIgnoreCase from being
		// called on null.
		return name != null && name.equalsIgnoreCase(headerName);
	}

	public String toString() {
		return name + ": " + value;
	}
}
