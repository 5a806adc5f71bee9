/*
 * Estimates the disk and memory footprint of an unstructured search applications directory from
 * the byte lengths of its index files, without loading them. main builds the applications path
 * from APROOT, ENVIRONMENT_ROLE and INSTANCETYPE, and lets the options from getCommandLineOptions
 * override it. It then sums the global string tables and the newest DF model, and walks each
 * collection directory. For each collection, latestRev picks the newest revision under the
 * finalize, maintenance and navigation trees, and fixed per-entry multipliers turn file sizes into
 * memory estimates. Per-collection and grand totals go to standard output, and an optional CSV
 * receives each collection's disk size in megabytes.
 */
package com.renrevia.browser.content;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Holds only static members: the shared path and file name constants, a revision picker, the
 * option definitions and the main routine that does the work.
 */
public class IndexInfo {
	// Path information
        public static final String RUNTIME_DIR = "runtime";
        public static final String MAINTENANCE_DIR = "maintenance";
        public static final String REVISION_DIR = "revision";

        /**
         * Relative to a revision directory; resolves to runtime/reverse with the host separator,
         * where the reverse index files are looked up.
         */
        public static final String RUNTIME_REVERSE_DIR = RUNTIME_DIR + File.separator + "reverse";

        public static final String STR_TAB = "\t";
        public static final String STR_NEWLINE = "\n";
        
	// StringTable information
        public static final String STRINGS_DIR = "string" + File.separator + "master";
        /**
         * Each of the five string tables under STRINGS_DIR adds its full length to both the global
         * disk and memory totals.
         */
        public static final String TOKEN_ST = "StringTable_token";
        public static final String BLOCK_ST = "StringTable_block";
        public static final String CONCEPT_ST = "StringTable_concept";
        public static final String MULTICAP_ST = "StringTable_multicap";
        public static final String NAVIGATION_ST = "StringTable_navigation";

	// Models DF information
        public static final String MODELS_DF_DIR = "unstructured" + File.separator + "models" + File.separator + "df" + File.separator + REVISION_DIR;
        /**
         * Looked up inside the newest revision directory below MODELS_DF_DIR, which already ends
         * in the revision folder.
         */
        public static final String MODELS_DAT = "token_df.dat";

	// Collection information
        public static final String DEFAULT_APPLICATIONS_DIR = "applications" + File.separator + "default";
        /**
         * Every entry listed in this directory, whether file or directory, is processed as one
         * collection name.
         */
        public static final String COLLECTIONS_DIR = "unstructured" + File.separator + "collections";


	// Relative collection information
        public static final String MAINTENANCE_INDEX_DIR = 
		MAINTENANCE_DIR + File.separator + "index" + File.separator + REVISION_DIR;
        /**
         * Like the maintenance index path above, this and FINALIZE_INDEX_DIR are relative to one
         * collection directory and end in a revision folder whose newest child latestRev selects.
         */
        public static final String MAINTENANCE_NAVIGATION_DIR =
		MAINTENANCE_DIR + File.separator + "navigation" + File.separator + REVISION_DIR;
        public static final String FINALIZE_INDEX_DIR =
		"finalize" + File.separator + "index" + File.separator + REVISION_DIR;
        /**
         * Resolved under the chosen finalize revision, not the maintenance one.
         */
        public static final String RUNTIME_EXCERPT_DIR = RUNTIME_DIR + File.separator + "excerpt";

	// Excerpt information
        public static final String EXCERPT_DAT = "FullText-excerpt.dat";
        public static final String EXCERPT_DIR = "FullText-excerpt.dir";
        public static final String EXCERPT_INFO = "FullText-excerpt_info.dir";

