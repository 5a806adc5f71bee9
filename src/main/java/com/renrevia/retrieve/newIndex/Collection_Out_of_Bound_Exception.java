package com.renrevia.retrieve.newIndex;

/**
 * Unstructured data exception for an access outside the bounds of a collection.
 */
public class Collection_Out_of_Bound_Exception extends UnstructuredDataException {
	/**
	 * The same value is used by the sibling collection exception.
	 */
	private static final long serialVersionUID = 8100L;

	/**
	 * This empty entry point does nothing when run.
	 */
	public static void main( String[] args ) {
	} //:~

	/**
	 *	Constructor for standard reaction to the exception.
	 *	@param args the parameters needed for logging and backend function.
	 *	@param thrown any chained error history.
	 */
	public Collection_Out_of_Bound_Exception( Object[] args, Throwable thrown ) {
		// Every constructor passes its arguments unchanged to UnstructuredDataException.
		super( args, thrown );
	}

	/**
	 *	Override constructor if you are only concerned with exception id.
	 *  Will be used when logging the exception with message code.
	 *	@param exId id of the exception used for locateing the built-in ex msg.
	 */
	public Collection_Out_of_Bound_Exception( String exId ) {
		// The id selects the built-in message that is used when the exception is logged.
		super( exId );
	}

	/**
	 *	Constructor for talkback from the exception
	 *	@param exId id of the exception used for locateing the built-in ex msg.
	 *	@param args the parameters needed for logging and backend function.
	 */
	public Collection_Out_of_Bound_Exception( String exId, Object[] args ) {
		super( exId, args );
	}

	/**
	 *	Override constructor for exception parameters call.
	 *  Will be used when logging the exception with message code.
	 *	@param exId id of the exception used for locateing the built-in ex msg.
	 *	@param thrown any chained error history.
	 *	@param args the parameters needed for logging and backend function.
	 */
	public Collection_Out_of_Bound_Exception( String exId, Object[] args, Throwable thrown ) {
		super( exId, args, thrown );
	}

	/**
	 *	Override constructor if you are only concerned with exception message.
	 *  Will be used when logging the exception with message code.
	 *	@param msg detail message of this exception.
	 *	@param thrown any chained error history.
	 */
	public Collection_Out_of_Bound_Exception( String msg, Throwable thrown ) {
		// A plain message, used in place of an exception id.
		super( msg, thrown );
	}

	/**
	 *	Override constructor if you are only concerned with thrown exception.
	 *  Will be used when logging the exception with message code.
	 *	@param thrown any chained error history.
	 */
	public Collection_Out_of_Bound_Exception( Throwable thrown ) {
		super( thrown );
	}
}
