/*
 * Appends one user operation (its name, a timestamp and an info file name) to user_operation.xml
 * below the product's parent folder, and creates a new document when no existing file is found.
 * The constructor caches that parent folder as rootURL, which is used for the write path, while
 * the read path is recomputed from the execution context on each call. Reading looks in
 * renrevia/ETLLogs first and then in renrevia, but writing targets ETLLogs. Each failure is logged
 * as a warning and reported by returning false.
 */
package com.renrevia.analytics;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ETLUserOperation implements IAnalyticsConstants, ILogConstants {
	
	/**
	 * Holds a stream only for the duration of one write; it is closed and cleared in the finally
	 * block.
	 */
	private FileOutputStream fos;
	private String rootURL;
	
	public ETLUserOperation () {
		File renreviaHome = Execution.context().getProductFile("");
		rootURL = renreviaHome.getParent();
		
	}
	
	/**
	 * Returns true only after the whole document has been written; every earlier exit returns
	 * false.
	 */
	public boolean userOperationRecorder(String uOperation, String infoFileName) {
		boolean success = false;
		
		Date now = new Date();
		// Fields run from year to seconds separated by underscores, so the stamps sort correctly
		// as text.
		String dateString = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(now);
		
		// This root is used only when no file exists; after a successful load it is replaced by a
		// root named operationInfo.
		Node operationInfo = new Node("userOperational");
		String userPath = Execution.context().getProductFile("").getParentFile() + System.getProperty("file.separator") + "renrevia" + System.getProperty("file.separator") + "ETLLogs" + System.getProperty("file.separator") + "user_operation.xml";
		
		File userOperationFile = new File(userPath);
		// The file under ETLLogs is looked for first, then the one directly in the renrevia folder.
		if (! userOperationFile.exists()) {
			//fall back to user_operation.xml directly in the renrevia folder
			userPath = Execution.context().getProductFile("").getParentFile() + System.getProperty("file.separator") + "renrevia" + System.getProperty("file.separator") + "user_operation.xml";
			userOperationFile = new File(userPath);
		}
		if(!userOperationFile.exists()) {
			Execution.context().log().event(WARNING,"Can't find old user_operation.xml file: "+ userOperationFile);
			Execution.context().log().event(WARNING,"Create a new user_operation.xml  " + userOperationFile);
			Node operation = new Node("operation");
			operation.putAttribute("operation", uOperation);
			Node date = new Node("date");
			date.putAttribute("date", dateString);
			Node infoFile = new Node("infoFile");
			infoFile.putAttribute("infoFile", infoFileName);
			// The three nodes are added as siblings, so one operation is stored as a consecutive
			// operation, date and infoFile triple rather than as one wrapping element.
			operationInfo.addChild(operation);
			operationInfo.addChild(date);
			operationInfo.addChild(infoFile);
		} else {
				NodeBuilder nb = new NodeBuilder();
				Node fileName = new Node("infoName");
				
				//first: load the existing user_operation.xml into the variable fileName
				try {
					// The parsed root of the existing document replaces the placeholder node; a
					// parse or open failure returns false before anything is written.
					fileName = (Node) nb.process(userOperationFile.toURI().toURL().openStream());
				} catch (MalformedURLException e) {						
					Execution.context().log().event(WARNING, "Can't build a node from the file:" + userOperationFile.getAbsolutePath());
					return success;
				} catch (NodeBuilderException e) {
					Execution.context().log().event(WARNING, "Can't build a node from the file:" + userOperationFile.getAbsolutePath());
					return success;
				} catch (IOException e) {
					Execution.context().log().event(WARNING, "Can't open the file:" + userOperationFile.getAbsolutePath());
					return success;
				}
				
				//append the latest operation to the loaded content
				try {
					Node operation = new Node("operation");
					operation.putAttribute("operation", uOperation);
					Node date = new Node("date");
					date.putAttribute("date", dateString);
					Node infoFile = new Node("infoFile");
					infoFile.putAttribute("infoFile", infoFileName);
					fileName.addChild(operation);
					fileName.addChild(date);
					fileName.addChild(infoFile);
					
					// The rebuilt root copies the loaded attributes and children under the name
					// operationInfo, so after an append the outer element on disk is operationInfo
					// whatever it was called when loaded.
					operationInfo = new Node("operationInfo", fileName.getAttributes(), fileName.getChildren());
				} catch (Exception e) {
					System.err.println("update user_operation.xml failed!");
					Execution.context().log().event(WARNING,"Update user_operation.xml failed! ", e);
					return success;
				}
			
			}
		try {
			// The write always targets ETLLogs, even when the file was read from the renrevia
			// folder.
			File file = new File (rootURL + System.getProperty("file.separator") + "renrevia" + System.getProperty("file.separator") + "ETLLogs" + System.getProperty("file.separator") + "user_operation.xml");
			File dic = new File (rootURL + System.getProperty("file.separator") + "renrevia" + System.getProperty("file.separator") + "ETLLogs");
			// The fallback to the renrevia folder runs only if mkdir throws; a false return from
			// mkdir leaves the target inside ETLLogs.
			if (!dic.exists ()){
				try{
					dic.mkdir();
				}catch(Exception e) {
					Execution.context().log().event(WARNING,"SA_LogFileCan't create ETLLogs subfolder,info.xml will be stored in renrevia folder.");
					file = new File(rootURL + System.getProperty("file.separator") + "renrevia" + System.getProperty("file.separator") + "user_operation.xml");
				}
			}
			if (!file.exists()) { 
				file.createNewFile();
			}
			// Opening the stream truncates the file, so each call rewrites the whole document, old
			// entries plus the new one.
			fos = new FileOutputStream(file);
			// Both parts are encoded as UTF-8, matching the encoding the header declares.
			fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
			fos.write(operationInfo.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Execution.context().log().event(WARNING,"Can't write to file!", e);
			return success;
		}catch (Exception e) {
			Execution.context().log().event(WARNING,"Update user_operation.xml failed! ", e);
			return success;
		} finally {
			// Closing here releases the stream on success and on each failure path, and clearing
			// the field keeps no stream between calls.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Execution.context().log().event(WARNING,"Can't close file!", e);
				}
				fos = null;
			}
		}
		
		success = true;
		return success;
	}
}
