/*
 * Command-line tool that writes AnalyticsVersion.xml, recording the fixed product version and
 * patch number along with the update SQL scripts found on disk. main puts getVersion's node and
 * getUpdateFiles' tree under one root, then writes an XML header followed by the tree to filePath.
 * getUpdateFiles checks updateScripts/type/schema/prefix for each combination of the fixed arrays.
 * All paths are relative, so they resolve against the working directory, which must contain the
 * com/renrevia tree.
 */
package com.renrevia.analytics;

import com.renrevia.util.xml.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GetAnalyticsInfoIntoXml {
	
	private String PRODUCT_VERSION = "8102";
	private String PATCH_NUMBER = "0";
	private String BASE_PATH = "./com/renrevia/util/sql/";
	private String[] type = {"search", "im"};
	private String[] schema = {"ods", "hierarchy", "star", "oltp"};
	private String[] prefix = {"oracle", "mssql", "derby"};
	private static String filePath = "./com/renrevia/util/sql/updateScripts/AnalyticsVersion.xml";
	
	private Node getVersion() {
		Node analytics_version = new Node("analytics_version");
		Node product_version = new Node("product_version");
		Node patch_number = new Node("patch_number");
		product_version.setText(PRODUCT_VERSION);
		patch_number.setText(PATCH_NUMBER);
		analytics_version.addChild(product_version);
		analytics_version.addChild(patch_number);
		return analytics_version;
	}
	
	/**
	 * Only schema folders that exist get a node, but every prefix under an existing schema gets
	 * one, left empty when its folder is missing or holds no matching script; every type node is
	 * added even when it has no schemas.
	 */
	private Node getUpdateFiles() {
		Node updateFileNamesNode = new Node("updatefiles");
		//construct a xml tree
		String updatePath = BASE_PATH + "updateScripts/";
		for(int i = 0; i < type.length; i++) {
			Node typeNode = new Node(type[i]);
			for(int j = 0; j < schema.length; j++) {
				File schemaFile = new File(updatePath + type[i] + "/" + schema[j]);
				if(schemaFile.exists()) {
					Node schemaNode = new Node(schema[j]);
					for(int k = 0; k < prefix.length; k++) {
						Node prefixNode = new Node(prefix[k]);
						File f = new File(updatePath + type[i] + "/" + schema[j] + "/" + prefix[k]);
						if (f.isDirectory()) {
							File[] updateFiles = f.listFiles();
							if(updateFiles.length > 0) {
								for(int m = 0; m < updateFiles.length; m++) {				
									Node file = new Node("file");
									String fileName = updateFiles[m].getName();
									// A name is listed only if it starts with "update" and ends
									// with ".sql", so "update01.sql" is kept and "create01.sql" is
									// skipped; the order follows listFiles, which is not sorted.
									if(fileName.startsWith("update") && fileName.endsWith(".sql")) {
										file.setText(fileName);
										prefixNode.addChild(file);
									}
								}
							}
						}
						schemaNode.addChild(prefixNode);
					}
					typeNode.addChild(schemaNode);
				}
			}
			updateFileNamesNode.addChild(typeNode);
		}
		return updateFileNamesNode;
	}
	
	
	public static void main(String[] args) throws IOException{
		File file = new File(filePath);
		if(!file.exists())
			file.createNewFile();
		Node root = new Node("root");
		GetAnalyticsInfoIntoXml gInfo = new GetAnalyticsInfoIntoXml();
		root.addChild(gInfo.getVersion());
		root.addChild(gInfo.getUpdateFiles());
		
		
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
		fos.write(root.toString().getBytes());
	}
	

}
