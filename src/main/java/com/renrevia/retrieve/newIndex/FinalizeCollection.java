/*
 * Rewrites per-collection directory files, which are arrays of long offsets, from maintenance temp
 * directories into finalize directories, reordering them by global mapping files of ints. Each
 * public process method looks up the revisioned mapping directory and the source directory through
 * the RevisionManager. It then hands each directory file name, paired with a mapping type, to
 * processIndexFile, which emits one offset per mapping entry. Any failure is rethrown as
 * IndexException. createExcerpt is a separate step that hands the finalize directory to
 * CreateExcerpt.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FinalizeCollection implements ILogConstants {

	private static final String __ident = "$$";

	private String collectionName;

	/**
	 * Used for both input streams; the output stream keeps the default buffer size.
	 */
	private static final int BUFFERED_IO_SIZE = 64 * 1024;

	public FinalizeCollection(String in_collectionName) {
		collectionName = in_collectionName;

	}

	/**
	 * Remap the directory files from the temp directory into the finalize directory
	 * 
	 * @param finalizeIndexDir
	 * @throws IndexException
	 */
	public void processReverseIndexFiles(File finalizeIndexDir) throws IndexException {
		try { 
			ArchExecution context = ArchExecution.context();
			RevisionManager revisionManager = context.revisionManager();
			File mappingDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "mapping"));

			File maintenanceIndexDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "index"));

			// The source reverse files are read from runtime/reverse/temp under the maintenance
			// index revision, while results go to runtime/reverse under the given finalize
			// directory, with no temp level.
			File maintenanceReverseIndexDir = new File(maintenanceIndexDir, "runtime/reverse");
			maintenanceReverseIndexDir = new File(maintenanceReverseIndexDir, "temp");

			// Token and stem files are both remapped with the token map; block and concept files
			// each have their own map.
			File finalizeReverseIndexDir = new File(finalizeIndexDir, "runtime/reverse");

			// token
			processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
					"FullText-token.dir", "token");

			// stem
			processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
					"FullText-stem.dir", "token");

			// block
			processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
					"FullText-block.dir", "block");

			// concept
			processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
					"FullText-concept.dir", "concept");

			// reference
			if (new File(maintenanceReverseIndexDir,"Reference-token.dir").exists()){
				// Reference files are remapped only when Reference-token.dir exists in the source
				// directory, and Reference-stem.dir also uses the token map.
				processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
						"Reference-token.dir",
						"token");

				// stem
				processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
						"Reference-stem.dir",
						"token");

				// concept
				processIndexFile(mappingDir, maintenanceReverseIndexDir, finalizeReverseIndexDir,
						"Reference-concept.dir",
						"concept");

			}
		} catch (Exception e) {
			// Files already written by earlier processIndexFile calls stay in the finalize
			// directory when a later one fails.
			throw new IndexException(e);
		}
	}

	/**
	 * Remap the directory files from the temp directory into the finalize directory
	 * 
	 * @param finalizeOpenClassDir
	 * @throws IndexException
	 */
	public void processOpenClassIndexFiles(File finalizeOpenClassDir) throws IndexException {
		try {
			ArchExecution context = ArchExecution.context();
			RevisionManager revisionManager = context.revisionManager();

			File mappingDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "mapping"));

			File maintenanceOpenClassDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "openclass"));

			// As with the meta info files, the source is the temp subdirectory of the revisioned
			// directory, and the output is written straight into the directory the caller passes.
			maintenanceOpenClassDir = new File(maintenanceOpenClassDir, "temp");
 
			// open class index
			processIndexFile(mappingDir, maintenanceOpenClassDir, finalizeOpenClassDir,
					"openclass.dir", "openclass");

		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Remap the directory files from the temp directory into the finalize directory
	 * 
	 * @param finalizeMetaIndexDir
	 * @throws IndexException
	 */
	public void processMetaIndexFiles(File finalizeMetaIndexDir) throws IndexException {
		try {
			ArchExecution context = ArchExecution.context();
			RevisionManager revisionManager = context.revisionManager();
			File mappingDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "mapping"));

			File maintenanceMetaIndexDir = ContentFileStorage.getRevisionedFile(
					revisionManager,
					ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, "meta_info"));

			maintenanceMetaIndexDir = new File(maintenanceMetaIndexDir, "temp");

			// meta info index
			processIndexFile(mappingDir, maintenanceMetaIndexDir, finalizeMetaIndexDir,
					"meta_info.dir", "meta_info");

		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	public void createExcerpt(File finalizeIndexDir) throws IndexException, RevisionException {

		// The excerpt is built from the absolute path of the finalize directory and always for the
		// FullText index.
		CreateExcerpt ce = new CreateExcerpt(finalizeIndexDir.getAbsolutePath(), collectionName, "FullText");
		ce.createExcerpt();

	}

	private void processIndexFile(File mappingDir, File indexDir, File finalizeDir, String dirName,
			String st_type) throws IndexException, IOException {

		File dirFileToProcess = new File(indexDir, dirName);
		File mappingFile = new File(mappingDir, "global_map_" + st_type);
		// When global_map_<type> is absent, no result file is created. A missing source directory
		// file, by contrast, fails on open and surfaces as IndexException.
		if (!mappingFile.exists()) return;
		File resultDirFile = new File(finalizeDir, dirName);

		DataInputStream mapFileIS = null;
		DataInputStream dirFileIS = null;
		DataOutputStream resultDirFileOS = null;

		Execution.context().log().event(2,
				"DEBUG_MESSAGE", "Processing  Directory File " + dirFileToProcess.getAbsolutePath());

		try {
			mapFileIS = new DataInputStream(new BufferedInputStream(new FileInputStream(mappingFile),
					BUFFERED_IO_SIZE));
			dirFileIS = new DataInputStream(new BufferedInputStream(new FileInputStream(dirFileToProcess),
					BUFFERED_IO_SIZE));
			resultDirFileOS = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(resultDirFile)));

			// Counts come from file sizes: 4 bytes per mapping int and 8 per offset long. For
			// example, a 40-byte map gives 10 entries, and a 24-byte directory file gives 3
			// offsets.
			int mappingLength = (int) mappingFile.length() / (Integer.SIZE / 8);
			int offsetsCount = (int) dirFileToProcess.length() / (Long.SIZE / 8);

			// read offsets to an array
			long offsets[] = new long[offsetsCount];
			// All offsets are loaded first, because mapping values index them in any order.
			for (int i = 0; i < offsetsCount; i++) {
				offsets[i] = dirFileIS.readLong();
			}

			// output one offset per global mapping entry
			for (int i = 0; i < mappingLength; i++) {
				// The i-th int of the mapping file names the source offset index for output
				// position i.
				int map = mapFileIS.readInt();
				long offset = -1;
				// With offsets [100, 200, 300], a map value of 2 gives 300, while a value of 0, 3
				// or any negative value gives -1.
				if (map > 0 && map < offsets.length) {
					offset = offsets[map];
				}
				// The output holds exactly mappingLength longs, one per global position, whatever
				// the source offset count.
				resultDirFileOS.writeLong(offset);
			}

			Execution.context().log().event(2,
					"DEBUG_MESSAGE",
					"Finalize Directory File is " + resultDirFile.getAbsolutePath());

		} catch (Exception e) {
			throw new IndexException(e);
		} finally {
			// Closing the result stream also flushes its buffer; without this, the tail of the
			// remapped offsets would never reach disk.
			if (mapFileIS != null) mapFileIS.close();
			if (dirFileIS != null) dirFileIS.close();
			if (resultDirFileOS != null) resultDirFileOS.close();
		}
	}
}
