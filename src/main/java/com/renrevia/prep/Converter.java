package com.renrevia.prep;

import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Abstract base class for Converter implementations.
 *
 */
public abstract class Converter implements IPrepConstants, ILogConstants {

	/** The converter's configured name */
	protected String name;

    /** Set of registered document types */
    private Collection types;

    /** document temporary processing file 
     *  directory */
    protected String tempDirName;

    /** The map of registered input-output type mappings. */
    private Map ioMappings;
    
    /**
     * When true, callers may keep temporary files instead of deleting them; this class only stores
     * the flag.
     */
    private boolean preserve;
    /**
     * Upper bound on conversion errors; zero or a negative value means no limit, as shouldProcess
     * treats it.
     */
    private int MAX_ERRORS;
    
    protected String resourceLocation = null;

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public boolean preserve() {
        return preserve;
    }

    public void setPreserve( boolean preserve )
    {
        this.preserve = preserve;
    }

    public String getResourceLocation() {
    	return resourceLocation;
    }
    
    public void setResourceLocation( String resourceLocation )
    {
    	this.resourceLocation = resourceLocation;
    }

    /**
     * Returns the resolved data path set by setTempDirectory, or null if it was never called.
     */
    public String getTempDirectory() {
        return tempDirName;
    }

    /**
     * The argument is resolved through the data path before use, so a relative name lands under
     * the data directory. Missing directories are created and the creation logged; a failed mkdirs
     * is not checked.
     */
    public void setTempDirectory( String tempDirName )
    {
        tempDirName = Execution.context().getDataPath( tempDirName );
        File tempDir = new File( tempDirName );
        if( !tempDir.isDirectory() )
        {
            tempDir.mkdirs();
            Execution.context().log()
                .event( LOG_EVENT, PREP_CREATE_TEMP_DIRECTORY, new Object[] { name, tempDirName } );
        }
        this.tempDirName = tempDirName;
    }

    protected void setIOMappings( Map mappings )
    {
        this.ioMappings = mappings;
    }

    /**
     * Throws NullPointerException until setIOMappings has supplied a map. The returned key set is
     * a view of the live mapping.
     */
    public Collection getRegisteredDocumentTypes()
    {
        return ioMappings.keySet();
    }

    /**
     * Return the DocumentType to which an input DocumentType is converted.
     *
     * @param type the DocumentType from which conversion is taking place.
     * @throws ConverterException If the supplied DocumentType is not handled by this Converter.
     */
    public DocumentType returns( DocumentType type ) throws ConverterException
    {
        // Checking containsKey first lets an unhandled type raise a ConverterException instead of
        // yielding null.
        if (! ioMappings.containsKey( type ))
            throw new ConverterException( PREP_UNHANDLED_DOCUMENT_TYPE, new String[] { name, type.getName() } );

        return (DocumentType) this.ioMappings.get( type );
    }

    protected void setMaxErrors( int maxErrors )
    {
        this.MAX_ERRORS = maxErrors;
    }

    /**
     * Returns false once the error count has reached the max error count,
     * to indicate that conversion should NOT be tried.
     */
    private static final boolean shouldProcess( int maxErrors, int errCount )
    {
        // Example: maxErrors 3 allows processing at error counts 0, 1 and 2 and stops at 3.
        if( maxErrors < 1 )
        {
            // no max error limit specified
            return true;
        }
        return ( maxErrors > errCount );
    }

    /**
     * Only the types collection is released; the I/O mappings stay in place.
     */
    private void cleanup()
    {
        if (this.types != null)
        {
            this.types.clear();
            this.types = null;
        }
    }

    /**
     * Applies converter-specific configuration; the default does nothing.
     */
    protected void config( Map config ) throws Exception {
    	// subclasses override
    }

    public void destroy()
    {
        cleanup();
        Execution.context().log().event( LOG_EVENT, PREP_DESTROY_CONVERTER, name );
    }


    /*
     * Temporary input file, placed under a per-collection subdirectory
     */
    public File getTempInputFile( Document doc,
                                  DocumentType docType )
    {
        return getTempFile( tempDirName, doc, docType.getName(), ".in" );
    }
    /*
     * Temporary output file, placed under a per-collection subdirectory
     */
    public File getTempOutputFile( Document doc,
                                   DocumentType docType)
    {
        return getTempFile( tempDirName, doc, docType.getName(), ".out" );
    }

    /**
     * Builds the temporary file for a document inside a subdirectory named
     * after the document's collection, creating that subdirectory if needed.
     */
    protected static final File getTempFile( String tempDirName,
                                             Document doc,
                                             String docType,
                                             String fileExt )
    {
        // Example: UUID "abc", type "html" and ".in" give "abc.html.in" under
        // tempDir/collectionName.
        String filename = doc.getUUID() + '.' + docType + fileExt;
        File collDir = new File( tempDirName, doc.getCollection().getName() );
        if( !collDir.isDirectory() )
            collDir.mkdirs();

        return new File( collDir, filename );
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    /**
     * Converts the given input file of a Document as one step of a
     * conversion chain.
     *
     * @param doc Document to perform the conversion on.
     * @param inputFile File to perform the conversion on.
     * @param docType type of the input.
     * @return File Returns the processed file.
     * @throws ConverterException Thrown if a conversion error.
     */
    public abstract File chain(
        final Document doc, final File inputFile, DocumentType docType )
        throws ConverterException;

    /**
     * Converts the given Document.
     *
     * @param doc Document to perform the conversion on.
     * @return File The converted file.
     * @throws ConverterException Thrown if a conversion error.
     */
    public abstract File convert( Document doc ) throws ConverterException;
}