	// Index information
        public static final String BLOCK_DIR = "FullText-block.dir";
        /**
         * The .dir files are read from the finalize revision and the .dat files from the
         * maintenance revision; each .dir is counted as 8 bytes per entry.
         */
        public static final String TOKEN_DIR = "FullText-token.dir";
        public static final String STEM_DIR = "FullText-stem.dir";
        public static final String CONCEPT_DIR = "FullText-concept.dir";
        public static final String BLOCK_DAT = "FullText-block.dat";
        public static final String TOKEN_DAT = "FullText-token.dat";
        public static final String STEM_DAT = "FullText-stem.dat";
        public static final String CONCEPT_DAT = "FullText-concept.dat";
        /**
         * These document files are read from the runtime folder of the maintenance revision.
         */
        public static final String DOC_STRUCT_DAT = "document_structure.dat";
        public static final String DOC_STRUCT_DIR = "document_structure.dir";
        public static final String DOC_TYPE_INFO = "doc_type_info.dat";
        public static final String DOC_TIMESTAMP = "doc_timestamp.dat";
        /**
         * Its length alone gives the document count used in the memory and disk estimates.
         */
        public static final String ACTIVE_DOCS = "active_docs.dat";
        public static final String COLLECTION_ID = "collectionId.dat";

	// Navigation information
        public static final String NAVIGATION_DAT = "navigation.dat";
        public static final String NAVIGATION_DIR = "navigation.dir";

	// Environment Variables
        public static final String ENV_APROOT = "APROOT";
        public static final String ENV_ENVIRONMENT_ROLE = "ENVIRONMENT_ROLE";
        /**
         * Selects the content or runtime branch of the default path; an unset value or indexing
         * maps to content.
         */
        public static final String ENV_INSTANCE_TYPE = "INSTANCETYPE";

	// Get the latest revision directory name from a revisions dir listing
	public static String latestRev(File[] revs) {
		// listFiles returns null for a missing path or a non-directory; that and an empty listing
		// both yield null, which callers treat as having no revisions.
		if (revs == null || revs.length == 0) return null;

		String[] revNames = new String[revs.length];
		for (int j = 0; j < revNames.length; j++) {
			revNames[j] = revs[j].getName();
		}
		// Names sort as strings, so newest-last holds only when revision names compare lexically
		// in age order: 00009 and 00010 give 00010, while 9 and 10 give 9.
		Arrays.sort(revNames);

		// Any entry can win, plain files included, since the listing is not filtered to
		// directories.
		return revNames[revNames.length-1];
	}

	/**
	 * Each option sits alone in its own OptionGroup, so no group holds two options and no option
	 * excludes another.
	 */
	public static Options getCommandLineOptions() {
		Options options = new Options();
		OptionGroup group = new OptionGroup();

		// main matches this value case-insensitively against collection names; without it every
		// collection is processed.
		Option c = new Option("c", "collection", true,
				"Select a single collection to process, or all");
		c.setArgName("collection");
		c.setOptionalArg(false);
		c.setValueSeparator(',');
		group.addOption(c);
		options.addOptionGroup(group);
		group = new OptionGroup();

		// Only collection names and disk megabytes go to this file, not memory figures.
		Option o = new Option("csv", null, true, "Output index information stats to a file in CSV format");
		o.setArgName("filename");
		o.setOptionalArg(false);
		group.addOption(o);
		options.addOptionGroup(group);
		group = new OptionGroup();
		
		o = new Option("h", "help", false, "Print this help message");
		group.addOption(o);
		options.addOptionGroup(group);
		group = new OptionGroup();
		
		Option ap = new Option("ap", "applications-path", true, 
				"The full path to the unstructured applications directory. Defaults to $APROOT/$ENVIRONMENT_ROLE/[content|runtime]/applications/default");
		ap.setArgName("path");
		group.addOption(ap);
		options.addOptionGroup(group);
		group = new OptionGroup();
		
		// setType records Long, but main parses the raw string with Long.parseLong, so the value
		// must be a decimal integer.
		Option rt = new Option("rt", "runtime-tokens", true,
			 "The number of unique stems for question tokens in memory during runtime operation. Defaults to 10000");
		rt.setArgName("number");
		rt.setType(Long.class);
		group.addOption(rt);
		options.addOptionGroup(group);
		
		return options;
	}

