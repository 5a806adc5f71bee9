/*
 * Holds the user name, password and realm used for Basic Authentication, as built by
 * BasicAuthSupportController from a configuration map. The constructor stores the three values,
 * turns an empty realm into null and logs a configuration event. The getters then hand back an
 * empty string in place of any null.
 */
package com.renrevia.content.javahttp;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

/**
 * Provide support for subsequent Basic Authentication, when detected
 */
public class BasicAuthSupport implements IConfigConstants, ILogConstants {
	private String userName;
	private String password;
	private String realm;
	static {
		String RCSID = "$Id: BasicAuthSupport.java 58385 2014-02-19 11:58:53Z dev1@corp.example $";
	}

	/**
	 * Constructor; an empty realm is treated as no realm
	 */
	public BasicAuthSupport(String userName, String password, String realm) {
		this.userName = userName;
		this.password = password;
		this.realm = realm;
		if (realm != null && realm.length() == 0) 
			this.realm = null;
		// The event carries only the user name and realm, so the password never reaches the log
		// arguments.
		Execution.context().log().event(4, "BasicAuth_CONFIG", 
				new Object[] {userName, realm});
	}
	/**
	 * A null field is replaced by "" and stored, so after the first call the field itself is no
	 * longer null; getPassword and getRealm behave the same way.
	 */
	public String getUserName() {if (userName == null) userName = "";return userName;}
	public void setPassword(String password) {this.password = password;}
	public void setRealm(String realm) {this.realm = realm;}
	public void setUserName(String userName) {this.userName = userName;}
	public String getPassword() {if (password == null) password = "";return password;}
	public String getRealm() {if (realm == null) realm = "";return realm;}
}
