/*
 * Command-line query tool over the current log store. A query of colon-separated clauses is parsed
 * into filters and attached to a new event cursor, and the matching children are printed after
 * expansion. Each clause adds to one of two groups set on the cursor, a top group and a regular
 * group; only time clauses also reach the regular group. It can also expand a single event by
 * external id into its children, or dump one event through a console or text-file writer. The
 * query constructor must run before execute, because execute reads the cursor and filters that the
 * constructor builds and then closes that cursor.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.ConsoleStoreWriter;
import com.renrevia.log.store.TextFileStoreWriter;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Simple Query interface to allow expansions and extract of events in textual
 * format
 */
public class FindEvent {

	static {
		String rcsId = "$Id: FindEvent.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $";
	}

	/**
	 * Set by the query constructor or by expand; execute depends on the constructor having created
	 * it.
	 */
	EventCursor cursor;
	/**
	 * Two-entry range read from the cursor before parsing; addTimeFilter offsets both entries.
	 */
	long[] timeRange;
	String query;
	/**
	 * Receives a filter for every clause kind, while the regular group receives only time filters.
	 */
	CursorFilterGroup topFilter;
	CursorFilterGroup regularFilter;

	/**
	 * Leaves every field null, so use it before expand or dump, which build their own cursor, but
	 * not before execute.
	 */
	public FindEvent() {
	}
	public FindEvent(String query) {

		LogStore logStore = Execution.context().log().getLogStore();

		this.query = query;
		logStore.enableTextLoging();
		cursor = logStore.getNewEventCursor(LogStore.CURRENT_LOG_SET);
		timeRange = cursor.getTimeRange();

		StoreEventInfo rootParent = cursor.getVirtualParentEventInfo();

		topFilter = new CursorFilterGroup();
		regularFilter = new CursorFilterGroup();
		// The groups are attached while still empty, and parseQuery fills them afterwards.
		cursor.setNewFilters(topFilter, regularFilter, rootParent);

		parseQuery();
	}

	public void execute() {

		System.out.println(" Execution Query " + query);
		// Expansion applies the attached filters; getCount and getChildAt then read the resulting
		// children by index.
		cursor.expand();
		int count = cursor.getCount();
		System.out.println(" Execution Query " + query + " produced " + count
				+ " results");
		for (int i = 0; i < count; i++) {
			System.out.println("\t" + cursor.getChildAt(i));
		}
		cursor.close();
	}

	public void expand(String externalId) {

		LogStore logStore = Execution.context().log().getLogStore();
		logStore.enableTextLoging();
		// Replaces any existing cursor with one over the external log set, rooted at the event
		// that externalId names.
		cursor = logStore.getNewEventCursor(LogStore.EXTERNAL_LOG_SET);

		StoreEventInfo rootParent = cursor.getStoreInfo(externalId, cursor);
		regularFilter = new CursorFilterGroup();
		MultiFilter filter = new MultiFilter(null, null, -1L, -1L);
		regularFilter.addFilter(filter);
		// Only a regular group is set here, so no top filters or time range apply.
		cursor.newFilter(regularFilter, rootParent);

		System.out.println(" Expanding Event " + externalId);
		cursor.expand();
		int count = cursor.getCount();
		System.out.println(" Expanding Event produced " + count + " Children");
		for (int i = 0; i < count; i++) {
			System.out.println("\t" + cursor.getChildAt(i));
		}

	}

	public void dump(String externalId, File file) {

		LogStore logStore = Execution.context().log().getLogStore();

		DumpEvent dumper = new DumpEvent(externalId, true);

		ConsoleStoreWriter writer = null;
		// A null file sends output to the console; otherwise a TextFileStoreWriter, held in the
		// ConsoleStoreWriter variable, writes into the file's parent directory.
		if ( file == null) {
			System.out.println("**** Dumping to console Event " + externalId);
			writer = new ConsoleStoreWriter(null, logStore.getStoreUtils());
		}
		else {
			System.out.println("**** Dumping to file " + file.getAbsolutePath() + "  Event " + externalId);
			writer = new TextFileStoreWriter(file.getParentFile(),
					null, file, logStore.getStoreUtils(), "default");
		}

		dumper.dump(writer);

		if ( file == null) {
			System.out.println("**** Finished Dumping to console Event " + externalId);
		}
		else {
			System.out.println("*** Finished Dumping to file " + file.getAbsolutePath() + "  Event " + externalId);
		}

	}

	private void addTimeFilter(String token) {

		// Skips the four letters of time plus one separator, then reads two comma-separated whole
		// numbers; a missing second number throws from nextToken.
		StringTokenizer st = new StringTokenizer(token.substring(5), ",");
		String val;
		val = st.nextToken().trim();
		long start = Integer.parseInt(val);
		val = st.nextToken().trim();
		long end = Integer.parseInt(val);

		// The start moves forward and the end moves back by 1000 times each number: with a range
		// of 100000 to 200000, "time 10,20" gives 110000 to 180000. The top and regular groups
		// each receive their own filter with the same bounds.
		TimeFilter timeFilter = new TimeFilter(timeRange[0] + 1000 * start,
				timeRange[1] - 1000 * end);
		topFilter.addFilter(timeFilter);

		timeFilter = new TimeFilter(timeRange[0] + 1000 * start, timeRange[1]
				- 1000 * end);
		regularFilter.addFilter(timeFilter);

	}

