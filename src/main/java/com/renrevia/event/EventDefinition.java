/*
 * Static description of an event type: module, code, message, key names, option bits, attribute
 * and disposition. EventInstance extends it, so every running instance answers these too.
 * createInstance turns a definition into a running instance bound to an app, JVM id, parent and
 * argument array.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

import java.io.Serializable;

public interface EventDefinition extends EventConstants, Serializable
{
	public String getModule();
	public String getCode();
	public MessageDefinition getMessageDefinition();
	public int getAttribute();
	public int getKeyCount();
	public String[] getKeyNames();
	public int getOptions();
    public boolean eventOption1();
    public boolean eventOption2();
    public boolean eventOption3();
    public boolean eventOption4();
    public boolean eventOption5();
    public boolean eventOption6();
    public boolean eventOption7();
    public boolean eventOption8();
    public boolean isAtomic();
    public int getDisposition();
	public EventInstance createInstance(String appName, String jvmId, EventInstance parent, Object[] args);
	public String identity();
	public StringBuffer identity(StringBuffer sb);
	public String getDescription();
}
