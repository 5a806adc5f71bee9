package com.renrevia.util.security;

import com.renrevia.content.IContentLogConstants;
import com.renrevia.infra.Execution;
import com.renrevia.infra.security.OKEncryptionException;
import com.renrevia.infra.security.OKResourceEncryption;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Encrypts and decrypts resource strings and URLs, and creates the secure
 * tokens used for file attachments.
 */
public class IMSecurityTokenHelper implements IContentLogConstants
{
    static {new String("$Id: SecurityHelper.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");}

    /** User agent used when no user agent is given, e.g. for scheduled tasks **/
    public static final String SCHEDULER_USER_AGENT = "IQ-WWW";

    /**
     * This method performs the encryption on the given Resource String.
     *
     * @param pResource The Resource to be encrypted
     * @return Encrypted String
     */
    public static String encryptResource (String pResource) throws OKEncryptionException
    {
        // The input is held in a local so the method returns it unchanged if the call below yields
        // nothing new; on failure the exception is logged and then rethrown to the caller.
        String pLocalResource = pResource;
        try {
            pLocalResource = OKResourceEncryption .encryptResource(pLocalResource);
        } catch (OKEncryptionException ex) {
            Execution.context().log().event(LOG_EVENT, "encryptResource: ", ex.toString());
            throw ex;
        }
        // Return the encrypted resource
        return pLocalResource;
    }

    /**
     * Encrypt a URL.
     *
     * This section has to encrypt and translate the URL such that servlets
     * capable of running the URL will remain blind to the encryption. For
     * example we MUST NOT use the plus symbol in our encodings.
     *
     * @param pURLToEncrypt String - The url to encrypt
     * @return String - The encrypted URL
     */
    public static String encryptUrl (String pURLToEncrypt)
    {
        // If encryption fails, the exception is logged and swallowed, and this method returns the
        // plain input URL rather than throwing.
        String pLocalURL = pURLToEncrypt;

        try {
            // Do any translations that we need to do.
            // Encryption has a problm with the plus symbol which happens
            // to be in every third char statistically for encryped strings.
            // Since we do not have control over all the times this is interpred
            // the plus must be translated always to a svr such that it works.
            pLocalURL = encryptResource (pLocalURL);
            // Encrypted text can contain '+', which a URL decoder reads as a space, so it becomes
            // '!' here and decryptUrl maps it back.
            pLocalURL = pLocalURL.replace ("+", "!");

            // We are now using a BASE64 Encoding that cna have '/' chars in it.
            // We do not like thatr and thus we will translate it.
            pLocalURL = pLocalURL.replace ("/", "-");

            // Values from encrypted strings may occasionally have line breaks.  Remove all line breaks.
            pLocalURL = pLocalURL.replace("\r\n", "").replace("\n", "");

        } catch (OKEncryptionException ex) {
            Execution.context().log().event(LOG_EVENT, "CVEncryption.encryptUrl: ", ex.toString());
        }

        // Return the massaged encryption
        return pLocalURL;
    }

    /**
     * Create token for file attachments
     */
    public static String createToken(String fileName, String accessBaseUrl, String userAgent) throws UnknownHostException
    {
        // Extract host name from Access Base URL and resolve it to an IP address
        String ipAddr = getHostNameFromUrl(accessBaseUrl);
        InetAddress thisIp = null;

        // The host is looked up by DNS, so this can block; an unresolvable host throws
        // UnknownHostException to the caller.
        thisIp = InetAddress.getByName(ipAddr);

        ipAddr = thisIp.getHostAddress();

        long millis = new Date().getTime();

        // The time is passed as epoch milliseconds in decimal text, for example "1700000000000".
        return createToken(fileName, userAgent, ipAddr, millis + "");
    }

    /**
         * Create token for file attachments
         */
        public static String createToken(String fileName, String userAgent, String ipAddr, String millis) throws UnknownHostException
        {
            try
            {
            	// Decoding turns '+' into a space and "%2C" into a comma, so a name that is
            	// already encoded is not encoded twice. A failed decode is logged and the raw name
            	// is kept.
            	fileName = URLDecoder.decode(fileName, "UTF-8"); // decode just in case the value is already encoded
            }
            catch (UnsupportedEncodingException e)
            {
            	Execution.context().log().event(LOG_FATAL, "UnsupportedEncodingException when attempting to decode string ",e.toString());
            }

            // Commas separate the token fields, so they are removed from the user agent
            if (userAgent != null)
                userAgent = userAgent.replace(",", "");
            else
                userAgent = SCHEDULER_USER_AGENT;

            // The token has four comma-separated fields in this order: file name, user agent,
            // time, IP address. Only the user agent is stripped of commas, so a comma in the file
            // name adds a field.
            String token = fileName + "," + userAgent + "," + millis + "," + ipAddr ;

            String encryptedToken = encryptUrl(token);

            if (Execution.context().log().shouldLog(4))
            {
            	Execution.context().log().event(4, "IMSecurityTokenHelper values used to create secure file attachment token: " + "fileName: '" + fileName + "' userAgent: '" + userAgent + "' time: '" + millis + "' ip: '" + ipAddr +"'");
            	// This decrypts the token again only to log it; it runs only when level 4 logging
            	// is enabled.
            	Execution.context().log().event(4, "IMSecurityTokenHelper: Decrypted Token String: " + decryptUrl(encryptedToken));
            }
            return (encryptedToken);

        }