	private void addCodeFilter(String token) {

		// Each comma-separated code becomes a CodeFilter in a nested OR group, which the top group
		// holds as one filter, so "code A, B" passes events that match A or B.
		CursorFilterGroup codeFilter = new CursorFilterGroup();
		// 1 = OR
		codeFilter.setOperator(CursorFilterGroup.OR_OPERATOR);

		StringTokenizer st = new StringTokenizer(token.substring(5), ",");
		while (st.hasMoreTokens()) {
			String val = st.nextToken().trim();
			CodeFilter cf = new CodeFilter(val);
			codeFilter.addFilter(cf);
		}
		topFilter.addFilter(codeFilter);
	}

	private void addKeyValueFilter(String token, boolean disjunction) {

		// Each comma-separated item is a key and a value split on whitespace, as in "||key k1 v1,
		// k2 v2". Five prefix characters are skipped for either form. The nested group uses OR
		// only for "||key" and keeps its default operator for "&&key".
		CursorFilterGroup keyFilter = new CursorFilterGroup();
		if (disjunction) {
			// 1 = OR
			keyFilter.setOperator(CursorFilterGroup.OR_OPERATOR);
		}

		StringTokenizer st = new StringTokenizer(token.substring(5), ",");
		while (st.hasMoreTokens()) {
			token = st.nextToken().trim();
			StringTokenizer st2 = new StringTokenizer(token);
			// An item with fewer than two words throws from nextToken, and any words after the
			// second are ignored.
			String key = st2.nextToken().trim();
			String value = st2.nextToken().trim();
			KeyValueFilter kvFilter = new KeyValueFilter(key, value);
			keyFilter.addFilter(kvFilter);
		}
		topFilter.addFilter(keyFilter);

		return;
	}

	/**
	 * Expects "module" plus one separator character, then comma-separated modules. An event passes
	 * if it is in any one of them.
	 */
	private void addModuleFilter(String token) {

		CursorFilterGroup moduleFilter = new CursorFilterGroup();
		// 1 = OR
		moduleFilter.setOperator(CursorFilterGroup.OR_OPERATOR);

		StringTokenizer st = new StringTokenizer(token.substring(7), ",");
		while (st.hasMoreTokens()) {
			String val = st.nextToken().trim();
			ModuleFilter mf = new ModuleFilter(val);
			moduleFilter.addFilter(mf);
		}
		topFilter.addFilter(moduleFilter);

		return;
	}

	/**
	 * Expects "status" plus one separator character, then comma-separated letters. Accepts only F,
	 * W or R, each a status code given to EventStatusFilter. Any other letter
	 * throws, naming the whole clause. OR joins the letters.
	 */
	private void addStatusFilter(String token) {

		CursorFilterGroup statusFilter = new CursorFilterGroup();
		// 1 = OR
		statusFilter.setOperator(CursorFilterGroup.OR_OPERATOR);

		StringTokenizer st = new StringTokenizer(token.substring(7), ",");
		while (st.hasMoreTokens()) {
			String val = st.nextToken().trim();
			boolean recognized = false;
			EventStatusFilter esf = null;
			if (val.equals("F")) {
				esf = new EventStatusFilter(4);
				recognized = true;
			}
			if (val.equals("W")) {
				esf = new EventStatusFilter(1);
				recognized = true;
			}
			if (val.equals("R")) {
				recognized = true;
				esf = new EventStatusFilter(2);
			}
			// An unmatched letter leaves esf null, so the throw keeps it out of the group.
			if (!recognized) {
				throw new RenreviaRuntimeException("unrecognized Token "
						+ val + " in " + token);
			}
			statusFilter.addFilter(esf);
		}
		topFilter.addFilter(statusFilter);

		return;
	}

	private void parseQuery() {

		// Clauses are split on ':' and trimmed, so "time 10,20 : status F" gives two clauses. Each
		// clause is matched by its prefix, and a clause with no known prefix throws.
		StringTokenizer st = new StringTokenizer(query, ":");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			boolean recognized = false;
			if (token.startsWith("time")) {
				addTimeFilter(token);
				recognized = true;
			}
			if (token.startsWith("code")) {
				addCodeFilter(token);
				recognized = true;
			}
			if (token.startsWith("status")) {
				addStatusFilter(token);
				recognized = true;
			}
			if (token.startsWith("module")) {
				addModuleFilter(token);
				recognized = true;
			}
			if (token.startsWith("||key")) {
				addKeyValueFilter(token, true);
				recognized = true;
			}
			if (token.startsWith("&&key")) {
				addKeyValueFilter(token, false);
				recognized = true;
			}
			if (!recognized) {
				throw new RenreviaRuntimeException("unrecognized Token "
						+ token);
			}
		}
	}

	public static void main(String args[]) {

		String query = "";

		// -q joins the remaining arguments with spaces into the query, and parseQuery trims the
		// leading space. -e expands the event named by the second argument. -d dumps that event,
		// to the file in a third argument if one is given. An unknown flag does nothing.
		if (args[0].equals("-q")) {
			for (int i = 1; i < args.length; i++) {
				query += " ";
				query += args[i];
			}
			FindEvent f = new FindEvent(query);
			f.execute();
		}
		if (args[0].equals("-e")) {
			FindEvent f = new FindEvent();
			f.expand(args[1]);
		}
		if (args[0].equals("-d")) {
			FindEvent f = new FindEvent();

			File file = null;
			if (args.length == 3) {
				file = new File(args[2]);
			}
			f.dump(args[1], file);
		}
	}
}