	/**
	 * Prints option help to standard output; main calls it for -h and after a parse error.
	 */
	public static void printUsage(Options options) {
		HelpFormatter hf = new HelpFormatter();
		PrintWriter pw = new PrintWriter(System.out);

		// Width 80 with 2-space padding; the final true makes the formatter build the usage line
		// from the options.
		hf.printHelp(pw, 80, "IndexInfo", "", options, 2, 2, "\nExample: java " +
			"com.renrevia.browser.content.IndexInfo -rt 1000 -csv indexInfo.csv", true);
		// Flushed rather than closed, because closing this writer would also close System.out.
		pw.flush();
	}

	/**
	 * Runs the whole estimate in one pass: resolve paths, parse options, sum global files, then
	 * each collection, then print totals and write the CSV. Every size comes from File.length,
	 * which returns 0 for a missing file, so absent files add nothing instead of failing.
	 */
	public static void main(String[] args) {
		long totalMemory, totalDisk, totalTokens;

		// Default
		String applicationRoot;
		String applicationEnvironment;
		String instanceType;
		String applicationsPath;
		// Default when -rt is absent; multiplied by hashFactor it gives 320000 bytes of token
		// memory per collection.
		long totalUniqueTokens = 10000;
		// Bytes assumed per in-memory hash entry, applied to runtime tokens and to documents.
		int hashFactor = 32;
		File csvOutput = null;
		String filterByCollection = null;

		applicationRoot = System.getenv(ENV_APROOT);
		// Checked before options are parsed, so even -h exits with status 0 when APROOT is unset.
		if (applicationRoot == null) {
			System.err.println("Unable to find $APROOT environment variable. Start an ICE prompt and try again.");
			System.exit(0);
		}
		applicationEnvironment = System.getenv(ENV_ENVIRONMENT_ROLE);
		instanceType = System.getenv(ENV_INSTANCE_TYPE);
		if (instanceType == null || instanceType.equals("indexing")) instanceType = "content"; 
		// Default path has the form APROOT/ENVIRONMENT_ROLE/content/applications/default when the
		// instance type maps to content.
		applicationsPath = applicationRoot + File.separator+ applicationEnvironment + File.separator +
			 instanceType + File.separator + DEFAULT_APPLICATIONS_DIR;

		Options optionDefs = getCommandLineOptions();

		try {
			CommandLineParser parser = new BasicParser();
			CommandLine cmdLine = parser.parse(optionDefs, args);
			if (cmdLine.hasOption("h")) {
				printUsage(optionDefs);
				System.exit(0);
			}
			// -ap replaces the whole default path built from the environment.
			if (cmdLine.hasOption("ap")) {
				applicationsPath = cmdLine.getOptionValue("ap");
			}
			if (cmdLine.hasOption("rt")) {
				totalUniqueTokens = Long.parseLong(cmdLine.getOptionValue("rt"));
			}
			if (cmdLine.hasOption("csv")) {
				String filename = cmdLine.getOptionValue("csv");
				csvOutput = new File(filename);
				// The file is created up front; if that fails only an error is printed, and the
				// later canWrite check, false for a missing file, skips the CSV step.
				if (!csvOutput.exists()) {
					try {
						csvOutput.createNewFile();
					} catch (IOException e) {
						System.err.println(String.format("Unable to create file '%s' for CSV output", filename));
						System.err.println(String.format("IOException: %s", e.getMessage()));
					}
				}
			}
			if (cmdLine.hasOption("c")) {
				filterByCollection = cmdLine.getOptionValue("c");
			}
		} catch (ParseException e) {
			// Any parse error prints usage and exits with status 0.
			System.err.println(String.format("Parse error: %s", e.getMessage()));
			printUsage(optionDefs);
			System.exit(0);
		}

		// Grand totals accumulate the string tables, the DF model and every processed collection.
		totalMemory = 0;
		totalDisk = 0;
		totalTokens = 0;

		System.out.println(String.format("Application Path: %s", applicationsPath));
		System.out.println(String.format("Unique Runtime Token Count: %s", totalUniqueTokens));
		if (filterByCollection != null) {
			System.out.println(String.format("Filtering by Collection: %s", filterByCollection));
		}
		if (csvOutput != null) {
			System.out.println(String.format("Outputting to CSV: %s", csvOutput.getAbsoluteFile()));
		}

		File tokenSt, blockSt, conceptSt, navigationSt, multicapSt;
		File stringMasterDir;
		File[] revs;

		System.out.println("Processing Global Items (String Table, DF)");

		// <applications>/string/master
		stringMasterDir = new File(applicationsPath + File.separator + STRINGS_DIR);
		tokenSt = new File(stringMasterDir, TOKEN_ST);
		blockSt = new File(stringMasterDir, BLOCK_ST);
		conceptSt = new File(stringMasterDir, CONCEPT_ST);
		navigationSt = new File(stringMasterDir, NAVIGATION_ST);
		multicapSt = new File(stringMasterDir, MULTICAP_ST);

		System.out.println(String.format("Using StringTable path of: %s", tokenSt.getAbsoluteFile()));
		System.out.println(String.format("%sStringTable Sizes on Disk: Token: %d, Block: %d, Concept: %d, Navigation: %d, MultiCap: %d",
			STR_TAB, tokenSt.length(), blockSt.length(), conceptSt.length(), navigationSt.length(), multicapSt.length()));
		// Memory size is estimated as the file length
		System.out.println(String.format("%sStringTable Sizes in Memory: Token: %d, Block: %d, Concept: %d, Navigation: %d, MultiCap: %d",
			STR_TAB, tokenSt.length(), blockSt.length(), conceptSt.length(), navigationSt.length(), multicapSt.length()));
		// The same five lengths feed both totals, since memory is taken to equal disk here.
		totalMemory += tokenSt.length() + blockSt.length() + conceptSt.length() +
			navigationSt.length() + multicapSt.length();
		totalDisk += tokenSt.length() + blockSt.length() + conceptSt.length() +
			navigationSt.length() + multicapSt.length();

		File modelsRootDir, modelsDir, modelsDat;
		// <applications>/unstructured/models/df/revision/xxxxx/token_df.dat
		modelsRootDir = new File(applicationsPath + File.separator + MODELS_DF_DIR);
		revs = modelsRootDir.listFiles();
		// latestRev is called again inside with the same listing and result; a missing or empty
		// models directory skips the DF model without a message.
		if (latestRev(revs) != null) {
			modelsDir = new File(modelsRootDir, latestRev(revs));
			modelsDat = new File(modelsDir, MODELS_DAT);
			System.out.println(String.format("%sModels Dat on Disk: %d", STR_TAB, modelsDat.length()));
			System.out.println(String.format("%sModels Dat in Memory: %d", STR_TAB, modelsDat.length()));
			totalDisk += modelsDat.length();
			totalMemory += modelsDat.length();
		}

		System.out.println(String.format("   Total Global Disk: %s", totalDisk));
		System.out.println(String.format("   Total Global Memory: %s", totalMemory));
		System.out.println();

		File collectionDir = new File(applicationsPath + File.separator + COLLECTIONS_DIR);

		// A missing collections directory yields null, so the loop is skipped and only the global
		// figures reach the grand total.
		File[] collections = collectionDir.listFiles();
		ArrayList<String> totalsForCollections;
		ArrayList<String> totalsForCollectionsCSV;
		totalsForCollections = new ArrayList<String>();
		totalsForCollectionsCSV = new ArrayList<String>();

		// Collections
		if (collections != null) {
			for (int i = 0; i < collections.length; i++) {
				if (filterByCollection != null) {
					// Names must match exactly apart from case; other collections print nothing
					// and add nothing.
					if (!filterByCollection.equalsIgnoreCase(collections[i].getName())) {
						continue;
					}
				}
				System.out.println(String.format("Processing Collection: %s", collections[i].getName()));

				// Per-collection totals restart at zero for each collection and are added to the
				// grand totals at the end of the iteration.
				long totalMemoryUsed = 0;
				long totalDiskUsed = 0;

				// <applications>/unstructured/collections/[COLLECTION]/finalize/index/revision/xxxxx/runtime/excerpt
				File finalizeIndex = new File(collectionDir, collections[i].getName() + File.separator + FINALIZE_INDEX_DIR);
				System.out.println(String.format("Using finalized Index path of: %s", finalizeIndex.getPath()));
				revs = finalizeIndex.listFiles();
				// Without a finalize revision the collection is skipped entirely and adds nothing
				// to the totals or the CSV.
				if (latestRev(revs) == null) {
					System.err.println("COLLECTION NOT SYNCHRONIZED OR DOES NOT HAVE REVISIONS");
					continue;
				}
				File runtimeExcerptRoot, runtimeExcerpt, excerptDat, excerptDir, excerptInfo;
				// Both the excerpt files and the reverse .dir files are read from this one
				// finalize revision.
				runtimeExcerptRoot = new File(finalizeIndex, latestRev(revs));
				runtimeExcerpt = new File(runtimeExcerptRoot, RUNTIME_EXCERPT_DIR);
				excerptDat = new File(runtimeExcerpt, EXCERPT_DAT);
				excerptDir = new File(runtimeExcerpt, EXCERPT_DIR);
				excerptInfo = new File(runtimeExcerpt, EXCERPT_INFO);
				// Excerpt sizes are only printed; they enter neither total.
				System.out.println(String.format("%sExcerpt Sizes on Disk: Data: %d, Directory: %d, Info: %d",
					STR_TAB, excerptDat.length(), excerptDir.length(), excerptInfo.length()));

				File runtimeIndex, blockDir, tokenDir, stemDir, conceptDir;
				runtimeIndex = new File(runtimeExcerptRoot, RUNTIME_REVERSE_DIR);
				blockDir = new File(runtimeIndex, BLOCK_DIR);
				tokenDir = new File(runtimeIndex, TOKEN_DIR);
				stemDir = new File(runtimeIndex, STEM_DIR);
				conceptDir = new File(runtimeIndex, CONCEPT_DIR);
				// Counts 8 bytes per entry, so an 8000-byte token dir adds 1000; the sum runs
				// across collections without removing repeats.
				totalTokens += (tokenDir.length() / 8);
				System.out.println(String.format("%sIndex Directory Sizes on Disk: Blocks: %d, Stems: %d, Tokens: %d, Concepts: %d",
					STR_TAB, blockDir.length(), stemDir.length(), tokenDir.length(), conceptDir.length()));
				System.out.println(String.format("%sIndex Directory Entry Count (some could be null): Blocks: %d, Stems: %d, Tokens: %d, Concepts: %d",
					STR_TAB, (blockDir.length() / 8), stemDir.length() / 8, tokenDir.length() / 8, conceptDir.length() / 8));
					// Block and Concept Directories has to be completely loaded in memory
				System.out.println(String.format("%sIndex Directory Sizes in Memory: Blocks: %d, Stems: %s, Tokens: %s, Concepts: %d",
					STR_TAB, blockDir.length() + 8, "Dynamic", "Dynamic", conceptDir.length() + 8));
	                        // Block and concept dirs plus 8 bytes each, plus totalUniqueTokens
	                        // times hashFactor for the dynamic stems and tokens: with 1000-byte
	                        // dirs and the defaults, 1008 + 1008 + 320000 = 322016 bytes.
	                        totalMemoryUsed += blockDir.length() + 8 + conceptDir.length() + 8 + (totalUniqueTokens * hashFactor);
				// Disk counts all four .dir files, including the stem and token dirs left out of
				// memory.
				totalDiskUsed += blockDir.length() + stemDir.length() +tokenDir.length() + conceptDir.length();

				// <applications>/unstructured/collections/[COLLECTION]/maintenance/index/revision/xxxxx/runtime/reverse
				File maintenanceIndex, maintenanceIndexRoot, maintenanceRuntimeIndex, blockDat, tokenDat, stemDat, conceptDat, maintenanceRuntime;
				maintenanceIndex = new File(collectionDir, collections[i].getName() + File.separator + MAINTENANCE_INDEX_DIR);
				revs = maintenanceIndex.listFiles();
				// With no maintenance revision the empty child name leaves the root at the
				// revision folder itself, so the files below are looked up there.
				maintenanceIndexRoot = new File(maintenanceIndex, latestRev(revs) == null ? "" : latestRev(revs));
				maintenanceRuntimeIndex = new File(maintenanceIndexRoot, RUNTIME_REVERSE_DIR);
				blockDat = new File(maintenanceRuntimeIndex, BLOCK_DAT);
				tokenDat = new File(maintenanceRuntimeIndex, TOKEN_DAT);
				stemDat = new File(maintenanceRuntimeIndex, STEM_DAT);
				conceptDat = new File(maintenanceRuntimeIndex, CONCEPT_DAT);
				System.out.println(String.format("%sIndex Dat Sizes: Blocks: %d, Stems: %d, Tokens: %d, Concepts: %d",
					STR_TAB, blockDat.length(), stemDat.length(), tokenDat.length(), conceptDat.length()));
	                        // The .dat files add only to disk, not memory.
	                        totalDiskUsed += blockDat.length() + stemDat.length() + tokenDat.length() + conceptDat.length();

				// <applications>/unstructured/collections/[COLLECTION]/maintenance/index/revision/xxxxx/runtime
				File documentStructureDat, documentStructureDir, documentTypeInfo, documentTimestamp, activeDocs, collectionId;
				maintenanceRuntime = new File(maintenanceIndexRoot, RUNTIME_DIR);				
				documentStructureDat = new File(maintenanceRuntime, DOC_STRUCT_DAT);
				documentStructureDir = new File(maintenanceRuntime, DOC_STRUCT_DIR);
				documentTypeInfo = new File(maintenanceRuntime, DOC_TYPE_INFO);
				documentTimestamp = new File(maintenanceRuntime, DOC_TIMESTAMP);
				activeDocs = new File(maintenanceRuntime, ACTIVE_DOCS);
				collectionId = new File(maintenanceRuntime, COLLECTION_ID);
				// Estimated as 4 bytes per document after the leading byte
				long docCount = ((activeDocs.length() - 1) / 4);
				System.out.println(String.format("%sDocument Sizes on Disk: Structure Data: %d, Structure Dir: %d, DocumentType: %d, DocumentTimestamp: %d, Active Docs: %d, collectionId: %d",
					STR_TAB, documentStructureDat.length(), documentStructureDir.length(), documentTypeInfo.length(),
					documentTimestamp.length(), activeDocs.length(), collectionId.length()));
				System.out.println(String.format("%sDocument Sizes in Memory: Structure: %d, DocumentType: %d, DocumentTimestamp: %d, Active Docs (Approx): %d",
					STR_TAB, documentStructureDat.length() + documentStructureDir.length(),
					documentTypeInfo.length(), documentTimestamp.length(), (activeDocs.length()-1) * hashFactor));
				System.out.println(String.format("%sDocument Count: %d", STR_TAB, docCount));
				// Adds 8 bytes plus hashFactor per document on top of the structure, type and
				// timestamp files: 100 documents add 100 * 8 + 100 * 32 = 4000 bytes.
				totalMemoryUsed += documentStructureDat.length() + documentStructureDir.length() +
					documentTimestamp.length() + documentTypeInfo.length() + (docCount * 8) + (docCount * hashFactor);
				// Disk also adds docCount * 8 bytes next to the active docs file length itself.
				totalDiskUsed += documentStructureDat.length() + documentStructureDir.length() +
					documentTimestamp.length() + documentTypeInfo.length() + (docCount * 8) + activeDocs.length();
				collectionId.length();

				// Navigation
                                try {
					File navigationIndex, navigation, navigationDat, navigationDir;
					navigationIndex = new File(collectionDir, collections[i].getName() + File.separator + MAINTENANCE_NAVIGATION_DIR);
					revs = navigationIndex.listFiles();
					// A missing or empty navigation folder makes latestRev return null, and File
					// rejects a null child with NullPointerException; the catch below reports it
					// and leaves the navigation sizes out.
					navigation = new File(navigationIndex, latestRev(revs));
					navigationDat = new File(navigation, NAVIGATION_DAT);
					navigationDir = new File(navigation, NAVIGATION_DIR);
					System.out.println(String.format("%sNavigation Sizes on Disk: Dat: %d, Dir: %d", STR_TAB, navigationDat.length(), navigationDir.length()));
					// Only the navigation dir is counted towards memory
					System.out.println(String.format("%sNavigation Sizes in Memory: Dir: %d", STR_TAB, navigationDir.length() + navigationDat.length()));
					totalMemoryUsed += navigationDir.length();
					totalDiskUsed += navigationDat.length() + navigationDir.length();
				} catch (Exception e) {
					System.err.println(String.format("Navigation calculation threw an Exception -- FACETS ARE BROKEN FOR COLLECTION: %s", collections[i].getName()));
				}

				// Binary units at two decimals: 5242880 bytes print as 5.00MB and 0.00GB.
				float collectionDiskUsedMB = (totalDiskUsed / 1024f / 1024f);
				float collectionDiskUsedGB = (collectionDiskUsedMB / 1024f);
				float collectionMemoryUsedMB = (totalMemoryUsed / 1024f / 1024f);
				float collectionMemoryUsedGB = (collectionMemoryUsedMB / 1024f);

				System.out.println(String.format("   Total Disk: %.2fMB (%.2fGB)", collectionDiskUsedMB, collectionDiskUsedGB));
				System.out.println(String.format("   Total Memory: %.2fMB (%.2fGB)", collectionMemoryUsedMB, collectionMemoryUsedGB));
				// Each entry spans three lines through STR_NEWLINE and STR_TAB and is printed
				// after the loop finishes.
				totalsForCollections.add(String.format("Collection: %s%s%sDisk: %.2fMB (%.2fGB)%s%sMemory: %.2fMB (%.2fGB)",
					collections[i].getName(), STR_NEWLINE, STR_TAB, collectionDiskUsedMB, collectionDiskUsedGB, STR_NEWLINE,
					STR_TAB, collectionMemoryUsedMB, collectionMemoryUsedGB));
				// Row holds the name and disk size with a comma and space between them, e.g. docs,
				// 5.00MB.
				totalsForCollectionsCSV.add(String.format("%s, %.2fMB", collections[i].getName(), collectionDiskUsedMB));
				// Folded in after the navigation step, so a failed navigation step still counts
				// the collection's other files.
				totalMemory += totalMemoryUsed;
				totalDisk += totalDiskUsed;
			}
		}

		System.out.println();
		System.out.println("---------- Collection Totals ---------------- ");
		for (String total: totalsForCollections) {
			System.out.println(total);
		}

		// canWrite is false for a missing or read-only file, and then the CSV is skipped without a
		// message.
		if (csvOutput != null && csvOutput.canWrite()) {
			try {
				// FileOutputStream truncates an existing file, so each run replaces earlier CSV
				// contents.
				FileOutputStream fos = new FileOutputStream(csvOutput);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// getBytes uses the platform default charset for the header and every row.
				bos.write("Collection Name,Size (MB)\n".getBytes());
				for (String total: totalsForCollectionsCSV) {
					bos.write((total + "\n").getBytes());
				}
				bos.flush();
				// Closing bos also closes fos, so the next close has no further effect.
				bos.close();
				fos.close();
			} catch (IOException e) {
				System.err.println(String.format("Unable to write to CSV file '%s'", csvOutput.getAbsoluteFile()));
				System.err.println(String.format("IOException: %s", e.getMessage()));
			}
		}

		// Grand totals combine the global items with every collection that was processed.
		float totalMemoryMB = (totalMemory / 1024f / 1024f);
		float totalMemoryGB = (totalMemoryMB / 1024f);
		float totalDiskMB = (totalDisk / 1024f / 1024f);
		float totalDiskGB = (totalDiskMB / 1024f);

                System.out.println();
                System.out.println("---------- Grand Total ---------------- ");
		System.out.println(String.format("Disk: %.2fMB (%.2fGB)", totalDiskMB, totalDiskGB));
		System.out.println(String.format("Memory: %.2fMB (%.2fGB)", totalMemoryMB, totalMemoryGB));
		// Sums entries across every collection's token dir, so a token present in several
		// collections is counted once for each.
		System.out.println(String.format("Tokens (not unique): %s", totalTokens));
	}
}
