/*
 * Collects per-collection content statistics (RAW and IQXML document counts, data sizes and an
 * index size) and reports them as text and optionally as CSV rows. run turns command-line options
 * into a list of collection names and a CSV stream, then collectData looks up each name and fills
 * one CollectionStats in the stats map. It also adds each record into the shared totals, computes
 * ratios and prints the record, then prints the grand totals. The totals and indexed counters are
 * instance fields that only grow, so a second collectData call on the same instance adds onto the
 * first run. exportToCSV writes out whatever the map already holds.
 */
package com.renrevia.browser.content;

import com.renrevia.content.CollectionUtils;
import com.renrevia.content.DataComponent;
import com.renrevia.infra.Execution;
import com.renrevia.util.perf.MemoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.SystemUtils;

public class ContentSize
{
	CollectionStats	totals		= new CollectionStats();
	/**
	 * Maps collection name to its CollectionStats and is filled only by collectData; a repeated
	 * name replaces the earlier entry, but totals have already counted both.
	 */
	Map				stats			= new HashMap();
	/**
	 * Target for the readable report; when it is null, collectData prints no text.
	 */
	PrintStream	out			= System.out;
	/**
	 * CSV target; when it is null, printCSVHeader and printCSV write nothing, so CSV output is off
	 * until run or setCSV sets it.
	 */
	PrintStream	csv			= null;
	/**
	 * These four counters cover only collections whose indexSize is positive, and they feed the
	 * "Index Totals" section.
	 */
	long				totalRaw_indexed	= 0;
	long				totalIQXML_indexed	= 0;
	long				indexedDocuments	= 0;
	int				indexedCollections	= 0;

	/**
	 * Copies the keys into a new list before sorting, so callers get alphabetical order and
	 * changing the list leaves the map alone.
	 */
	public List getCollectionNames()
	{
		List names = new ArrayList();
		names.addAll(stats.keySet());
		Collections.sort(names);
		return names;
	}

	public PrintStream getOut()
	{
		return out;
	}

	public void setOut(PrintStream out)
	{
		this.out = out;
	}

	public PrintStream getCSV()
	{
		return csv;
	}

	public void setCSV(PrintStream csv)
	{
		this.csv = csv;
	}

