/*
 * Converts Office documents by sending them to a conversion server over a socket and writing the
 * reply to a temporary output file. config reads the host, port, optional config file path and
 * default extension. convert first copies the document's raw stream to a temporary input file,
 * while chain starts from an existing file; both then call process with mode 3. process writes a
 * length-prefixed header, then either streams the file bytes in chunks or sends file paths, and
 * finally waits for one integer from the server before closing the socket.
 */
package com.renrevia.prep.msoffice;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.infra.Execution;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.IPrepConstants;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Map;

public class MSOfficeConverterClient extends Converter
implements IContentLogConstants,
           IPrepConstants
{
  private static final String MSWORD_EXT       = "doc";
  private static final String MSEXCEL_EXT      = "xls";
  private static final String MSPOWERPOINTL_EXT= "ppt";

  private static String DEFAULT_EXT = MSWORD_EXT;

  String host;
  int port;

  String xmlConfig;
  String log;

  public void config(Map p)
  throws IOException
  {
    host = (String)p.get("host");
    // The port must be a numeric string; a missing or malformed value makes parseInt throw
    // NumberFormatException.
    port = Integer.parseInt((String)p.get("port"));

    String prop = (String)p.get("configFile");
    if(prop != null)
    {
      File f = new File(prop);
      if(!f.isFile())
      {
      }
      // The config path is stored in canonical form, so the server receives an absolute path.
      xmlConfig = f.getCanonicalPath();
    }

    prop = (String)p.get("defaultExt");
    // The field is static, so assigning it changes the default for every instance.
    if(prop != null)
      DEFAULT_EXT = prop;
  }

  public File chain(Document d, File infile, DocumentType type)
  throws ConverterException
  {
    DocumentType returnType = returns(type);
    File outfile = getTempOutputFile(d, returnType);
    Execution.context().log().event(4, "PREP_TEMP_OUTPUTFILE", new Object[]{this.name, outfile});
    // Any existing output file is removed before the conversion writes a new one.
    if (outfile.exists())
    	outfile.delete();
    String ext = getFileExtension(type);      
	process(ext, infile, outfile, 3, type);
    return outfile;
  }
  /**
   * Converts MSOffice documents in the following steps:
   * - writes the document's raw input stream to a temp file
   * - converts the file
   * - returns the converted output file
   */
  public File convert(com.renrevia.content.Document src)
  throws ConverterException
  {
    File infile = getTempInputFile(src, src.getDocType());
    // first write the file content to the temp input file
    if(infile.exists()) infile.delete();

    InputStream raw = null;
    try
    {
      try
      {
        // The RAW component is required: a store failure or a null stream stops the conversion
        // before any socket is opened.
        raw = src.getInputStream(com.renrevia.content.DataComponent.RAW);
      }
      catch(ContentStoreException cse)
      {
        throw new ConverterException(cse);
      }
      if(raw == null)
        throw new ConverterException("PREP_DOC_NULL_INPUTSTREAM", new Object[]{src.getUUID(),
                                                                    com.renrevia.content.DataComponent.RAW});

      try
      {
        FileUtils.copyStreamToFile(raw, infile);
      }
      catch(Exception e)
      {
        throw new ConverterException("DOC_DATA_DOES_NOT_EXIST", new Object[0], e);
      }
    }
    finally
    {
      // The raw stream is closed whether or not the copy succeeded.
      if (raw != null)
      {
        try {raw.close();} catch (IOException fe) {}
      }
    }

    DocumentType returnType = returns(src.getDocType());
    File outfile = getTempOutputFile(src, returnType);
    Execution.context().log().event(4, "PREP_TEMP_OUTPUTFILE", new Object[]{this.name, outfile});
    if (outfile.exists())
    	outfile.delete();
      
    String ext = getFileExtension(src.getDocType());      
	process(ext, infile, outfile, 3, src.getDocType());

    // Only the temporary input file is deleted; the output file is returned to the caller.
    infile.delete();
    infile = null;
    return outfile;
  }
  
  private static final String getFileExtension(DocumentType type)
  {
  	// Unknown types fall back to the Word extension, so this never returns null.
  	String ext = MSWORD_EXT;
  	if(type == DocumentType.MS_WORD)
  		ext = MSWORD_EXT;
  	else if(type == DocumentType.MS_POWERPOINT)
  		ext = MSPOWERPOINTL_EXT;
  	else if(type == DocumentType.MS_EXCEL)
  		ext = MSEXCEL_EXT;
  	return ext;
  }

  protected void process(String ext, File infile, File outfile, int mode, DocumentType type)
  throws ConverterException
  {
    Socket client = null;
    try
    {
      Execution.context().log().event(LOG_EVENT, "PREP_CONNECT_TO_SERVER", new Object[]{host, new Integer(port)});
      client = new Socket(host, port);
    }
    catch(Exception e)
    {
      throw new ConverterException(e);
    }

    DataOutputStream dos = null;
    DataInputStream  di  = null;
    try
    {
      dos = new DataOutputStream(client.getOutputStream());
      di = new DataInputStream(client.getInputStream());
      Execution.context().log().event(LOG_EVENT, "PREP_OPEN_SOCKET",
                                              new Object[]{this.name, host, new Integer(port)});
    }
    catch(Exception e)
    {
      try {client.close();} catch (IOException ce) {}
      throw new ConverterException(e);
    }

    try
    {
      // The header holds three strings in order (config path, log, temp directory), each sent as a
      // 4-byte length followed by its encoded bytes, with length 0 standing for null. For example,
      // a 12-byte path is sent as the int 12 followed by those 12 bytes.
      if(xmlConfig == null)
        dos.writeInt(0);
      else
      {
        byte[] buffer = xmlConfig.getBytes(IPrepConstants.DEFAULT_ENCODING);
        dos.writeInt(buffer.length);
        dos.write(buffer);
      }
      if(log == null)
        dos.writeInt(0);
      else
      {
        byte[] buffer = log.getBytes(IPrepConstants.DEFAULT_ENCODING);
        dos.writeInt(buffer.length);
        dos.write(buffer);
      }

      if(tempDirName == null) 
        dos.writeInt(0);
      else
      {
        byte[] buffer = tempDirName.getBytes(IPrepConstants.DEFAULT_ENCODING);
        dos.writeInt(buffer.length);
        dos.write(buffer);
      }
	  if(mode == 3)
	  {
	   
        dos.writeInt(mode);
     	// In mode 3 the extension bytes follow the mode directly, without a length prefix.
     	dos.write(ext.getBytes(IPrepConstants.DEFAULT_ENCODING));
		//writing input file to server
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream(infile));
		  
		byte[] chunk       = new byte[32768];
		int bytesRead = -1;
		 
		//sending data to server in chunks
		while((bytesRead = stream.read(chunk)) >= 0)
		{
			// Each chunk is framed as its byte count followed by that many bytes, at most 32768
			// per chunk, and the loop ends when read returns -1 at the end of the file.
			dos.writeInt(bytesRead);
  			dos.write(chunk, 0,  bytesRead);
  		    dos.flush();
		}
		stream.close();
        //-1 marks the end of the data
        dos.writeInt(-1);
		dos.flush();
		
		OutputStreamWriter output = null;  	     
		//reading from server and writing to output file    			
		char[] cbuf = new char[32768];
		//reading data sent from server in chunks	
		try {
  			 if (!outfile.exists())
  			 {
               outfile.createNewFile();
  			 }
  			 output = new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8");
  			 // The reply uses the same framing: an int count followed by that many bytes, ending
  			 // at -1. Zero-length frames write nothing.
  			 while((bytesRead = di.readInt()) != -1)
             {
                 if(bytesRead > 0)
                 {
                     di.readFully(chunk, 0, bytesRead);
                     InputStreamReader reader = null;
                     // Word replies are decoded as windows-1252 and all others as UTF-8, while the
                     // output file is always written in UTF-8.
                     if (type.equals(DocumentType.MS_WORD))
    	                    reader = new InputStreamReader(new ByteArrayInputStream(chunk, 0, bytesRead),  "windows-1252");
                     else
                            reader = new InputStreamReader(new ByteArrayInputStream(chunk, 0, bytesRead), "UTF-8");  
                     bytesRead = reader.read(cbuf,0,cbuf.length);
  			         output.write(cbuf, 0, bytesRead);
                 }
             }
  		}
  		catch(IOException e)
  		{
  		  	// An IOException aborts the conversion, while any other exception is only logged and
  		  	// processing continues to the final read.
  		  	throw new ConverterException(e);
  		}
        catch (Exception e)
        {
              Execution.context().log().event(LOG_ERROR, "PREP_EXCEPTION", e);
        }
  
  		finally
  		{      
	        if (output != null)
  		{
  			try {output.close();} catch (IOException fe) {}
  		}      		            
  		Execution.context().log().event(LOG_EVENT, "PREP_WRITE_TO_DISK", new Object[]{outfile});
  		Execution.context().log().event(LOG_EVENT, "PREP_SOCKET_READ",
                                          new Object[]{this.name, host, new Integer(port)});    		    
  		}
      } 
	  else
	  {
        // In modes other than 3, the input file's canonical path is sent as a length-prefixed
        // string, and only modes 0 and 10 also send the output path.
        dos.writeInt(mode);
		byte[] buffer = infile.getCanonicalPath().getBytes(IPrepConstants.DEFAULT_ENCODING);
        dos.writeInt(buffer.length);
        dos.write(buffer);
        if(mode==0 || mode==10)
        {
            buffer = outfile.getCanonicalPath().getBytes(IPrepConstants.DEFAULT_ENCODING);
            dos.writeInt(buffer.length);
            dos.write(buffer);
        }  	   
	  	dos.flush();
	  }
	  
    }
    catch (Exception e) 
	{
		// The socket is closed before the exception is rethrown, because the close step at the end
		// of the method is not reached.
		try {client.close();} catch (IOException ce) {}
		throw new ConverterException(e);
	} 
    finally
    {
      Execution.context().log().event(LOG_EVENT, "PREP_SOCKET_WRITE",
                                                new Object[]{this.name, host, new Integer(port)});
    }
    
    try
    {
      // The server's final int is read and its value ignored. The read blocks until the server
      // answers, so process returns only after that reply.
      di.readInt();
    }
    catch(Exception e)
    {
      try {client.close();} catch (IOException ce) {}
      throw new ConverterException(e);
    }
    finally
    {
      Execution.context().log().event(LOG_EVENT, "PREP_SOCKET_READ",
                                               new Object[]{this.name, host, new Integer(port)});
    }

    try
    {
      client.close();
    }
    catch(Exception e)
    {
      throw new ConverterException(e);
    }
    finally
    {
      Execution.context().log().event(LOG_EVENT, "PREP_CLOSE_SOCKET",
                                              new Object[]{this.name, host, new Integer(port)});
    }
  }
}
