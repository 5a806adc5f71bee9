package com.renrevia.infra.trnsp;

import com.renrevia.util.io.PositionedInputStream;

import java.io.File;
import java.io.InputStream;

/**
 * 
 * Provides streams to files held by file transfer nodes and access to
 * service data files.
 */
public interface FileStreamingHandler {

	/**
	 * Get the data file for the given service
	 * 
	 * @param serviceName
	 *            the service of which the datafile is formed from
	 * @return File the data file of the specified service name
	 */
	public File getServiceDataFile(String serviceName);

	/**
	 * Gets the handle of a file that resides in the <code>mountId</code>th file
	 * transfer node.
	 * 
	 * @param mountId
	 *            the identifier of the file transfer node
	 * @return InputStream to read the file given the <code>mountId</code> handle
	 * @exception TransportException
	 *                if the node being asked for a handle to a file can't be
	 *                accessed
	 */
	public InputStream getFileTransferInputStream(int mountId)
			throws TransportException;

	/**
	 * Gets the handle of a file that resides in the <code>mountId</code>th file
	 * transfer node.
	 * 
	 * @param mountId
	 *            the identifier of the file transfer node
	 * @param offset
	 *            the offset to start reading from within the contents of the
	 *            file
	 * @param length
	 *            the total number of bytes to read starting from the
	 *            <code>offset</code> beginning position
	 * @return PositionedInputStream to read the file given the
	 *         <code>mountId</code> handle, starting at <code>offset</code>
	 * @exception TransportException
	 *                if the node being asked for a handle to a file can't be
	 *                accessed
	 */
	public PositionedInputStream getFileTransferInputStream(int mountId,
			long offset, long length) throws TransportException;
}
