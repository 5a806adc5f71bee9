/*
 * Reads and reports JVM heap figures from the shared Runtime, forces repeated garbage collection
 * so that later readings settle, and turns byte counts into KB, MB or GB text through one shared
 * NumberFormat. It can also write a HotSpot heap dump through the platform MBean server. Code that
 * measures memory, such as PerfUtil which extends this class, calls runGC before sampling
 * usedMemory so that readings are not inflated by collectable garbage.
 */
package com.renrevia.util.perf;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.client.ClientHelper;
import com.renrevia.infra.management.ManagementUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Utility methods for dealing with memory.
 * 
 */
public class MemoryUtil {
	public static final long KB1 = 1024;
	public static final long MB1 = KB1 * 1024;
	public static final long GB1 = MB1 * 1024;

	// this method runs through several _runGC iterations
	public static final void runGC() throws Exception {
		// Four rounds, each of which loops until used memory stops falling, give collections
		// running in the background a chance to finish too.
		for (int r = 0; r < 4; r++) {
			_runGC();
		}
	}

	private static final void _runGC() throws Exception {
		// Keep collecting until the used memory stops shrinking, in case
		// another garbage collection is started automatically after the
		// current one finishes.

		long usedMem1 = usedMemory(), usedMem2 = Long.MAX_VALUE;
		int i = 0;
		// usedMem2 starts at Long.MAX_VALUE, so the first pass always runs. The loop then repeats
		// while each reading is lower than the one before, capped at 500 passes so that it ends
		// even if memory keeps drifting down.
		for (; (usedMem1 < usedMem2) && (i < 500); ++i) {
			runtime.runFinalization();
			runtime.gc();
			Thread.yield();


			usedMem2 = usedMem1;
			usedMem1 = usedMemory();
		}

	}

	public static final long usedMemory() {
		// Used memory is the allocated heap minus its free part, so it moves with the current heap
		// size, not with maxHeap.
		return runtime.totalMemory() - runtime.freeMemory();
	}
	
	public static final long heapSize() {
		return runtime.totalMemory();
	}
	
	public static final long maxHeap() {
		return runtime.maxMemory();
	}
	
	public static final long freeMemory() {
		return runtime.freeMemory();
	}

	public static final double bytesToKB(long bytes) {
		return bytes / 1024;
	}

	public static final double bytesToMB(long bytes) {
		// For 1572864 bytes, bytesToKB gives 1536.0, and dividing that double by 1024 gives 1.5.
		return bytesToKB(bytes) / 1024;
	}

	public static final double bytesToGB(long bytes) {
		return bytesToMB(bytes) / 1024;
	}

	public static final String memoryString() {
		long mem = usedMemory();
		long total = runtime.totalMemory();
		return "Used memory (total): " + format(bytesToMB(mem)) + " MB out of "
				+ format(bytesToMB(total)) + " MB total.";
	}

	public static final String formatSize(long bytes) {
		// A negative size is formatted from its absolute value with a leading minus, since
		// doFormatSize compares against positive thresholds and would otherwise print any negative
		// value as plain bytes.
		if (bytes < 0) {
			return "-" + doFormatSize(Math.abs(bytes));
		} else {
			return doFormatSize(bytes);
		}
	}

	public static final String formatSizeLong(long bytes) {
		if (bytes < 0) {
			return "-" + doFormatSize(Math.abs(bytes)) + " (" + bytes
					+ " bytes)";
		} else {
			return doFormatSize(bytes) + " (" + bytes + " bytes)";
		}
	}

	private static final String doFormatSize(long bytes) {
		// The thresholds are strict, so exactly 1024 bytes prints as "1024 bytes", while 1572864
		// bytes prints as 1.5 MB with at most two fraction digits.
		if (bytes > GB1) {
			return format(bytesToGB(bytes)) + " GB";
		} else if (bytes > MB1) {
			return format(bytesToMB(bytes)) + " MB";
		} else if (bytes > KB1) {
			return format(bytesToKB(bytes)) + " KB";
		} else {
			return bytes + " bytes";
		}
	}

	public static final void memoryReport() {
		System.out.println(memoryString());
	}

	public static final String format(double value) {
		return format(value, 2);
	}
	
	public static final String format(double value, int decimalPlaces) {
		// The fraction digit limit is stored on the shared format instance on every call, so each
		// call uses its own digit count rather than the last one set.
		format.setMaximumFractionDigits(decimalPlaces);
		return format.format(value);
	}
	
	public static final void memoryReport(long delta) {
		System.out.println("Used memory (delta): " + delta + ", "
				+ format(bytesToKB(delta)) + "KB, " + format(bytesToMB(delta))
				+ "MB");
	}

	/**
	 * Both static fields are initialised when the class loads, before any of the static methods
	 * above can run.
	 */
	private static final java.text.NumberFormat format = java.text.NumberFormat
			.getInstance();
	private static final java.lang.Runtime runtime = java.lang.Runtime
			.getRuntime();
	
	/**
	 * Creates a Hotspot JVM heap dump if a system property is set.
	 * 
	 * @param propertyName  name of System property that must be set to create the heap dump
	 */
	public static void dumpHeap(String propertyName) {
		try {
			// Boolean.getBoolean is true only when the named system property exists and equals
			// "true" ignoring case, so an absent property skips the dump silently.
			if (Boolean.getBoolean(propertyName)) {
				dumpHeap();
			}
		} catch (SecurityException ex) {
			System.err.println("HEAP DUMP disabled, unable to access system property \"" 
					+ propertyName + "\", cause: " + ex.toString());			
		}
	}
	
	/**
	 * Creates an Hotspot JVM heap dump.
	 * <p>
	 * Requires JRE 1.6 or higher; on older versions it only prints a message and does not fail.
	 * 
	 */
	public static void dumpHeap() {
		if (ClientHelper.checkJDK16()) {
			ArchExecution context = ArchExecution.context();
			// Without an execution context, the instance name falls back to "unknown" and the file
			// goes to a relative path in the working directory. With a context, the file is placed
			// under the instance's base directory.
			String instanceName = (context != null) ? context.getInstance().getRawName() : "unknown";
			DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String timestamp = timestampFormat.format(new Date());
			String dumpFile = (context != null) ? 
					context.getInstance().getBaseFile("dump-" + instanceName + "-" + timestamp + ".dmp").getAbsolutePath() : 
						"dump-" + instanceName + "-" + timestamp + ".dmp";
	
			try {
				System.err.println("DUMPING HEAP to " + dumpFile + " ...");
				
				MBeanServer mbServer = ManagementUtil.getMBeanServer();
		
				// This calls the HotSpotDiagnostic bean's dumpHeap operation by name, and the TRUE
				// argument asks for live objects only. Any failure is printed, never thrown.
				mbServer.invoke(
						new ObjectName("com.sun.management:type=HotSpotDiagnostic"),
						"dumpHeap",
						new Object[] { dumpFile, Boolean.TRUE },
						new String[] { String.class.getName(), boolean.class.getName() });
				System.err.println("HEAP DUMP complete.");
			} catch (Exception ex) {
				System.err.println("HEAP DUMP failed, cause: " + ex.toString());
			}
		} else {
			System.err.println("HEAP DUMP disabled, please make sure you run JRE 1.6 or higher!");
		}
	}

	/**
	 * Example usage of the dumpHeap method.
	 * 
	 * @param args unused.
	 */
	public static void main(String[] args) {
		dumpHeap();
	}
}
