/*
 * Reports an action on a locale. The action must be passed to the constructor, because the class
 * has no no-argument one. The file line lists action, id, isActive, isDefault, name and type after
 * the common fields.
 */
package com.renrevia.analytics.messages;

/**
 * A locale in use by the search.
 */
public class LocaleEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	public LocaleEvent(Actions.LocaleAction action) {
		this.action = action;
	}

	private Actions.LocaleAction action;
	private String id;
	private String name;
	private Actions.Products type;
	/**
	 * Both chars start as the char 0 and, when never set, are written into the line as that raw
	 * character.
	 */
	private char isActive;
	private char isDefault;

	public Actions.LocaleAction getAction() { return action; }
	public void setAction(Actions.LocaleAction action) { this.action = action; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Actions.Products getType() { return type; }
	public void setType(Actions.Products type) { this.type = type; }
	public char getIsActive() { return isActive; }
	public void setIsActive(char isActive) { this.isActive = isActive; }
	public char getIsDefault() { return isDefault; }
	public void setIsDefault(char isDefault) { this.isDefault = isDefault; }
}