	public void exportToCSV(File file) throws IOException
	{

		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			// Iterates in HashMap order, so rows are unsorted, unlike getCollectionNames.
			Iterator i = stats.keySet().iterator();
			totals.printCSVHeader(ps);

			while(i.hasNext())
			{
				CollectionStats s = (CollectionStats) stats.get(i.next());
				s.printCSV(ps);
			}

			// The totals row comes last; before any collectData call the file holds only the
			// header and a row of zeros.
			totals.printCSV(ps);
		}
		finally
		{
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(java.io.IOException e)
				{
				}
			}
		}
	}

	/**
	 * One record with public mutable fields set directly by collectData; the three ratio fields
	 * are stale until calculateRatios runs.
	 */
	static public class CollectionStats
	{
		public long	iqxmlSize;
		public long	rawSize;
		public long	docCount;
		public long	prepDocCount;
		public long	indexSize;
		public int		collectionID;
		public String	collectionName;

		public double	iqxml2raw;
		public double	index2raw;
		public double	index2iqxml;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			String lineEnding = SystemUtils.LINE_SEPARATOR;

			sb.append("Collection \"").append(collectionName).append("\", id: ").append(collectionID).append(lineEnding);
			sb.append("  RAW Document Count:   " + docCount).append(lineEnding);
			// A collection with no RAW documents shows only its name, id and count; the index
			// ratio lines also need a positive indexSize.
			if(docCount > 0)
			{
				sb.append("  IQXML Document Count: " + prepDocCount).append(lineEnding);
				sb.append("  RAW Data Size:        " + MemoryUtil.formatSize(rawSize)).append(lineEnding);
				sb.append("  IQXML Data Size:      " + MemoryUtil.formatSize(iqxmlSize)).append(lineEnding);
				sb.append("  Index Size:           " + MemoryUtil.formatSize(indexSize)).append(lineEnding);
				sb.append("  IQXML/RAW Ratio:      " + MemoryUtil.format(iqxml2raw) + ":1").append(lineEnding);
				if(indexSize > 0)
				{
					sb.append("  Index/RAW Ratio:      " + MemoryUtil.format(index2raw) + ":1").append(lineEnding);
					sb.append("  Index/IQXML Ratio:    " + MemoryUtil.format(index2iqxml) + ":1").append(lineEnding);
				}
			}

			return sb.toString();
		}

		/**
		 * Each zero denominator yields 0.0 instead of NaN or Infinity; for example, IQXML 300 over
		 * RAW 200 gives iqxml2raw 1.5.
		 */
		void calculateRatios()
		{
			iqxml2raw = (rawSize == 0 ? 0.0 : (double) iqxmlSize / (double) rawSize);
			index2iqxml = (iqxmlSize == 0 ? 0.0 : (double) indexSize / (double) iqxmlSize);
			index2raw = (rawSize == 0 ? 0.0 : (double) indexSize / (double) rawSize);
		}

		/**
		 * The column order must match the value order in printCSV.
		 */
		public void printCSVHeader(PrintStream csv)
		{
			if(csv != null)
			{
				csv.println("Collection,CollID,DocCount,PrepDocCount,RAW,IQXML,IndexSize,IQXML:RAW,Index:RAW,Index:IQXML");
			}
		}

		public void printCSV(PrintStream csv)
		{
			if(csv != null)
			{
				csv.println(collectionName + "," + collectionID + "," + docCount + "," + prepDocCount + "," + rawSize + "," + iqxmlSize + "," + indexSize + "," + iqxml2raw + ","
						+ index2raw + "," + index2iqxml);
			}
		}
	}

	/**
	 * Returns null for a name that collectData has not stored.
	 */
	public CollectionStats getCollectionStats(String collectionName)
	{
		return (CollectionStats) stats.get(collectionName);
	}
	
	public CollectionStats getTotalCollectionStats()
	{
		return totals;
	}

	public void collectData()
	{
		Collection collectionNames = CollectionUtils.getConfiguredCollections();
		collectData(collectionNames);
	}

	public void collectData(Collection collectionNames)
	{
		CollectionStats s;
		// The header goes out first so that every row follows it.
		totals.printCSVHeader(csv);
		try
		{
			Iterator itCollectionNames = collectionNames.iterator();
			while(itCollectionNames.hasNext())
			{
				s = new CollectionStats();
				s.collectionName = (String) itCollectionNames.next();
				// Any exception from these lookups ends the whole loop in the catch below, so
				// later collections and the totals are not printed.
				s.collectionID = Execution.context().getUDS().getCollectionId(s.collectionName);
				s.iqxmlSize = ContentUtils.getDataSize(s.collectionName, DataComponent.IQXML);
				s.rawSize = ContentUtils.getDataSize(s.collectionName, DataComponent.RAW);
				s.docCount = ContentUtils.getDocumentCount(s.collectionName, DataComponent.RAW);
				s.prepDocCount = ContentUtils.getDocumentCount(s.collectionName, DataComponent.IQXML);
				s.indexSize = -99L;
				stats.put(s.collectionName, s);

				// Sizes are summed here and the totals ratios are computed after the loop from
				// these sums, so they are weighted by size: RAW 100/IQXML 200 plus RAW 300/IQXML
				// 300 gives 500/400 = 1.25, not the mean of 2.0 and 1.0.
				totals.docCount += s.docCount;
				totals.prepDocCount += s.prepDocCount;
				totals.rawSize += s.rawSize;
				totals.iqxmlSize += s.iqxmlSize;
				totals.indexSize += s.indexSize;
				if(s.indexSize > 0)
				{
					indexedCollections++;
					indexedDocuments += s.docCount;
					totalRaw_indexed += s.rawSize;
					totalIQXML_indexed += s.iqxmlSize;
				}

				// Ratios must be set before printCSV, or the row would carry zeros or stale
				// values.
				s.calculateRatios();
				s.printCSV(csv);

				if(out != null)
				{
					out.println();
					out.print(s);
				}
			}

			totals.calculateRatios();
			// The label and id are set only after the loop, so the CSV totals row reads "Total"
			// with id -1.
			totals.collectionName = "Total";
			totals.collectionID = -1;

			totals.printCSV(csv);

			if(out != null)
			{
				out.println();
				out.println("Content Store Totals");
				out.println("--------------------");
				// Counts the input names, so a duplicate name counts twice even though the map
				// holds it once.
				out.println("  Total Collections:          " + collectionNames.size());
				out.println("  Total RAW Document Count:   " + totals.docCount);
				out.println("  Total IQXML Document Count: " + totals.prepDocCount);
				out.println("  Total RAW Size:             " + MemoryUtil.formatSize(totals.rawSize));
				out.println("  Total IQXML Size:           " + MemoryUtil.formatSize(totals.iqxmlSize));
				out.println("  IQXML/RAW Ratio:            " + MemoryUtil.format((double) totals.iqxmlSize / (double) totals.rawSize) + ":1");
			
				out.println();
				out.println("Index Totals");
				out.println("------------");
				out.println("  Total Index Size:      " + MemoryUtil.formatSize(totals.indexSize));
				out.println("  Indexed Collections:   " + indexedCollections);
				out.println("  Indexed Documents:     " + indexedDocuments);
				out.println("  Indexed RAW Size:      " + MemoryUtil.formatSize(totalRaw_indexed));
				out.println("  Indexed IQXML Size:    " + MemoryUtil.formatSize(totalIQXML_indexed));
				out.println("  IQXML/RAW Ratio:       " + MemoryUtil.format((double) totalIQXML_indexed / (double) totalRaw_indexed) + ":1");
				out.println("  Index/RAW Ratio:       " + MemoryUtil.format((double) totals.indexSize / (double) totalRaw_indexed) + ":1");
				out.println("  Index/IQXML Ratio:     " + MemoryUtil.format((double) totals.indexSize / (double) totalIQXML_indexed) + ":1");
				out.println();
			}
		}
		catch(Exception e)
		{
			// The trace goes to the report stream rather than System.err.
			e.printStackTrace(out);
		}
	}

	/**
	 * Any exception escaping run is printed to System.err.
	 */
	public final static void main(String[] args)
	{
		try
		{
			new ContentSize().run(args);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void run(String[] args) throws Exception
	{
		String collection = null;

		// With no arguments, every configured collection is processed and no CSV is written.
		if(args.length == 0)
		{
			collectData(CollectionUtils.getConfiguredCollections());
		}
		else
		{
			Options optionDefs = createOptions();

			PrintStream csv = null;
			try
			{
				CommandLineParser parser = new BasicParser();
				CommandLine cmdLine = parser.parse(optionDefs, args);
				Option[] options = cmdLine.getOptions();

				// -h prints usage and returns before any data is read; -csv creates or truncates
				// the named file right away.
				for(int i = 0; i < options.length; i++)
				{
					String arg = options[i].getOpt();

					if(arg.equals("h"))
					{
						printUsage(optionDefs);
						return;
					}
					else if(arg.equals("csv"))
					{
						String filename = options[i].getValue();
						csv = new PrintStream(new FileOutputStream(new java.io.File(filename)));
					}
					else if(arg.equals("c"))
					{
						collection = options[i].getValue();
					}
				}
			}
			catch(ParseException e)
			{
				System.err.println("Parse error: " + e);
				printUsage(optionDefs);
			}
			catch(java.io.IOException e)
			{
				System.err.println("Error initializing: " + e.toString());
				return;
			}

			try
			{
				List collectionNames = null;
				// A missing -c or the value "all" selects every configured collection; any other
				// value becomes a one-name list.
				if (collection == null || collection.equals("all"))
				{
					collectionNames=CollectionUtils.getConfiguredCollections();
				}
				else 
				{
					if(collection != null)
					{
						collectionNames=new ArrayList();
						collectionNames.add(collection);
					}
				}

				// The stream becomes the field only now; the finally block closes it even if
				// collectData throws, and the field still points at the closed stream afterwards.
				this.csv = csv;
				collectData(collectionNames);
			}
			finally
			{
				if(csv != null)
				{
					csv.close();
				}
			}
		}
	}

	// =================================
	// IMPLEMENTATION
	// =================================

	private Options createOptions()
	{
		Options options = new Options();
		// All three options share one OptionGroup, so the parser rejects combining them; a CSV run
		// therefore always covers every configured collection.
		OptionGroup group = new OptionGroup();
		Option c = new Option("c", "collection", true, "Select a single collection to process, or all");

		c.setArgName("collection");
		c.setOptionalArg(false);
		c.setValueSeparator(',');
		group = group.addOption(c);

		Option o = new Option("csv", null, true, "Output content size stats to a file in CSV format");
		o.setArgName("filename");
		o.setOptionalArg(false);
		group = group.addOption(o);

		o = new Option("h", "help", false, "Print this help message");
		group = group.addOption(o);

		options.addOptionGroup(group);

		return options;
	}

	protected void printUsage(Options options)
	{
		HelpFormatter hf = new HelpFormatter();
		PrintWriter pw = new PrintWriter(System.out);

		hf.printHelp(pw, 80, "ContentSize", "", options, 2, 2, "", true);
		pw.flush();
	}
}
