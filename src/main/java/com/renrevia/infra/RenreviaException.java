/*
 * Abstract checked exception whose message is built at construction from a message id and
 * arguments, using a cached MessageFormat template from one of two resource bundles, prefixed with
 * the thread name, the time and, when present, an execution mode. Each instance keeps its id,
 * arguments, a disposition code and an optional event instance. Static helpers walk the cause
 * chain through getPortableCause, which also follows getReason-style links, to render messages and
 * stack traces in several layouts; RenreviaRuntimeException calls the same static helpers so both
 * exception families render alike.
 */
package com.renrevia.infra;

import com.renrevia.event.EventInstance;
import com.renrevia.log.Loggable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class RenreviaException extends Exception implements
		Loggable {
	static {
		new String(
				"$Id: RenreviaException.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
	}

	/**
	 * Disposition codes held in the disposition field; constructors that take no disposition store
	 * 0, which equals UNKNOWN.
	 */
	public static final int UNKNOWN = 0;

	public static final int TRANSACTION_PERMANENT = 1;

	public static final int TRANSACTION_RETRY = 2;

	public static final int APPLICATION_FATAL = 3;

	protected static final Object[] empty = new Object[0];

	/**
	 * Stays null if the error bundle cannot be loaded; format then tries only the log bundle and
	 * otherwise falls back to the plain "(id args)" text.
	 */
	protected static ResourceBundle resources;

	protected static ResourceBundle logResources;

	/**
	 * Cache of compiled formats keyed by message id, shared by all threads and guarded by its own
	 * lock; entries are never removed.
	 */
	protected static HashMap resourceFormats = new HashMap();

	static {
		// load the resource bundles
		try {
			// Loaded once at class initialisation with the default locale; a failure is caught so
			// that loading this class, and building any exception message, still works without the
			// bundle.
			resources = ResourceBundle.getBundle("com.renrevia.infra.IQErrors",
					Locale.getDefault());
		} catch (Exception ex) {
			System.err.println("unable to load error message resource bundle!");
			resources = null;
		}
		try {
			logResources = ResourceBundle.getBundle(
					"com.renrevia.log.IQResourceBundle", Locale.getDefault());
		} catch (Exception ex) {
			System.err.println("unable to load log message resource bundle!");
			logResources = null;
		}
	}

	/**
	 * Puts "Event (externalId): " before the normal formatted text of the event's code and
	 * arguments; eventInstance must not be null.
	 */
	protected static String format(EventInstance eventInstance) {
		String rc = "Event (" + eventInstance.getExternalId() + "): ";
		rc += format(eventInstance.getCode(), eventInstance.getArguments());
		return rc;
	}

	/**
	 * Builds "[thread @ date - mode] " and then, if a template for id exists, the template filled
	 * from args followed by "[id] "; otherwise "(id arg1 arg2 ...)". For example, an id with no
	 * template and args {"x", 3} on thread main gives "[main @ <date>] (id x 3)", and a null id
	 * gives "[main @ <date>] (null)".
	 */
	protected static String format(String id, Object[] args) {
		String rc = null;
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(Thread.currentThread().getName());
		try {
			// The date and execution mode are optional decoration, so any failure while adding
			// them is swallowed and the message is still built.
			sb.append(" @ " + new java.util.Date());
			appendExecutionMode(sb);
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so that a thread being stopped is not kept alive by message
			// formatting.
			throw td;
		} catch (Throwable t) {
			// ignore
		}
		sb.append("] ");
		// Lookup, insertion and formatting all run under the cache lock, because HashMap and
		// MessageFormat are not safe for concurrent use.
		if (id != null) synchronized (resourceFormats) {
			MessageFormat mf = (MessageFormat) resourceFormats.get(id);
			if (mf == null) {
				if (resources != null) {
					try {
						// The error bundle is tried first and the log bundle second; only
						// templates that were found are cached, so an id missing from both is
						// looked up again on every call.
						mf = new MessageFormat(resources.getString(id));
						resourceFormats.put(id, mf);
					} catch (MissingResourceException mre) {
						// ignore
					}
				}
				if (mf == null && logResources != null) {
					try {
						mf = new MessageFormat(logResources.getString(id));
						resourceFormats.put(id, mf);
					} catch (MissingResourceException mre) {
						// ignore
					}
				}
			}
			if (mf != null) {
				// Placeholders such as {0} in the template are filled from args by position.
				sb.append(mf.format(args));
				sb.append("[").append(id).append("] ");
				rc = sb.toString();
			}
		}
		// Reached when id is null or neither bundle has a template for it.
		if (rc == null) {
			sb.append('(');
			sb.append(id);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					sb.append(' ');
					sb.append(args[i]);
				}
			}
			sb.append(')');
			rc = sb.toString();
		}
		return rc;
	}

	/**
	 * Looks up com.renrevia.infra.ArchExecution by reflection, calls its static context() method
	 * and, if that returns an object, appends " - " plus the result of getExecutionModeName() on
	 * it. If the class is absent, nothing is appended and nothing is printed; missing methods or
	 * failing calls print a stack trace but are not thrown.
	 */
	protected static void appendExecutionMode(StringBuffer sb) {
		try {
			// get the execution mode if applicable, looked up by class name
			Class c = Class.forName("com.renrevia.infra.ArchExecution");
			java.lang.reflect.Method m = c.getDeclaredMethod("context");
			int x = m.getModifiers();
			// invoke is called with a null receiver, which only works for a static method, so a
			// non-static context() leaves the mode out.
			if ((x & java.lang.reflect.Modifier.STATIC) > 0) {
				Object o = m.invoke(null, (Object[]) null);
				if (o != null) {
					java.lang.reflect.Method m2 = c
							.getDeclaredMethod("getExecutionModeName");
					String mode = (String) m2.invoke(o, (Object[]) null);
					if (mode != null) {
						sb.append(" - ").append(mode);
					}
				}
			}
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (java.lang.reflect.InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex1) {
			// ok if no execution mode
		} catch (LinkageError e) {
			// ok if no execution mode
		} catch (ThreadDeath ex) {
			throw ex;
		} catch (Throwable t) {
			// ignore other failures; ok if no execution mode
		}
	}

	/**
	 * Message key passed to format; for the cause-only constructor this is the cause's own message
	 * text.
	 */
	private String id;

	private Object[] args;

	/**
	 * One of the disposition codes above, or 0 when none was given.
	 */
	private int disposition;

	/**
	 * Set only by the event constructor; null otherwise.
	 */
	private EventInstance eventInstance;

	public RenreviaException(Throwable cause) {
		// Uses the cause's message as the id, so cause must not be null; a message with no
		// matching template ends up in the "(message)" fallback form.
		this(cause.getMessage(), empty, cause, 0);
	}

	public RenreviaException(String id) {
		this(id, empty, null, 0);
	}

	public RenreviaException(String id, Object[] args) {
		this(id, args, null, 0);
	}

	public RenreviaException(String id, Throwable cause) {
		this(id, empty, cause, 0);
	}

	public RenreviaException(String id, Object[] args, Throwable cause) {
		this(id, args, cause, 0);
	}

	public RenreviaException(String id, Object[] args, int disposition) {
		this(id, args, null, disposition);
	}

	public RenreviaException(String id, Object[] args, Throwable cause,
			int disposition) {
		// The message is fixed once here, before the fields are assigned, since the superclass
		// call must come first and later changes to args do not change it.
		super(format(id, args));
		if (cause != null) {
			// initCause is skipped for a null cause so the cause stays unset and can still be
			// attached once later.
			initCause(cause);
		}
		this.id = id;
		this.args = args;
		this.disposition = disposition;
	}

	public RenreviaException(EventInstance eventInstance, Throwable cause) {
		// Disposition is left at 0 for exceptions built from an event.
		super(format(eventInstance));
		this.id = eventInstance.getCode();
		this.args = eventInstance.getArguments();
		this.eventInstance = eventInstance;
		if (cause != null) {
			initCause(cause);
		}
	}

	public String printLogString() {
		return printLogString(this);
	}

	/**
	 * Returns the standard printStackTrace output of t, led by a newline.
	 */
	public static String printLogString(Throwable t) {
		java.io.StringWriter sw = new java.io.StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		String rc = "\n" + sw.toString();

		return rc;
	}

	public void setDisposition(int disposition) {
		this.disposition = disposition;
	}

	public String getID() {
		return this.id;
	}

	public int getDisposition() {
		return this.disposition;
	}

	public Object[] getArguments() {
		return this.args;
	}

	public void setArguments(Object[] args) {
		this.args = args;
	}

	public EventInstance getEventInstance() {
		return this.eventInstance;
	}

	public boolean instanceOf(Class c) {
		return (instanceOf(this, c));
	}

	/** determines whether the exception or one of its causes is as specified */
	public static boolean instanceOf(Throwable t, Class c) {
		boolean rc = false;
		while (t != null) {
			if (c.isInstance(t)) {
				rc = true;
				break;
			}
			// Moving via getPortableCause lets a match be found on a getReason-style link as well
			// as a normal cause.
			t = getPortableCause(t);
		}
		return (rc);
	}

	public String getFullMessage() {
		return (getFullMessage(this));
	}

	/** appends each exception message */
	public static String getFullMessage(Throwable theT) {
		String msg = theT.getMessage();

		// The outermost exception falls back to plain toString, while messageless causes below are
		// marked "Caused by a ".
		if (msg == null)
			msg = theT.toString();

		StringBuffer sb = new StringBuffer(msg);
		Throwable t = theT;

		while ((t = getPortableCause(t)) != null) {
			String tmp = t.getMessage();

			if (tmp == null)
				tmp = "Caused by a " + t.toString();

			sb.append("\n").append(tmp);
		}

		return (sb.toString());
	}

	public String toFullString() {
		return (toFullString(this));
	}

	public static String toFullString(Throwable theT) {
		StringBuffer sb = new StringBuffer(theT.toString());
		Throwable t = theT;

		while ((t = getPortableCause(t)) != null)
			sb.append("\n").append(t.toString());

		return (sb.toString());
	}

	public String getFirstAndLastMessage() {
		return (getFirstAndLastMessage(this));
	}

	/**
	 * get the first message and the message of the last nested cause
	 */
	public static String getFirstAndLastMessage(Throwable theT) {
		String msg = theT.getMessage();

		if (msg == null)
			msg = theT.toString();

		StringBuffer sb = new StringBuffer(msg);
		Throwable t = theT;

		// Walks to the deepest cause; only the outermost message and that deepest one are shown.
		while (getPortableCause(t) != null)
			t = getPortableCause(t);

		if (t != null) {
			String tmp = t.getMessage();

			if (tmp == null)
				tmp = "Caused by a " + t.toString();

			sb.append("\n").append(tmp);
		}

		return (sb.toString());
	}

	public String getFirstAndLastStackTrace() {
		return (getFirstAndLastStackTrace(this));
	}

	public static String getFirstAndLastStackTrace(Throwable theT) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// The outermost trace is printed in full and its frames kept so the deepest cause can be
		// printed as a difference against them.
		StackTraceElement[] ste = _printStackTrace(theT, pw, null);
		Throwable t = theT;

		while (getPortableCause(t) != null)
			t = getPortableCause(t);

		if (t != null) {
			// "..." marks that intermediate causes were left out; nothing is marked when the
			// deepest cause is the direct cause.
			if (!t.equals(getPortableCause(theT)))
				pw.println("...");

			_printStackTrace(t, pw, ste);
		}

		pw.flush();

		return (sw.toString());
	}

	/** prints the first and last stackTrace */
	public String getLogStackTrace() {
		return (getLogStackTrace(this));
	}

	/** prints the last cause's stackTrace, then the first one */
	public static String getLogStackTrace(Throwable theT) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// find the deepest cause

		Throwable t = getPortableCause(theT);
		boolean skipped = false;

		// Ends with t on the deepest cause; skipped becomes true only when at least one cause lies
		// between theT and it. For theT -> A -> B, t moves from A to B and skipped is true, so B
		// prints in full, then "...", then theT as "Causing:" with only the frames it does not
		// share with B.
		while (t != null) {
			Throwable tmp = getPortableCause(t);

			if (tmp == null)
				break;

			t = tmp;
			skipped = true;
		}

		StackTraceElement[] ste = null;

		if (t != null)
			ste = _printStackTrace(t, pw, null, false);

		if (skipped)
			pw.println("...");

		// With no cause, ste is still null, so theT prints in full with no "Causing:" header.
		_printStackTrace(theT, pw, ste, false);

		pw.flush();

		return (sw.toString());
	}

	public String getFullStackTrace() {
		return (getFullStackTrace(this));
	}

	public static String getFullStackTrace(Throwable theT) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// The chain is gathered outermost first so it can be printed from the deepest cause
		// outward.
		ArrayList tmp = new ArrayList(5);

		tmp.add(theT);

		Throwable t = getPortableCause(theT);

		while (t != null) {
			tmp.add(t);
			t = getPortableCause(t);
		}

		// print each adding diff only
		StackTraceElement[] ste = null;

		// Each exception is compared only with the one printed just before it, so every trace
		// after the first shows just the frames that differ from its neighbour.
		for (int i = tmp.size() - 1; i >= 0; i--) {
			t = (Throwable) tmp.get(i);
			ste = _printStackTrace(t, pw, ste, false);
		}

		pw.flush();

		return (sw.toString());
	}

	/**
	 * prints the stack trace by printing the difference between the passed stack
	 * trace element (pste) and the actual stack trace
	 */
	private static StackTraceElement[] _printStackTrace(Throwable t,
			PrintWriter pw, StackTraceElement[] pste) {
		return (_printStackTrace(t, pw, pste, true));
	}

	/**
	 * Prints t's toString and stack frames, returning t's full frame array so the caller can pass
	 * it as pste for the next exception in the chain. With no pste, every frame is printed and no
	 * header is added; otherwise a "Caused by: " header (forward) or "Causing: " header (reverse)
	 * comes first and only the differing frames are printed.
	 */
	private static StackTraceElement[] _printStackTrace(Throwable t,
			PrintWriter pw, StackTraceElement[] pste, boolean forward) {
		StackTraceElement[] ste = t.getStackTrace();

		if (pste != null) {
			if (forward)
				pw.print("Caused by: ");
			else
				pw.print("Causing: ");
		}

		// always print message at least
		pw.println(t.toString());

		if (ste != null) {
			if (pste != null) {
				// as long as new calls don't match old ones print them
				ArrayList temp = new ArrayList(ste.length);
				int common = 0;

				// Frames are matched from the outermost end of both traces, position by position
				// over the shorter length, and every equal position counts as common even if a
				// different frame sits between two equal ones. For example, a 5-frame trace
				// against a 3-frame one compares ste[4]/pste[2], ste[3]/pste[1] and
				// ste[2]/pste[0]; if all match, ste[1] and ste[0] are printed, followed by "\t...3
				// more".
				int limit = Math.min(ste.length, pste.length);

				for (int i = 0; i < limit; i++) {
					StackTraceElement frame = ste[ste.length - i - 1];
					if (!frame.equals(pste[pste.length - i - 1]))
						temp.add(frame);
					else
						common++;
				}

				// Frames nearer the throw point that lie past the shorter trace's length have
				// nothing to compare against and are always printed.
				if (ste.length > limit) {
					for (int i = limit; i < ste.length; i++) {
						StackTraceElement frame = ste[ste.length - i - 1];
						temp.add(frame);
					}
				}

				// temp was filled from the outermost frame inward, so it is read backwards to
				// print innermost first, as a normal stack trace is.
				for (int i = temp.size() - 1; i >= 0; i--) {
					StackTraceElement frame = (StackTraceElement) temp.get(i);
					pw.print("\tat ");
					pw.println(frame.toString());
				}

				if (common > 0)
					pw.println("\t..." + common + " more");
			} else {
				for (int i = 0; i < ste.length; i++) {
					pw.print("\tat ");
					pw.println(ste[i].toString());
				}
			}
		}

		// return the stackTraceElement
		return (ste);
	}

	public String toFirstAndLastString() {
		return (toFirstAndLastString(this));
	}

	/**
	 * Gives the outermost toString and, on a tab-indented second line, the deepest cause's
	 * toString.
	 */
	public static String toFirstAndLastString(Throwable theT) {
		StringBuffer sb = new StringBuffer(theT.toString());
		Throwable t = theT;

		while (getPortableCause(t) != null)
			t = getPortableCause(t);

		if (t != null)
			sb.append("\n\t").append(t.toString());

		return (sb.toString());
	}

	public static Throwable getPortableCause(Throwable t) {
		// falls back to a getReason() method returning Throwable when no
		// cause is set
		Throwable rc = t.getCause();

		if (rc == null) {
			try {
				Class c = t.getClass();
				// getMethod finds only public methods, inherited ones included; a class without
				// one throws NoSuchMethodException, which is ignored and yields null.
				java.lang.reflect.Method m = c.getMethod("getReason");

				// The declared return type must be exactly Throwable; a getReason declared to
				// return a subclass is not followed.
				if (m.getReturnType().equals(Throwable.class)) {
					try {
						rc = (Throwable) m.invoke(t, (Object[]) null);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			} catch (Exception ex) {
				// ignore, default to null below
			}
		}

		return (rc);
	}

	/**
	 * Manual driver that prints every rendering for sample chains. The recursion starts at
	 * method1(0) and goes through method2 and method3 up to method3(11), which throws
	 * ReasonException("recursion 11"); on the way back out, method1 at levels 9, 6, 3 and 0 each
	 * wraps what it caught in a RuntimeException("result n").
	 */
	public static class Test {
		private static Exception createException() {
			return (new RenreviaRuntimeException("Dummy"));
		}

		public static void main(String[] args) throws Exception {
			Exception e = createException();
			Exception e2 = new RuntimeException(
					"This runtime exception has a message");
			e2.initCause(e);
			// An anonymous subclass is needed because RenreviaException is abstract.
			RenreviaException ie = new RenreviaException("asdf", e2) {
				private static final long serialVersionUID = 8100L;
			};

			System.out
					.println(ie.instanceOf(java.lang.RuntimeException.class));
			System.out.println((!ie
					.instanceOf(java.lang.NullPointerException.class)));

			System.out.println("printStackTrace( ) = ");
			ie.printStackTrace();

			System.out.println("toString( ) = " + ie.toString());
			System.out.println("getMessage( ) = " + ie.getMessage());
			System.out.println("getFullMessage( ) = " + ie.getFullMessage());
			System.out.println("getFirstAndLastMessage( ) = "
					+ ie.getFirstAndLastMessage());
			System.out.println("toFullString( ) = " + ie.toFullString());
			System.out.println("toFirstAndLastString( ) = "
					+ ie.toFirstAndLastString());

			System.out.println("getFirstAndLastStackTrace( ) = "
					+ ie.getFirstAndLastStackTrace());
			System.out.println("getlogStackTrace( ) = " + ie.getLogStackTrace());
			System.out.println("getlogStackTrace( ) = "
					+ RenreviaException.getLogStackTrace(e2));
			System.out.println("getlogStackTrace( ) = "
					+ RenreviaException.getLogStackTrace(e));

			System.out
					.println("******************************************************************************");
			System.out.println("getFullStackTrace( ) = "
					+ RenreviaException.getFullStackTrace(ie));
			System.out
					.println("******************************************************************************");
			System.out.println("getFullStackTrace( ) = "
					+ RenreviaException.getFullStackTrace(e));
			System.out
					.println("******************************************************************************");

			ie.printStackTrace();
			try {
				System.out.println("done");
				method1(0);
			} catch (RuntimeException ex) {
				System.out
						.println("******************************************************************************");
				ex.printStackTrace();
				System.out
						.println("******************************************************************************");
				System.out.println(RenreviaException.getFullStackTrace(ex));
				System.out
						.println("******************************************************************************");
				System.out.println(RenreviaException.getLogStackTrace(ex));
			}
		}

		private static void method1(int level) throws RenreviaException {
			try {
				method2(level + 1);
			} catch (Exception ex) {
				RuntimeException rex = new RuntimeException("result " + level);
				rex.initCause(ex);
				throw rex;
			}
		}

		private static void method2(int level) throws RenreviaException {
			method3(level + 1);
		}

		private static void method3(int level) throws RenreviaException {
			if (level < 10)
				method1(level + 1);
			else
				throw (new ReasonException("recursion " + level));
		}
	}

	public String formatStackTrace() {
		return (formatStackTrace(this));
	}

	/**
	 * Produces the same layout as getFullStackTrace by the same steps: the deepest cause first in
	 * full, then each outer exception as "Causing:" with only the frames that differ from the one
	 * printed before.
	 */
	public static String formatStackTrace(Throwable theT) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		ArrayList tmp = new ArrayList(5);

		tmp.add(theT);

		Throwable t = getPortableCause(theT);

		while (t != null) {
			tmp.add(t);
			t = getPortableCause(t);
		}

		// print each adding diff only
		StackTraceElement[] ste = null;

		for (int i = tmp.size() - 1; i >= 0; i--) {
			t = (Throwable) tmp.get(i);
			ste = _printStackTrace(t, pw, ste, false);
		}

		pw.flush();

		return (sw.toString());
	}
}
