package com.renrevia.util.perf;

/**
 * Empty hook methods for snapshot profiling events.
 *
 */
public class ProfilerEvents {
	/**
	 * The class cannot be instantiated; the static methods are empty hooks.
	 */
	private ProfilerEvents() {}
	public static final void suspend()  { }
	public static final void resume()   { }
	public static final void snapshot() { }
	public static final void clear()    { }
}
