/*
 * Turns one stored log file into a readable text file. A LogFileReader walks the input block by
 * block, and each block's messages are written through a TextFileStoreWriter set to conversion
 * mode, between start and finish banners. The constructor opens both reader and writer, and
 * convert closes both at its end.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.ConsoleStoreWriter;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.TextFileStoreWriter;

import java.io.File;
import java.util.ArrayList;

public class LogFileConverter
{
    
    static {
        String version = new String("$Id: LogFileConverter.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }
    
    
    
    LogFileReader reader;
    ConsoleStoreWriter writer = null;
    LogStoreContext context;
    File inFile;
   
    
    
    
    
    public LogFileConverter(File inFile, File outFile, LogStoreContext context)
    {
        this.reader = new LogFileReader(inFile, context);
        this.inFile = inFile; 
        // The writer works in outFile's parent directory, with the event database version read
        // from the input. It is rotated to the input file before any output is written.
        writer = new TextFileStoreWriter(outFile.getParentFile(), 
                                         this.reader.getEventDbVersion(),  
                                         outFile,
                                         context.getStoreUtils(),
                                         "default");
        ((TextFileStoreWriter)writer).setIsConversion();
        writer.rotate(inFile);
        // The field is set only after the writer is created, which is why the lines above use the
        // context parameter directly.
        this.context = context;
                                          
    }


    
    public void convert(boolean isDebug){
    	writer.writeString("############################################################"); 
        writer.writeString("CONVERTER: Starting Conversion of File: " + this.inFile.getName()); 
        writer.writeString("############################################################");
        writer.writeString(""); 
        writer.writeString("");
        writer.writeString("");
        writer.flush(); 
        BlockId block = reader.getFirstBlock();
        StoreUtils utils = this.context.getStoreUtils();
        ArrayList data = new ArrayList();
        int i =0;
        // The next block is fetched on both paths, so an unreadable block is skipped rather than
        // retried. Its error is written only in debug mode, and the shared data list is cleared
        // before each read.
        while(block!=null){
            i++; 
            if(isDebug){
                writer.writeString("CONVERTER:Block # = Block " + i);
            }
            data.clear();
            try{
                reader.readBlockData(block, data, -1L); 
            }catch(RuntimeException e){
                if(isDebug){
                    writer.writeString("CONVERTER:Error # = Block " + utils.getExceptionAsString(e));
                }
                block = reader.getNextBlock(block); 
                continue;             
            }
            block = reader.getNextBlock(block);            
            // Messages are written and flushed after each block that reads cleanly.
            utils.logMessagesWithContinue(this.reader.getEventDbVersion(), data, writer, true);
            writer.flush(); 
        }
        writer.writeString("############################################################");
        writer.writeString("CONVERTER: Finished Conversion of File: " + this.inFile.getName()); 
        writer.writeString("############################################################");
        writer.flush(); 
        writer.close();
        reader.close();       
    }
    
    /**
     * Returns the file the text writer is currently writing to.
     */
    public File getCurrectLogFile(){
        return ((TextFileStoreWriter)this.writer).getCurrentLogFile(); 
    }

    
    
    public static void main(String[] args)
    {
        
    }
}