    /**
     * Grab hostname from URL. The characters after the host name's colon are
     * taken as the port. If the port is not set, the rest of the URL after the
     * scheme is used.
     * @param fetchURL
     * @return hostName
     */
    public static String getHostNameFromUrl(String fetchURL)
    {

        if (fetchURL.startsWith("http") && fetchURL.contains(":"))
        {
            // skip past "http://" or "https://"
            int start = fetchURL.startsWith("https") ? 8 : 7;
            int end = nthOccurrence(fetchURL, ':', 1);
            if (end == -1)
                end = fetchURL.length();
            return fetchURL.substring(start, end);
        }
        else if (fetchURL.contains(":"))
            return fetchURL.substring(0,fetchURL.indexOf(":"));
        else
            return fetchURL;
    }

	/**
	 * Returns the index of the occurrence of a character after skipping
	 * the first {@code nth} occurrences (0 returns the first one).
	 *
	 * @param cs  the String to check
	 * @param searchChar  the character to find
	 * @param nth  the number of occurrences to skip
	 * @return the index of the character, -1 if there is no such occurrence
	 */
	public static int nthOccurrence(final String cs, final char searchChar, final int nth) {
	    // The loop moves forward one match for each unit of nth and stops early at -1. For "a:b:c"
	    // with ':' and nth 1, it returns 3.
	    int startPos =  cs.indexOf(searchChar, 0);
	    int count = nth;
	    while (count-- > 0 && startPos != -1) {
	        startPos = cs.indexOf(searchChar, startPos + 1);
	    }
	    return startPos;
	}

    /**
     * This method performs the decryption on the given Resource String.
     *
     * @param pResource The Resource to be decrypted
     * @return Decrypted String
     */
    public static String decryptResource (String pResource) throws OKEncryptionException
    {
        String pLocalResource = pResource;
        try {
            pLocalResource = OKResourceEncryption .decryptResource(pLocalResource);
        } catch (OKEncryptionException ex) {
            Execution.context().log().event(LOG_EVENT, "decryptResource: ", ex.toString());
            throw ex;
        }
        // Return the decrypted resource
        return pLocalResource;
    }

    /**
     * Decrypt a URL.
     *
     * Reverses the translations done by {@link #encryptUrl(String)} and
     * decrypts the result.
     *
     * @param pURLToDecrypt String - The encrypt url to decrypt.
     * @return String - The decrypted URL
     */
    public static String decryptUrl (String pURLToDecrypt)
    {
        // These steps run in the reverse order of encryptUrl. Removed line breaks are not
        // restored. If decryption fails, the error is logged and the translated text is returned
        // instead of the plain text.
        String pLocalURL = pURLToDecrypt;

        try {
            // Convert the string back to the encrypted format..
            pLocalURL = pURLToDecrypt.replace ("!", "+");
            pLocalURL = pLocalURL.replace ("-", "/");

            // Now decrypt things.
            pLocalURL = decryptResource (pLocalURL);
        } catch (OKEncryptionException ex) {
            Execution.context().log().event(LOG_FATAL, "decryptUrl: ", ex.toString());
        }

        // Return the Masaged decrypted value
        return pLocalURL;
    }

    /**
     * Each argument longer than three characters is decrypted and printed, and then a fixed sample
     * token is decrypted as well.
     */
    public static void main (String[] pValues) {

        for (String token: pValues){
            if (token != null && token.length() > 3){
                System.out.println ("\nCommand Line SecurityEncryptTest token: " + token);
                System.out.println ("\nCommand Line SecurityEncryptTest decrypt token: " + decryptUrl(token));
            }
        }

    String token = "G8MaATI8PVNBjH!OkfoqvhnvCdgRClzk1yN9ZJ8lvW2IF0W!wc9LBwHYeQhcioxByegLqRwjFmqh9ErHf4j3asBkgVVisCwA4V3XXgg4M1LUs0Iq3Ga6cnTLz-AusqQeFvIA6nYipZkcmB1W6iaBVGNwCCFRFDiJXG!h56aLgeFhvohN-H187KQ!EXGOTK0mkij1gBGcfQHNR0NEJz3i6v5UZVhmWjYGat1MYhz1r1w=";
    System.out.println ("\nSecurityEncryptTest token: " + token);
    System.out.println ("\nSecurityEncryptTest decrypt token: " + decryptUrl(token));
    }
}
