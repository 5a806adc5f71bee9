/*
 * Checked exception that carries only a message string.
 */
package net.lanbebex.spider.docfilter;

public class FilterException extends Exception {
	private static final long serialVersionUID = 1L;

	public FilterException(String msg) {
        super(msg);
    }
}
