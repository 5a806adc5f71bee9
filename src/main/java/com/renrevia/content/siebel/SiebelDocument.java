package com.renrevia.content.siebel;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Document;
import com.renrevia.util.xml.XMLUtil;

import java.sql.Timestamp;

/**
 * Document resulting from the retrieval of a Siebel object.
 *  
 */
public class SiebelDocument extends Document implements ILogConstants
{

    static {
        new String("$Id: SiebelDocument.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 8100L;

    private String objectId;
    
    protected String accountStatus;
    
    /**
     * The infoType.
     */
    protected String infoType;

    /**
     * The priority.
     */
    protected String priority;

    /**
     * The product.
     */
    protected String product;

    /**
     * The productVersion.
     */
    protected String productVersion;

    /**
     * The status.
     */
    protected String status;

    /**
     * The subStatus.
     */
    protected String subStatus;

    /**
     * Constructor.
     * 
     * @param id
     * @param fetchURL
     * @param modTimestamp
     * @throws SiebelException 
     */
    public SiebelDocument(String id, String fetchURL, Timestamp modTimestamp) throws SiebelException
    {
        csType = ContentSourceType.SIEBEL;
        objectId = id;
        // The fetch URL arrives XML-escaped (for example "&amp;" from SiebelXMLProcess) and is
        // stored unescaped.
        setFetchURL(XMLUtil.unescapeXML(fetchURL));
        setLastModificationTime(modTimestamp);
        System.out.println ("fetchURL = "+this.getFetchURL ());
    }

    /**
     * Gets the value for objectId.
     * 
     * @return a value for objectId.
     */
    public String getObjectId()
    {
        return objectId;
    }

    public String getAccountStatus() {
		return accountStatus;
	}
    /**
     * Gets the value for infoType.
     * 
     * @return a value for infoType.
     */
    public String getInfoType()
    {
        return infoType;
    }

    /**
     * Gets the value for priority.
     * 
     * @return a value for priority.
     */
    public String getPriority()
    {
        return priority;
    }

    /**
     * Gets the value for product.
     * 
     * @return a value for product.
     */
    public String getProduct()
    {
        return product;
    }

    /**
     * Gets the value for productVersion.
     * 
     * @return a value for productVersion.
     */
    public String getProductVersion()
    {
        return productVersion;
    }

    /**
     * Gets the value for status.
     * 
     * @return a value for status.
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Gets the value for subStatus.
     * 
     * @return a value for subStatus.
     */
    public String getSubStatus()
    {
        return subStatus;
    }


    /**
     * Sets the value for accountStatus.
     * 
     * @param accountStatus    the value for accountStatus.
     */
    public void setAccountStatus(String accountStatus)
    {
        this.accountStatus = accountStatus; 
    }

    /**
     * Sets the value for infoType.
     * 
     * @param infoType    the value for infoType.
     */
    public void setInfoType(String infoType)
    {
        this.infoType = infoType; 
    }

    /**
     * Sets the value for priority.
     * 
     * @param priority    the value for priority.
     */
    public void setPriority(String priority)
    {
        this.priority = priority; 
    }

    /**
     * Sets the value for product.
     * 
     * @param product    the value for product.
     */
    public void setProduct(String product)
    {
        this.product = product; 
    }

    /**
     * Sets the value for productVersion.
     * 
     * @param productVersion    the value for productVersion.
     */
    public void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion; 
    }

    /**
     * Sets the value for status.
     * 
     * @param status    the value for status.
     */
    public void setStatus(String status)
    {
        this.status = status; 
    }

    /**
     * Sets the value for subStatus.
     * 
     * @param subStatus    the value for subStatus.
     */
    public void setSubStatus(String subStatus)
    {
        this.subStatus = subStatus; 
    }

   /*
    * (non-Javadoc)
    * 
    * @see com.renrevia.content.Document#toString()
    */
    @Override
    public String toString()
    {
        // Appends the object id in parentheses, so the output still names the document when the
        // inherited string does not.
        return super.toString() + "(" + getObjectId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
