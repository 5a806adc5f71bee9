/*
 * Merges property bundles from a patch directory into an edition directory. The constructor finds
 * the default bundle (name containing "_i18n.properties") and the localized bundles (containing
 * "_i18n_"), and for each one writes a new edition file holding that bundle's text followed by the
 * matching plain file from the patch directory. getFileText supplies each file's text. Any
 * exception inside the try prints a failure message and skips the remaining bundles.
 */
package com.renrevia.merger;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class PropertyMerger {
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	public PropertyMerger(String proPatchPath, String editionHome){
		File propatchDir 		 = new File(proPatchPath);
		File[] i18nNameFiles 	 = propatchDir.listFiles(new FileFilter("_i18n_"));	
		// This runs before the try, so a missing directory or a missing default bundle throws out
		// of the constructor instead of printing the failure message.
		File enFile  	         = propatchDir.listFiles(new FileFilter("_i18n.properties"))[0];	
		String enFileName  		 = enFile.getName();
		String suffix			 = enFileName.substring(enFileName.lastIndexOf("_"));
		// For "app_i18n.properties" the base name is "app", so the plain file is "app.properties".
		String beginName 		 = enFileName.substring(0,enFileName.indexOf("_"));	
		File originFile 		 = new File(proPatchPath+FILE_SEPARATOR+beginName+".properties");
		File toFile             = new File(editionHome+FILE_SEPARATOR+beginName+".properties");	

		try{
			System.out.println("[Merge Tool] Begin merge:");
			System.out.println("[Merge Tool] Merge "+enFile+ " into "+ toFile);
			BufferedWriter out = null;
			// Deleting and recreating the file means the append-mode writer starts from an empty
			// file.
			toFile.delete();
			toFile.createNewFile();
			out = new BufferedWriter(new FileWriter(toFile,true));
			out.write(getFileText(enFile));			
			out.write(getFileText(originFile));	
			out.close();
			if(i18nNameFiles.length<=0){	
				System.out.println("[Merge Tool] End. ");
				return;
			}
			for(int i =0 ;i< i18nNameFiles.length;i++){	
				// For "app_i18n_fr.properties" the suffix is "_fr.properties", so the target file
				// is "app_fr.properties".
				suffix       = i18nNameFiles[i].getName().substring(i18nNameFiles[i].getName().lastIndexOf("_"));
				String destFilePath= editionHome+FILE_SEPARATOR+beginName+suffix;			
				toFile= new File(destFilePath);
				toFile.delete();
				toFile.createNewFile();
				System.out.println("[Merge Tool] Merge "+ i18nNameFiles[i] + " into "+ toFile);
				out= new BufferedWriter(new FileWriter(toFile,true));
				out.write(getFileText(i18nNameFiles[i]));
				originFile = new File(proPatchPath+FILE_SEPARATOR+beginName+suffix);
				if(originFile.exists()){
					out.write(getFileText(originFile));
				} 
				
				out.close();
			}		
			System.out.println("[Merge Tool] Merge Successful!");			
		}
		catch(Exception e){
			System.out.println("[Merge Tool] Merge failed!");
			e.printStackTrace();
		}
	}

	/**
	 * Reads in 1024-character chunks using the platform default charset. If the file can't be
	 * opened, the writer is never created and the method returns "".
	 */
	public String getFileText(File file){
		int readLength = -1;
		char[] buff = new char[ 1024 ];
		FileReader in = null;	
		CharArrayWriter writer = null;
		try{
			in = new FileReader( file );
			writer=new CharArrayWriter();
			while ( ( readLength = in.read( buff, 0, 1024 ) ) != -1 ){
				writer.write(buff,0,readLength);
			}
			in.close();
			writer.close();
		}
		catch ( IOException e ){
			e.printStackTrace();
		}
		finally	{
			try	{
				if(in != null){
					in.close();
				}
				if(writer != null){
					writer.close();
				}
			}
			catch ( IOException e ){
				e.printStackTrace();
			}		
		}
		return writer == null ? "" : writer.toString();
	}

	public static void main(String[] args){
		if(args.length == 2){
			new PropertyMerger(args[0], args[1]);		
		}
	}
	
	class FileFilter implements FilenameFilter{
		String filterName;
		public FileFilter(String name){
			this.filterName = name;
		}
		@Override
		public boolean accept(File dir, String name) {
			// The filter text can appear anywhere in the name, not only before the extension.
			if(name.endsWith(".properties") && name.indexOf(filterName)!=-1 ){
				return true;
			}
			else{
				return false;
			}
		}
	}
}
