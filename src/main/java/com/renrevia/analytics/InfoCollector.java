/*
 * Collects environment details into timestamped Info_ XML files and appends load records or error
 * entries to the info file that latest_info_name.xml points to. The two updateInfoFile overloads
 * read that pointer, choose a target file name, and hand it to the matching updateLoadingFileInfo
 * overload. That method parses the target, appends a node from getLoadingFileInfo or
 * updateErrorMessage, and rewrites the file. If the target is missing, it first calls getInfo,
 * which gathers nodes from getOSInfo, getRenreViaVersion, getDBMSVersion, getAnalyticsVersion and
 * getPatches. Most failures are logged and reported through return values (null, "failed." or
 * false) rather than thrown; getLogInfo is the exception, since it passes SQLException on.
 */
package com.renrevia.analytics;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds and updates XML files under <product parent>/renrevia/ETLLogs (falling back to <product
 * parent>/renrevia). The files hold environment details (OS, product version, database and
 * analytics versions, patches), load records and error entries. latest_info_name.xml names which
 * info file is current. All methods share the fos field, so an instance is not meant for
 * concurrent use.
 */
public class InfoCollector implements IAnalyticsConstants, ILogConstants {
	/**
	 * Holds the stream opened by the most recent write in any method; each writer reassigns it and
	 * closes it in a finally block, so it is never left open between calls.
	 */
	private FileOutputStream fos;
	/**
	 * Parent directory of the product file, which is the same folder the other methods reach
	 * through getProductFile("").getParentFile(); getInfo, updateLatest and getPatches build their
	 * paths from it.
	 */
	private String rootURL;

	/**
	 * Resolves the root folder once, so rootURL-based paths stay fixed for the life of the
	 * instance.
	 */
	public InfoCollector() {
		File renreviaHome = Execution.context().getProductFile("");
		rootURL = renreviaHome.getParent();
	}

	/**
	 * Builds an error_message node that wraps a single error child carrying a timestamp, type,
	 * message and solution; the second updateLoadingFileInfo overload appends it to an info file.
	 */
	public Node updateErrorMessage(String type, String errorMessage,
			String solution) {
		Node errorNode = new Node("error_message");
		Date now = new Date();
		// Uses colons in the time part, so error dates differ in format from the underscore-only
		// stamp that getInfo puts in file names.
		String sdf = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(now);
		Node error = new Node("error");
		error.putAttribute("date", sdf);
		error.putAttribute("type", type);
		error.putAttribute("message", errorMessage);
		error.putAttribute("solution", solution);
		errorNode.addChild(error);
		return errorNode;
	}

	/**
	 * Turns each list element into a record child under a node named after loadStatus; an empty
	 * list yields a node with no records.
	 */
	public Node getLoadingFileInfo(ArrayList fileArray, String loadStatus) {
		// For example, loadStatus "ok" gives the element name log_loading_ok.
		Node logNode = new Node("log_loading_" + loadStatus + "");

		Date now = new Date();
		// A single day-precision date is computed once and shared by every record from this call.
		String sdf = new SimpleDateFormat("yyyy-MM-dd").format(now);

		for (int i = 0; i < fileArray.size(); i++) {
			Node record = new Node("record");
			// The message is the element's toString(), so a null element throws
			// NullPointerException.
			record.putAttribute("message", (fileArray.get(i)).toString());
			record.putAttribute("date", sdf);
			logNode.addChild(record);
		}
		return logNode;
	}

