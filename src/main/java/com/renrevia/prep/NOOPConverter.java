package com.renrevia.prep;

import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;

import java.io.File;

/**
 * Converter that rejects every conversion request.
 *
 */
public class NOOPConverter extends Converter
{
    /**
     * This invocation should not occur.
     *
     * @param doc Document to perform the conversion on.
     * @throws ConverterException Always thrown.
     */
    @Override
    public File chain( final Document doc,
                       final File inputFile,
                       final DocumentType docType )
    throws ConverterException
    {
        // This event id is a literal, not one of the IPrepConstants codes.
        throw new ConverterException( "PREP_NOOP_CONVERTER_CALLED" );
    }

    /**
     * This invocation should not occur.
     *
     * @param doc Document to perform the conversion on.
     * @throws ConverterException Always thrown.
     */
    @Override
    public File convert( Document doc )
    throws ConverterException
    {
        // Every call fails, so this converter must never be selected for a document type it is
        // expected to convert.
        throw new ConverterException( "PREP_NOOP_CONVERTER_CALLED" );
    }

}
