/*
 * Shared constants for the preparation package: the default character encoding and the event codes
 * passed to the logger and to ConverterException. Converter and ConverterController implement this
 * interface, so their code names these codes without qualification, as setTempDirectory does when
 * logging PREP_CREATE_TEMP_DIRECTORY.
 */
package com.renrevia.prep;

import com.renrevia.content.CharacterEncoding;

public interface IPrepConstants
{
    /**
     * Computed once, when the interface is initialized, from the name of CharacterEncoding's UTF-8
     * instance rather than written as a literal.
     */
    public static final String DEFAULT_ENCODING
        = CharacterEncoding.UTF_8().getName();

    /* event codes */
	public static final String PREP_DEBUG = "PREP_DEBUG";
	/**
	 * Each event code's value is identical to its constant name, so a code seen in a log or
	 * exception message leads straight back to its identifier here.
	 */
	public static final String PREP_INFO = "PREP_INFO";
	public static final String PREP_WARN = "PREP_WARN";
	public static final String PREP_ERROR = "PREP_ERROR";
	public static final String PREP_EXCEPTION = "PREP_EXCEPTION";
	public static final String PREP_BEGIN = "PREP_BEGIN";
	public static final String PREP_COMPLETE = "PREP_COMPLETE";
    public static final String PREP_FAIL = "PREP_FAIL";
    public static final String PREP_COLLECTION = "PREP_COLLECTION";
    public static final String PREP_COLLECTION_UNAVAIL = "PREP_COLLECTION_UNAVAIL";
    public static final String PREP_CONFIG_ERROR = "PREP_CONFIG_ERROR";
    public static final String PREP_TIMING = "PREP_TIMING";
    public static final String PREP_RATE = "PREP_RATE";
    public static final String PREP_SKIP_DOCUMENT = "PREP_SKIP_DOCUMENT";
	public static final String PREP_SKIP_DOCUMENT_NO_CONVERTER = "PREP_SKIP_DOCUMENT_NO_CONVERTER";
    public static final String PREP_SERVER_STARTUP = "PREP_SERVER_STARTUP";
	public static final String PREP_SERVER_SHUTDOWN = "PREP_SERVER_SHUTDOWN";
	public static final String PREP_DOC_NULL_INPUTSTREAM = "PREP_DOC_NULL_INPUTSTREAM";
	public static final String PREP_CONVERTED_OUTPUT_FILE = "PREP_CONVERTED_OUTPUT_FILE";
	public static final String PREP_DOCUMENT_CONVERTED = "PREP_DOCUMENT_CONVERTED";
	public static final String PREP_DOCUMENT_NOT_CONVERTED = "PREP_DOCUMENT_NOT_CONVERTED";
	/**
	 * Logged by Converter.destroy, after it clears its type set, with the converter name as the
	 * only argument.
	 */
	public static final String PREP_DESTROY_CONVERTER = "PREP_DESTROY_CONVERTER";
	public static final String PREP_TEMP_OUTPUTFILE = "PREP_TEMP_OUTPUTFILE";
	public static final String PREP_TEMP_INPUTFILE = "PREP_TEMP_INPUTFILE";
	public static final String PREP_TEMP_DIRECTORY_EXISTS = "PREP_TEMP_DIRECTORY_EXISTS";
    /**
     * Logged by Converter.setTempDirectory only when the directory was not already present, with
     * the converter name and the resolved path as its two arguments.
     */
    public static final String PREP_CREATE_TEMP_DIRECTORY = "PREP_CREATE_TEMP_DIRECTORY";
    public static final String PREP_ENCODE = "PREP_ENCODE";
    public static final String PREP_UNKNOWN_DOC = "PREP_UNKNOWN_DOC";
    public static final String PREP_SEPARATOR = "PREP_SEPARATOR";
    public static final String PREP_CONVERT_DOC = "PREP_CONVERT_DOC";
    public static final String PREP_CONVERT_DOCUMENT = "PREP_CONVERT_DOCUMENT";
	public static final String PREP_LEGACY_PERL_SCRIPT_FAILURE = "PREP_LEGACY_PERL_SCRIPT_FAILURE";
	public static final String PREP_WRITE_TO_DISK = "PREP_WRITE_TO_DISK";
	public static final String PREP_ENCODE_TO_DISK = "PREP_ENCODE_TO_DISK";
	public static final String PREP_CONNECT_TO_SERVER = "PREP_CONNECT_TO_SERVER";
	public static final String PREP_NOT_CONVERTING_DOC = "PREP_NOT_CONVERTING_DOC";
	public static final String PREP_CONTAINS_BINARY_CHARS = "PREP_CONTAINS_BINARY_CHARS";
	public static final String PREP_ENCODE_DOCTYPE = "PREP_ENCODE_DOCTYPE";
	public static final String PREP_GOOD_CHAR_NUM_VALUE = "PREP_GOOD_CHAR_NUM_VALUE";
	public static final String PREP_CONFIG_VALUE = "PREP_CONFIG_VALUE";
	public static final String PREP_ID_MESSAGE = "PREP_ID_MESSAGE";
	public static final String PREP_SESSION_FAILURE = "PREP_SESSION_FAILURE";
	public static final String PREP_COMMAND = "PREP_COMMAND";
	public static final String PREP_COMMAND_FAILED = "PREP_COMMAND_FAILED";
	public static final String PREP_SOCKET_WRITE = "PREP_SOCKET_WRITE";
    public static final String PREP_SOCKET_READ = "PREP_SOCKET_READ";
    public static final String PREP_CLOSE_SOCKET = "PREP_CLOSE_SOCKET";
    public static final String PREP_OPEN_SOCKET = "PREP_OPEN_SOCKET";
    public static final String PREP_DOC_COUNT = "PREP_DOC_COUNT";
    public static final String PREP_READ_FILE = "PREP_READ_FILE";
    public static final String PREP_CHARSET_ENCODING = "PREP_CHARSET_ENCODING";
    public static final String PREP_CONVERTER_NOT_CONFIGURED = "PREP_CONVERTER_NOT_CONFIGURED";
    /**
     * Thrown by Converter.returns when the type has no entry in the mapping table; its arguments
     * are the converter name and the type's name.
     */
    public static final String PREP_UNHANDLED_DOCUMENT_TYPE = "PREP_UNHANDLED_DOCUMENT_TYPE";
    /**
     * Thrown by ConverterController while building mappings when a configured input is the same
     * DocumentType as its output, unless that type is DTDXML.
     */
    public static final String PREP_DOCTYPE_IO_LOOP = "PREP_DOCTYPE_IO_LOOP";
    public static final String PREP_CONVERTER_FAILURE = "PREP_CONVERTER_FAILURE";
    public static final String PREP_NO_REGISTERED_CONVERTER = "PREP_NO_REGISTERED_CONVERTER";
    public static final String PREP_FORCE_FULL = "PREP_FORCE_FULL";
    
    public static final String PREP_STELLENT_PROCESS_FAILURE = "PREP_STELLENT_PROCESS_FAILURE";

    public static final String PREP_PDFBOX_PROCESS_FAILURE = "PREP_PDFBOX_PROCESS_FAILURE";
    public static final String PREP_PDFBOX_CONVERTER_FAILURE = "PREP_PDFBOX_CONVERTER_FAILURE";
}
