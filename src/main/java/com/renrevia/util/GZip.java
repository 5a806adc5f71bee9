package com.renrevia.util;

import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class of static methods to perform gzip compression and uncompression.
 * 
 * @see #uncompress(File)
 * @see #compress(File)
 */
public class GZip {

    /**
     * Main method for commandline access.
     * 
     * @param args command ("-u", "--uncompress", "-c" or "--compress") followed by the input file
     */
    public static final void main( String[] args) {
        // Too few arguments or an unknown command prints usage and exits with -1. Exceptions from
        // compress or uncompress are only printed, so the process still ends normally.
        try {
            if( args.length < 2 ) {
                usage();
                System.exit( -1 );
            }
            
            String command = args[0];
            String file = args[1];
            
            if( command.equals( "-u" ) || command.equals( "--uncompress" ) ) {
                uncompress( new File( file ) );
                
            } else if ( command.equals( "-c" ) || command.equals( "--compress" ) ) {
                compress( new File( file ) );
                
            } else {
                usage();
                System.exit( -1 );
            }
        
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Helper method to generate commandline usage details.
     */
    public static final void usage() {
        System.out.println( "Usage: java GZip [ -u | -c ] <inputFile>" );
        System.out.println( "  -u, --uncompress   Uncompress the gzip'ed input file." );
        System.out.println( "  -c, --compress     Compress the input file using gzip compression." );
    }
    
    /**
     * Gzip compress <code>file</code>. The compressed file will have the same filename as the input file with ".gz"
     * appended.
     * 
     * @param file File to compress.
     * @throws IOException Thrown if the input file cannot be read or the compressed file is not writable.
     */
    public static final void compress( File file ) throws IOException {
        // For example "/tmp/a.txt" gives "/tmp/a.txt.gz". An existing output file is overwritten,
        // and the input is kept.
        File gzipFile = new File( file.getAbsolutePath() + ".gz" );
        FileInputStream is = null;
        GZIPOutputStream os = null;
        
        try {
            is = new FileInputStream( file );
            os = new GZIPOutputStream( new FileOutputStream( gzipFile ) );
            FileUtils.copyStream( is, os );
            // finish writes the gzip trailer inside the try, so a failure there reaches the caller
            // instead of being ignored at close.
            os.finish();
        
        } finally {
            // Close errors are ignored, and the input is closed before the output.
            try {
                if ( is != null ) {
                    is.close();
                }
            } catch ( IOException ignorable ) {
                // Ignore
            }
            
            try {
                if ( os != null ) {
                    os.close();
                }
            } catch ( IOException ignorable ) {
                // Ignore
            }
        }
    }

    /**
     * Uncompress gzip formatted file. The resulting file will have the same filename as the input file with
     * the ".gz" extension removed (if present).  If <code>gzipFile</code> does not contain a ".gz" extension then
     * a ".tmp" extension will be appended to result in a different output file name.
     * 
     * @param gzipFile File to uncompress.
     * @throws IOException Thrown if the input file cannot be read or the uncompressed file is not writable.
     */
    public static final void uncompress( File gzipFile ) throws IOException {
        // For example "x.gz" gives "x" and "x.bin" gives "x.bin.tmp". The match is case-sensitive,
        // so "x.GZ" gives "x.GZ.tmp".
        String path = gzipFile.getAbsolutePath();
        String target = path + ".tmp";
        
        if( path.endsWith( ".gz" ) ) {
            target = path.substring( 0, path.length() - 3 );
        }
        
        GZIPInputStream is = null;
        FileOutputStream os = null;
        
        try {
            is = new GZIPInputStream( new FileInputStream( gzipFile ) );
            // The GZIPInputStream constructor has already read the header, so non-gzip input fails
            // before the target file is created.
            os = new FileOutputStream( target );
            FileUtils.copyStream( is, os );
        
        } finally {
            try {
                if ( is != null ) {
                    is.close();
                }
            } catch ( IOException ignorable ) {
                // Ignore
            }
            
            try {
                if ( os != null ) {
                    os.close();
                }
            } catch ( IOException ignorable ) {
                // Ignore
            }
        }
    }
    
}