	/**
	 * Appends a loading-log section to an info file and rewrites that file. The lookup order is
	 * ETLLogs/fileName, then renrevia/fileName, then a newly generated info file from getInfo().
	 * Returns the written path, or null on any read or write failure.
	 */
	public String updateLoadingFileInfo(String fileName, ArrayList fileArray,
			String loadStatus) {
		// null is the failure value here; updateInfoFile turns it into "failed.".
		String success = null;

		String infoNamePath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator")
				+ "ETLLogs"
				+ System.getProperty("file.separator") + fileName;
		File infoNameFile = new File(infoNamePath);

		// Fallback for setups where the ETLLogs folder does not exist and files sit directly in
		// the renrevia folder.
		if (!infoNameFile.exists()) {
			infoNamePath = Execution.context().getProductFile("")
					.getParentFile()
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator") + fileName;
			infoNameFile = new File(infoNamePath);
		}

		// Reached only when the name is found in neither ETLLogs nor the renrevia folder, so a
		// fresh info file is generated and used instead.
		if (!infoNameFile.exists()) {
			Execution.context().log().event(1,
					"Can't find latest info name file: " + infoNameFile);
			Execution.context().log().event(1,
					"create a new one. " + infoNameFile);
			String newInfoNamePath;

			try {
				// getInfo writes the new file and returns only its bare name, so the path is
				// resolved below in ETLLogs first and then in the renrevia folder, which is where
				// getInfo may have placed it.
				String infoFileName = this.getInfo();

				newInfoNamePath = Execution.context().getProductFile("")
						.getParentFile()
						+ System.getProperty("file.separator")
						+ "renrevia"
						+ System.getProperty("file.separator")
						+ "ETLLogs"
						+ System.getProperty("file.separator")
						+ infoFileName;

				File test = new File(newInfoNamePath);
				if (!test.exists()) {
					newInfoNamePath = Execution.context().getProductFile("")
							.getParentFile()
							+ System.getProperty("file.separator")
							+ "renrevia"
							+ System.getProperty("file.separator") + infoFileName;
				}
				infoNameFile = new File(newInfoNamePath);
				infoNamePath = newInfoNamePath;
			} catch (Exception e) {
				Execution.context().log().event(1,
						"create a new one info file failed.");
			}
		}

		NodeBuilder nb = new NodeBuilder();
		Node infoFile = new Node("infoName");
		try {
			// Parses the whole existing file into a tree so the new section can be added and the
			// full document serialized again.
			infoFile = (Node) nb.process(infoNameFile.toURI().toURL().openStream());

			// The section is added as a new child, so each call grows the file by one log_loading_
			// node rather than replacing earlier ones.
			infoFile.addChild(this.getLoadingFileInfo(fileArray, loadStatus));
		} catch (MalformedURLException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (NodeBuilderException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (IOException e) {
			Execution.context().log().event(
					1,
					"Can't open the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		}

		try {
			// infoNamePath was updated alongside infoNameFile, so the write goes back to the same
			// file that was just read.
			File file = new File(infoNamePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// This truncates and replaces the whole file, and the stream is closed afterwards. The
			// bytes are written in UTF-8 to match the XML declaration.
			fos = new FileOutputStream(file);
			try {
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
				fos.write(infoFile.toString().getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			// Returns the full path of the written file, which updateInfoFile passes back to its
			// caller.
			return infoNamePath;
		} catch (IOException e) {
			Execution.context().log().event(1, "Can't write to file!", e);
			return success;
		}
	}

	/**
	 * Follows the same lookup, fallback and rewrite steps as the list overload, but appends an
	 * error_message node built by updateErrorMessage.
	 */
	public String updateLoadingFileInfo(String fileName, String type,
			String errorMessage, String solution) {
		String success = null;

		String infoNamePath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator")
				+ "ETLLogs"
				+ System.getProperty("file.separator") + fileName;
		File infoNameFile = new File(infoNamePath);

		if (!infoNameFile.exists()) {
			infoNamePath = Execution.context().getProductFile("")
					.getParentFile()
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator") + fileName;
			infoNameFile = new File(infoNamePath);
		}

		if (!infoNameFile.exists()) {
			Execution.context().log().event(1,
					"Can't find latest info name file: " + infoNameFile);
			Execution.context().log().event(1,
					"create a new one. " + infoNameFile);
			String newInfoNamePath;

			try {
				String infoFileName = this.getInfo();

				newInfoNamePath = Execution.context().getProductFile("")
						.getParentFile()
						+ System.getProperty("file.separator")
						+ "renrevia"
						+ System.getProperty("file.separator")
						+ "ETLLogs"
						+ System.getProperty("file.separator")
						+ infoFileName;

				File test = new File(newInfoNamePath);
				if (!test.exists()) {
					newInfoNamePath = Execution.context().getProductFile("")
							.getParentFile()
							+ System.getProperty("file.separator")
							+ "renrevia"
							+ System.getProperty("file.separator") + infoFileName;
				}
				// Path and File are updated together so that the read and the later write use the
				// same location.
				infoNameFile = new File(newInfoNamePath);
				infoNamePath = newInfoNamePath;
			} catch (Exception e) {
				Execution.context().log().event(1,
						"create a new one info file failed.");
			}
		}

		NodeBuilder nb = new NodeBuilder();
		Node infoFile = new Node("infoName");
		try {
			infoFile = (Node) nb.process(infoNameFile.toURI().toURL().openStream());

			// Like the load records, errors accumulate: each call adds another error_message
			// child.
			infoFile.addChild(this.updateErrorMessage(type, errorMessage,
					solution));
		} catch (MalformedURLException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (NodeBuilderException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (IOException e) {
			Execution.context().log().event(
					1,
					"Can't open the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		}

		try {
			File file = new File(infoNamePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// The whole file is truncated and rewritten, in UTF-8, with a fresh XML declaration.
			fos = new FileOutputStream(file);
			try {
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
				fos.write(infoFile.toString().getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			return infoNamePath;
		} catch (IOException e) {
			Execution.context().log().event(1, "Can't write to file!", e);
			return success;
		}
	}

	/**
	 * Reads the pointer file to decide which info file gets the load records, then delegates to
	 * updateLoadingFileInfo.
	 */
	public String updateInfoFile(ArrayList fileArray, String loadStatus) {
		// "failed." is returned unless a write path comes back.
		String success = "failed.";

		String infoNamePath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator")
				+ "ETLLogs"
				+ System.getProperty("file.separator")
				+ "latest_info_name.xml";
		File infoNameFile = new File(infoNamePath);
		// This lookup checks only the ETLLogs folder for the pointer file.
		if (!infoNameFile.exists()) {
			Execution.context().log().event(1,
					"Can't find old info name file: " + infoNameFile);

			Execution.context().log().event(2,
					"Create a new latest_info_name.xml file.");
			// Seeds the pointer with name bbb.xml and latest "N", so the branch below then routes
			// records to aaa.xml.
			boolean ul = this.updateLatest("bbb.xml",
					"N");
			if (ul) {
				// The path is the same as before; if updateLatest returned false, the parse below
				// fails and "failed." is returned.
				infoNameFile = new File(infoNamePath);

				Execution.context().log().event(2,
						"Create a new latest_info_name.xml file successfully.");
			}
		}

		NodeBuilder nb = new NodeBuilder();
		Node fileName = new Node("infoName");
		try {
			fileName = (Node) nb.process(infoNameFile.toURI().toURL().openStream());
		} catch (MalformedURLException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (NodeBuilderException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (IOException e) {
			Execution.context().log().event(
					1,
					"Can't open the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		}

		String infoFileName = fileName.child("name").getAttribute("name");
		String infoFileLatest = fileName.child("latest").getAttribute("latest");

		String fName = null;
		// trim and case-insensitive comparison accept values such as " y " or "n"; any other value
		// writes nothing and leaves "failed.".
		if (infoFileLatest.trim().compareToIgnoreCase("Y") == 0) {
			fName = this.updateLoadingFileInfo(infoFileName, fileArray,
					loadStatus);
		} else if (infoFileLatest.trim().compareToIgnoreCase("N") == 0) {
			// With latest "N", the pointer's name attribute is ignored and the fixed file aaa.xml
			// is used.
			String failInfoFileName = "aaa.xml";
			fName = this.updateLoadingFileInfo(failInfoFileName, fileArray,
					loadStatus);
		} else {
			Execution.context().log().event(1,
					"Can not find latest attribute from latest_info_name.xml");
		}

		// Only a non-empty path counts as success; null and "" both keep "failed.".
		if ((fName == null) || (fName.length() == 0)) {
		} else {
			success = fName;
		}
		return success;

	}

	/**
	 * Mirrors the list overload's pointer handling, but routes an error entry through the error
	 * overload of updateLoadingFileInfo.
	 */
	public String updateInfoFile(String type, String errorMessage,
			String solution) {
		String success = "failed.";

		String infoNamePath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator")
				+ "ETLLogs"
				+ System.getProperty("file.separator")
				+ "latest_info_name.xml";
		File infoNameFile = new File(infoNamePath);
		if (!infoNameFile.exists()) {
			Execution.context().log().event(1,
					"Can't find old latest_info_name.xml file: " + infoNameFile);

			Execution.context().log().event(2,
					"Create a new latest_info_name.xml file.");
			// Seeds the pointer the same way as the list overload, so a missing pointer routes
			// this error to aaa.xml.
			boolean ul = this.updateLatest("bbb.xml",
					"N");
			if (ul) {
				infoNameFile = new File(infoNamePath);

				Execution.context().log().event(2,
						"Create a new latest_info_name.xml file successfully.");
			}
		}

		NodeBuilder nb = new NodeBuilder();
		Node fileName = new Node("infoName");
		try {
			fileName = (Node) nb.process(infoNameFile.toURI().toURL().openStream());
		} catch (MalformedURLException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (NodeBuilderException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		} catch (IOException e) {
			Execution.context().log().event(
					1,
					"Can't open the file:"
							+ infoNameFile.getAbsolutePath());
			return success;
		}

		// name gives the target file and latest chooses between that file and aaa.xml.
		String infoFileName = fileName.child("name").getAttribute("name");
		String infoFileLatest = fileName.child("latest").getAttribute("latest");

		String fName = null;
		if (infoFileLatest.trim().compareToIgnoreCase("Y") == 0) {
			fName = this.updateLoadingFileInfo(infoFileName, type,
					errorMessage, solution);
		} else if (infoFileLatest.trim().compareToIgnoreCase("N") == 0) {
			String failInfoFileName = "aaa.xml";
			fName = this.updateLoadingFileInfo(failInfoFileName, type,
					errorMessage, solution);
		} else {
			Execution.context().log().event(1,
					"Can not find latest attribute from latest_info_name.xml");
		}

		if ((fName == null) || (fName.length() == 0)) {
		} else {
			success = fName;
		}
		return success;

	}

	/**
	 * Writes latest_info_name.xml with a name, a date and the latest flag l. When no pointer file
	 * exists, the date is the current time. Otherwise the date is taken from an Info_ file name,
	 * or is the current time for any other name.
	 * Returns true only if the write completes.
	 */
	public boolean updateLatest(String xmlFileName, String l) {
		boolean success = false;
		Node infoName = new Node("infoName");

		String latestNamePath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator")
				+ "ETLLogs"
				+ System.getProperty("file.separator")
				+ "latest_info_name.xml";
		File latestNameFile = new File(latestNamePath);

		// Checks the renrevia folder only when ETLLogs has no pointer file.
		if (!latestNameFile.exists()) {
			latestNamePath = Execution.context().getProductFile("")
					.getParentFile()
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator")
					+ "latest_info_name.xml";
			latestNameFile = new File(latestNamePath);
		}

		// With no pointer anywhere, a new tree is built from scratch and the stamp comes from the
		// clock.
		if (!latestNameFile.exists()) {
			Execution.context().log().event(1,
					"Can't find old latest_info_name.xml file: " + latestNameFile);
			Execution.context().log().event(2,
					"Create a new latest_info_name.xml  " + latestNameFile);

			Node name = new Node("name");
			name.putAttribute("name", xmlFileName);

			Date now = new Date();
			String dateString = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(now);
			Node date = new Node("date");
			date.putAttribute("date", dateString);

			Node latest = new Node("latest");
			latest.putAttribute("latest", l);

			infoName.addChild(name);
			infoName.addChild(date);
			infoName.addChild(latest);
		} else {

			NodeBuilder nb = new NodeBuilder();
			Node fileName = new Node("infoName");
			try {
				fileName = (Node) nb.process(latestNameFile.toURI().toURL().openStream());
			} catch (MalformedURLException e) {
				Execution.context().log().event(
						1,
						"Can't build a node from the file:"
								+ latestNameFile.getAbsolutePath());
				return success;
			} catch (NodeBuilderException e) {
				Execution.context().log().event(
						1,
						"Can't build a node from the file:"
								+ latestNameFile.getAbsolutePath());
				return success;
			} catch (IOException e) {
				Execution.context().log().event(
						1,
						"Can't open the file:"
								+ latestNameFile.getAbsolutePath());
				return success;
			}

			try {

				// Passing "fail" in any case keeps the name already stored in the pointer, so only
				// the date and latest flag are refreshed.
				if (xmlFileName.compareToIgnoreCase("fail") == 0) {
					xmlFileName = fileName.child("name").getAttribute("name");
				}

				// Clearing the old children before adding the three new ones leaves exactly one
				// name, date and latest child.
				fileName.removeChildren();

				Node name = new Node("name");
				name.putAttribute("name", xmlFileName);

				// For "Info_abc.xml" (length 12), substring(5, 8) gives "abc", which is the stamp
				// getInfo embedded in the name.
				String fileTime = xmlFileName.startsWith("Info_") && xmlFileName.endsWith(".xml")
						? xmlFileName.substring(5, xmlFileName.length() - 4)
						: new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(new Date());
				Node date = new Node("date");
				date.putAttribute("date", fileTime);

				Node latest = new Node("latest");
				latest.putAttribute("latest", l);

				fileName.addChild(name);
				fileName.addChild(date);
				fileName.addChild(latest);

				// Copies the parsed root's attributes and the rebuilt children into a node named
				// infoName, whatever the parsed root was called.
				infoName = new Node("infoName", fileName.getAttributes(),
						fileName.getChildren());
			} catch (Exception e) {
				System.err.println("update latest_info_name.xml failed!");
				Execution.context().log().event(1,
						"Update latest_info_name.xml failed! ", e);
				return success;
			}
		}

		try {
			// The write always targets ETLLogs/latest_info_name.xml, even when the read above came
			// from the renrevia folder.
			File file = new File(rootURL
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator")
					+ "ETLLogs"
					+ System.getProperty("file.separator")
					+ "latest_info_name.xml");

			// Creates the ETLLogs folder if needed; only if mkdir throws does the write switch to
			// the renrevia folder.
			File dic = new File(rootURL
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator") + "ETLLogs");
			if (!dic.exists()) {
				try {
					dic.mkdir();
				} catch (Exception e) {
					Execution.context().log().event(
							1,
							"SA_LogFileCan't create ETLLogs subfolder,info.xml will be stored in renrevia folder.");

					file = new File(rootURL
							+ System.getProperty("file.separator")
							+ "renrevia"
							+ System.getProperty("file.separator")
							+ "latest_info_name.xml");
				}
			}

			if (!file.exists()) {
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			try {
				// getBytes() without an argument encodes with the platform default charset.
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
				fos.write(infoName.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Execution.context().log().event(1, "Can't write to file!", e);
			return success;
		} catch (Exception e) {
			Execution.context().log().event(1,
					"Update latest_info_name.xml failed! ", e);
			return success;
		}

		// Reached only when the file was written without an exception.
		success = true;
		return success;

	}

	/**
	 * Builds a full info snapshot, writes it to a new Info_ file, and returns the bare file name,
	 * or null if the write fails.
	 */
	public String getInfo() {
		Node rootNode = new Node("info");

		rootNode.addChild(this.getOSInfo());
		rootNode.addChild(this.getRenreViaVersion());

		Execution.context().log().event("Finish getting OS and RenreVia info.");

		// Database details are optional: a missing datasource or any exception while reading it is
		// logged, and the file is still written without db and analytics nodes.
		try {
			Datasource ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));
			if (ds != null) {
				rootNode.addChild(this.getDBMSVersion(ds));

				rootNode.addChild(this.getAnalyticsVersion(ds));
			} else {
				Execution.context().log().event(
						"Attention:Datasource has not been configured. Please configure the datasource and do ETL again.");
				Execution.context().log().event(
						1,
						"Can't get datasource from configuration file.");
			}
		} catch (Exception e) {
			Execution.context().log().logStackTrace(e);
		}

		rootNode.addChild(this.getPatches());

		try {
			Date now = new Date();
			// Underscores replace the colons of the other timestamps so the stamp can be used in a
			// file name, and updateLatest can later recover it from that name.
			String sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(now);
			Execution.context().log().event(sdf);
			String fileName = "Info_" + sdf + ".xml";
			Execution.context().log().event(
					"Newly generated info file name:" + fileName);

			File file = new File(rootURL
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator")
					+ "ETLLogs"
					+ System.getProperty("file.separator") + fileName);

			File dic = new File(rootURL
					+ System.getProperty("file.separator")
					+ "renrevia"
					+ System.getProperty("file.separator") + "ETLLogs");
			// As in updateLatest, the file falls back to the renrevia folder only if mkdir throws.
			if (!dic.exists()) {
				try {
					dic.mkdir();
				} catch (Exception e) {
					Execution.context().log().event(
							1,
							"SA_LogFileCan't create ETLLogs subfolder,info.xml will be stored in renrevia folder.");

					file = new File(rootURL
							+ System.getProperty("file.separator")
							+ "renrevia"
							+ System.getProperty("file.separator") + fileName);
				}
			}

			if (!file.exists()) {
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			try {
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
				fos.write(rootNode.toString().getBytes());
			} finally {
				fos.close();
			}

			// Returns the name without a folder, so callers must resolve it against ETLLogs or the
			// renrevia folder.
			return fileName;
		} catch (IOException e) {
			Execution.context().log().event(1, "Can't write to file!", e);
			return null;
		}

	}

	/**
	 * Reads the JVM's os.name, os.arch and os.version properties into attributes of one os node.
	 */
	public Node getOSInfo() {
		String OSName = System.getProperty("os.name");
		String OSArch = System.getProperty("os.arch");
		String OSVersion = System.getProperty("os.version");

		Node os = new Node("os");
		os.putAttribute("OSName", OSName);
		os.putAttribute("OSArch", OSArch);
		os.putAttribute("OSVersion", OSVersion);
		return os;
	}

	/**
	 * Returns a db node whose text is the first column of the first row of a version query, or a
	 * node with no text if the prefix lookup or the query fails.
	 */
	public Node getDBMSVersion(Datasource ds) {

		Node dbVersion = new Node("db");

		String DBType = null;
		try {
			// The resource prefix decides which query to run; if it throws, an empty node is
			// returned without opening a connection.
			DBType = ds.getResourcePrefix();
		} catch (Exception e) {
			Execution.context().log().event(
					"Attention:Datasource has not been configured,please config in the admin.jsp analyitcs item and do ETL again.");
			Execution.context().log().event(
					1,
					"Can't establish connection from the analytics datasource");
			return dbVersion;
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The Oracle query keeps only v$version banner rows containing "Oracle"; the SQL Server
		// query returns the server version string as one value.
		String oracleVersion = "select * from v$version where BANNER like '%Oracle%'";
		String mssqlVersion = "select @@version";
		try {

			conn = ds.getConnection();

			if (DBType.equalsIgnoreCase("oracle")) {
				ps = conn.prepareStatement(oracleVersion);
			} else if (DBType.equalsIgnoreCase("mssql")) {
				ps = conn.prepareStatement(mssqlVersion);
			}
			rs = ps.executeQuery();
			// Only the first row is read, even when several banner rows match.
			rs.next();
			dbVersion.setText(rs.getString(1));
		} catch (SQLException e) {
			Execution.context().log().event(
					"Attention:Can't connect to analytics database,please config in the admin.jsp analyitcs item and do ETL again.");
			Execution.context().log().event(
					1,
					"Can't establish connection from the analytics datasource");

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignore1) {
				// do nothing
			}
		}
		return dbVersion;
	}

	/**
	 * Reads every row of each version table into one child node per table under an analytics node.
	 */
	public Node getAnalyticsVersion(Datasource ds) {
		Node analyticsVersionNode = new Node("analytics");

		// Tables are queried in this order, which is also the order of the children.
		String[] versionTables = { "REP_ODS_VERSION", "MS_MD_VERSION" };

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ds.getConnection();
		} catch (SQLException e) {
			Execution.context().log().event(
					"Attention:Can't connect to analytics database,please config in the admin.jsp analyitcs item and do ETL again.");
			Execution.context().log().event(
					1,
					"Can't connect to analytics database.");
			return analyticsVersionNode;
		}

		if (conn != null) {
			String tableName = null;
			try {
				String versionSql = "";
				Node partVersionNode = null;

				// A single connection serves both queries; if a query throws, the loop stops, so
				// later tables are skipped while children already added remain.
				for (int i = 0; i < versionTables.length; i++) {
					tableName = versionTables[i];

					partVersionNode = new Node(tableName);

					versionSql = "select * from " + tableName;
					ps = conn.prepareStatement(versionSql);
					rs = ps.executeQuery();
					while (rs.next()) {
						Node mdVersionRecord = new Node("record");

						// Column 1 is read as an int and column 2 as a string, so each table must
						// have those columns in that order.
						mdVersionRecord.putAttribute("version",
								new Integer(rs.getInt(1)).toString());
						mdVersionRecord.putAttribute("updateFile",
								rs.getString(2));
						partVersionNode.addChild(mdVersionRecord);
					}

					analyticsVersionNode.addChild(partVersionNode);
				}
			} catch (SQLException e1) {
				Execution.context().log().event(
						"ATTENTION:Can't connect to analytics database,please config in the admin.jsp analyitcs item and do ETL again.");
				Execution.context().log().event(
						1,
						"Table " + tableName + " not found");

			} catch (Exception e2) {
				Execution.context().log().event(
						"ATTENTION:Can't connect to analytics database,please config in the admin.jsp analyitcs item and do ETL again.");
				Execution.context().log().event(
						1,
						"Error ODS connection.");
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (ps != null) {
						ps.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ignore2) {
					// do nothing
				}
			}
		}
		return analyticsVersionNode;

	}

	/**
	 * Returns the contents of renrevia/version.xml renamed to an "renrevia" element. If the file
	 * cannot be parsed, an empty "renrevia" node is returned.
	 */
	public Node getRenreViaVersion() {

		Node iqVersion = new Node("renrevia");

		String versionPath = Execution.context().getProductFile("")
				.getParentFile()
				+ System.getProperty("file.separator")
				+ "renrevia"
				+ System.getProperty("file.separator") + "version.xml";
		File versionFile = new File(versionPath);
		// A missing version file gives an empty renrevia node instead of an exception.
		if (!versionFile.exists()) {
			Execution.context().log().event(1, "Can't find file: " + versionPath);
			return iqVersion;
		}

		NodeBuilder nb = new NodeBuilder();
		Node renreViaVersion = new Node("renrevia");
		try {
			renreViaVersion = (Node) nb.process(versionFile.toURI().toURL().openStream());
		} catch (MalformedURLException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ versionFile.getAbsolutePath());
		} catch (NodeBuilderException e) {
			Execution.context().log().event(
					1,
					"Can't build a node from the file:"
							+ versionFile.getAbsolutePath());
		} catch (IOException e) {
			Execution.context().log().event(
					1,
					"Can't open the file:"
							+ versionFile.getAbsolutePath());
		}

		// Rebuilding the node under the name renrevia replaces whatever root name version.xml
		// uses; after a parse failure, the empty placeholder is copied.
		iqVersion = new Node("renrevia", renreViaVersion.getAttributes(),
				renreViaVersion.getChildren());
		return iqVersion;
	}

	/**
	 * Loads every row of tableName, taking the message from column 2 and the date from column 3. A
	 * null date throws NullPointerException. SQL errors propagate to the caller, and the
	 * connection is closed before this method returns.
	 */
	public Node getLogInfo(Datasource ds, String tableName) throws SQLException {

		// The element name log_loaded differs from the log_loading_ names that getLoadingFileInfo
		// produces.
		Node logNode = new Node("log_loaded");

		String internalLog = "select * from " + tableName;
		Connection conn = ds.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(internalLog);
			rs = ps.executeQuery();

			while (rs.next()) {
				String logInfo = rs.getString(2);
				Date logDate = rs.getDate(3);

				Node record = new Node("record");
				record.putAttribute("message", logInfo);
				// java.sql.Date.toString() gives yyyy-mm-dd, the same day-only form that
				// getLoadingFileInfo uses.
				record.putAttribute("date", logDate.toString());

				logNode.addChild(record);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			conn.close();
		}

		return logNode;
	}

	/**
	 * Lists the entry names in a patches folder that sits beside the renrevia folder under
	 * rootURL; a missing folder yields an empty patch node.
	 */
	public Node getPatches() {
		Node patchNode = new Node("patch");

		File patchFolder = new File(rootURL
				+ System.getProperty("file.separator") + "patches");
		if (!patchFolder.exists()) {
			Execution.context().log().event(1, "Can't find patch folder!");
			return patchNode;
		}

		// listFiles returns directories as well as files, and in no guaranteed order, so each
		// entry becomes a file child in that order.
		File[] patches = patchFolder.listFiles();

		for (int i = 0; i < patches.length; i++) {
			Node patchElement = new Node("file");
			patchElement.setText(patches[i].getName());
			patchNode.addChild(patchElement);
		}

		return patchNode;
	}
	
	/**
	 * Standalone entry point that builds a single info snapshot file; it needs a working execution
	 * context.
	 */
	public static void main(String args[]) {
		InfoCollector ic = new InfoCollector();
		ic.getInfo();
	}

}
