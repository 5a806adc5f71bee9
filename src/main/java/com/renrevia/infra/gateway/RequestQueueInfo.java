package com.renrevia.infra.gateway;

/**
 * Snapshot of a queue's state; setting the detail arrays also sets the matching counts.
 */
public class RequestQueueInfo {
	public RequestQueueInfo(String queueName, int queueSize)
	{
		this.queueName = queueName;
		this.queueSize = queueSize;
	}
	
	/**
	 * @return Returns the queueSize.
	 */
	public int getQueueSize()
	{
		return queueSize;
	}
	/**
	 * @param queueLength The queueLength to set.
	 */
	void setQueueLength(int queueLength)
	{
		this.queueLength = queueLength;
	}
	/**
	 * @return Returns the queueLength.
	 */
	public int getQueueLength()
	{
		return queueLength;
	}
	/**
	 * @param activeCount The activeCount to set.
	 */
	void setActiveCount(int activeCount)
	{
		this.activeCount = activeCount;
	}
	/**
	 * @return Returns the activeCount.
	 */
	public int getActiveCount()
	{
		return activeCount;
	}
	/**
	 * @param info The activeRequestInfo to set.
	 */
	void setActiveRequestInfo(Object[][] info)
	{
		this.activeRequestInfo = info;
		// A null array leaves activeCount as it was.
		if (info != null)
			activeCount = info.length;
	}
	/**
	 * @return Returns the activeRequestInfo.
	 */
	public Object[][] getActiveRequestInfo()
	{
		return activeRequestInfo;
	}
	/**
	 * @param info The queuedRequestInfo to set.
	 */
	void setQueuedRequestInfo(Object[][] info)
	{
		this.queuedRequestInfo = info;
		// A null array leaves queueLength as it was.
		if (info != null)
			queueLength = info.length;
	}
	/**
	 * @return Returns the queuedRequestInfo.
	 */
	public Object[][] getQueuedRequestInfo()
	{
		return queuedRequestInfo;
	}
	
	protected String queueName;
	protected int queueSize;
	protected int queueLength;
	protected int activeCount;
	protected Object[][] activeRequestInfo;
	protected Object[][] queuedRequestInfo;

	
	static
	{
		final String rcsid = "$Id: RequestQueueInfo.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $";
	}
}
