package com.renrevia.util;

import com.renrevia.config.controllers.PasswordController;
import com.renrevia.infra.security.IQEncryptionSHA256;
import com.renrevia.infra.security.OKResourceEncryption;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Re-encrypts the passwords of the latest search configuration file into a new
 * configuration file and registers it in index.xml.
 */
public class ConfigTo256 {

	/**
	 * Exit codes: -1 environment missing, -2 config directory missing, -3 rewrite failed, -4 or -5
	 * index.xml update failed. With no numbered file present nothing is done and the exit is
	 * normal.
	 */
	public static void main(String[] args) throws Exception {

		// it is assumed that the environment is set up and the latest config file is
		// called 'N.xml' where N is the largest such integer; the new one will be
		// 'N+1.xml', and the index.xml file must be updated with an appropriate entry
		
		// make sure the Installation environment is set
			String installDir = System.getenv("INSTALL_DIR");
			String instance = System.getenv("INSTANCE");
			String environment = System.getenv("ENVIRONMENT_ROLE");
		if (installDir != null && instance != null && environment != null) {
			// find the config file directory
			String configDirPath = installDir + "/instances/" + instance + "/" + environment + "/content/data/config/default/";
				configDirPath = configDirPath.replace('/',File.separatorChar);
			File configDir = new File(configDirPath);
			if (configDir.isDirectory()) {
				File[] configFiles = configDir.listFiles();
				File latestConfigFile = null;
				// find the 'N.xml' file with the largest N
				int fileCount = configFiles.length;
				// Starting at 0 means only files numbered 1 or higher are candidates.
				int maxFileNo = 0;
				for (int i = 0; i < fileCount; i++) {
					File configFile = configFiles[i];
					if (configFile.isFile()) {
						String fileName = configFile.getName();
						if (fileName.endsWith(".xml")) {
							//parse the file name to see if it is a number
							String numberString = fileName.substring(0, fileName.length()-4);
							try {
								int fileNo = Integer.parseInt(numberString);
								if (fileNo > maxFileNo) {
									maxFileNo = fileNo;
									latestConfigFile = configFile;
								}
							} catch (NumberFormatException nfex) {
								//ignored -- this is expected!
							}
						}	
					}
				}
				if (latestConfigFile != null) {
					String charsetName = "UTF-8";
					
					// The new file takes the next number, e.g. 12.xml becomes 13.xml; an existing
					// 13.xml would be overwritten.
					String newFileName = Integer.toString(++maxFileNo) + ".xml";
					// open a file for output
					File newConfigFile = new File(configDirPath + newFileName);
					
					// open a reader for the old config file
						InputStreamReader inputReader = new InputStreamReader(new FileInputStream(latestConfigFile),charsetName);
						BufferedReader br = new BufferedReader(inputReader);

					// open an output stream for the new config file
						OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(newConfigFile),charsetName);
						PrintWriter printWriter = new PrintWriter(outputWriter,true);
					
					String line = null;
					String oldPassword = null;
					String newPassword = null;
					
					int lineCount = 0;
					int startTagIndex = 0;
					int endTagIndex = 0;
					int passwordIndex = 0;
					
					try {
						while ((line = br.readLine()) != null) {
							lineCount++;
							startTagIndex = line.indexOf("<password>");
							if (startTagIndex >= 0) {
								// 10 is the length of "<password>", so the value starts right
								// after the tag.
								passwordIndex = startTagIndex + 10;
								endTagIndex = line.indexOf("</password>");
								if (endTagIndex > startTagIndex) {
									oldPassword = line.substring(passwordIndex, endTagIndex).trim();
									if (oldPassword.length() > 0) {
										// get the new version
											newPassword = PasswordController.reencrypt(oldPassword);
											// An unchanged result from reencrypt means the value
											// was not converted; it is then tested for being
											// SHA256 already.
											if (newPassword.equals(oldPassword)) {
												// check for SHA256
												String text = IQEncryptionSHA256.decrypt(oldPassword);
												// now re-encrypt it
												String text256 = IQEncryptionSHA256.encrypt(text);
												// A value that decrypts and re-encrypts to itself is
												// treated as SHA256 and gets resource encryption
												// instead.
												if (oldPassword.equals(text256)) {
													// it came out the same -- it must be SHA256 already, so encrypt it with the resource encryption instead
													newPassword = OKResourceEncryption.encryptResource(text);
												}
											}
										// Only changed passwords are spliced back, so text around
										// the tags is kept.
										if (!newPassword.equals(oldPassword)) {
											// reassemble the line
											line = line.substring(0, passwordIndex) + newPassword + line.substring(endTagIndex);
										}
									}
								} else {
									// The password must sit on one line with both tags; otherwise
									// the line is copied unchanged and processing continues.
									System.err.println("ERROR: line " + lineCount + " -- <password> tag without </password> tag on the same line");
								}
							}
							// always output the line to the new file
							printWriter.println(line);
						}
						// close the files
						printWriter.close();
						try {
							br.close();
						} catch (IOException ioex) {
							//ignored in this case
						}
						// The index is updated only after the new file is fully written and
						// closed; its modification time becomes the entry name.
						updateIndexXml(configDirPath,newFileName, Long.toString(newConfigFile.lastModified()));
					} catch (Exception ex) {
						// close the streams
						printWriter.close();
						try {
							br.close();
						} catch (IOException ioex) {
							//ignored -- only in case of exception
						}
						// delete the new config file if it is there
						newConfigFile.delete();
						ex.printStackTrace();
						System.err.println("*** ERROR: Exception while upgrading config file -- " + ex.getMessage());
						System.err.println("           Upgrade aborted.  New file deleted.");
						// The partial new file is deleted before exiting, so a failed run leaves
						// no numbered file behind.
						System.exit(-3);
					}
					
				}
			} else {
				//input directory not found
				System.err.println("*** ERROR: Search configuration file directory '" + configDirPath + "' NOT FOUND!");
				System.exit(-2);
			}
		} else {
			//installation environment is not set up
			System.err.println("*** ERROR: INSTALL_DIR, INSTANCE, or ENVIRONMENT_ROLE environment variable is not defined!\n\tThis command must be run from an ICE environment!");
			System.exit(-1);
		}

	}

	private static void updateIndexXml(String pConfigDirPath, String pNewFileName, String pNewFileID) {

		try {
			String indexFilePath = pConfigDirPath + File.separator + "index.xml";
			String charsetName = "UTF-8";
			Reader fr = new BufferedReader(new InputStreamReader(new FileInputStream(indexFilePath), charsetName));
			Document document = XMLUtil.readXML(fr);
			if (document != null) {
				Element rootElement = document.getDocumentElement();
				NodeList nodeList = null;
				NodeList childList = rootElement.getChildNodes();
				Node entryNode = null;
				String nodeName = null;
				String entryID = null;
				int childCount = childList.getLength();

				// Scans every entry; the name kept is the last entry's, which becomes the parent
				// of the new one.
				for (int j = 0; j < childCount; j++) {
					Node childNode = childList.item(j);
					nodeName = childNode.getNodeName();
					if (nodeName.equals("entry")) {
						entryNode = childNode;
						nodeList = entryNode.getChildNodes();
						if (nodeList != null) {
							int nodeCount = nodeList.getLength();
							for (int k = 0; k < nodeCount; k++) {
								childNode = nodeList.item(k);
								NodeList valueNodes = childNode.getChildNodes();
								nodeName = childNode.getNodeName();
								if (nodeName.equals("name")) {
									//remember the name of the entry
									entryID = valueNodes.item(0).getNodeValue();
								}
							}
						}
					}
				}	//for each child node
				
				if (entryNode != null && entryID != null) {
					Element newEntryNode = document.createElement("entry");
					Element newNameNode = document.createElement("name");
					Element newParentNode = document.createElement("parent");
					Element newFileNode = document.createElement("file");
					newNameNode.appendChild(document.createTextNode(pNewFileID));
					newParentNode.appendChild(document.createTextNode(entryID));
					newFileNode.appendChild(document.createTextNode(pNewFileName));
					newEntryNode.appendChild(newNameNode);
					newEntryNode.appendChild(newParentNode);
					newEntryNode.appendChild(newFileNode);
					// Inserting before null appends the new entry at the end of the root.
					rootElement.insertBefore(newEntryNode, null);
					
					// now write the new index file
					File newIndexFile = new File(pConfigDirPath+"tempindex.xml");
					XMLUtil.writeXML(document, newIndexFile);
					
					// delete the old index.xml file
					File oldIndexFile = new File(indexFilePath);
					// Between this delete and the rename there is no index.xml; a failure of
					// either ends the update with an error.
					if (!oldIndexFile.delete()) {
						throw new IOException("could not delete " + indexFilePath);
					}
					
					// rename the temp file to be the new index.xml file
					if (!newIndexFile.renameTo(oldIndexFile)) {
						throw new IOException("could not rename " + newIndexFile.getPath() + " to " + indexFilePath);
					}
					
				} else {
					System.err.println("*** ERROR: Update of index.xml failed -- No Config File Entries!");
					System.exit(-5);
				}
			} //else null document -- document read failed

		} catch (Exception ex) {
			System.err.println("*** ERROR: Update of index.xml failed -- " + ex.getMessage());
			System.exit(-4);
		}
	}
}
