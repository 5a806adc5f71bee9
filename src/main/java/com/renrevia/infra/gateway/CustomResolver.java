package com.renrevia.infra.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Custom <code>URIResolver</code>
 * <ul>
 *   <li>looks up a template first in the template location, then as a local resource.</li>
 *   <li>the first existing match of <em>prefix + file name</em> wins.</li>
 * </ul>
 */
public class CustomResolver implements URIResolver, com.renrevia.log.ILogConstants
  {
  static { new String("$Id: CustomResolver.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
  /** Servlet initialisation parameter name for location of templates */
  public static final String INIT_TEMPLATE_LOCATION= "templateLocation";

  /** System property name providing alternate location for templates.
    * This is in addition to the servlet-init parameter INIT_TEMPLATE_LOCATION. */
  public static final String ALTERNATE_TEMPLATE_LOCATION_PROPERTY= "com.renrevia.infra.gateway.html.templateLocation";

  /**
   * Tried in this order for both the base location and the classpath; the first that opens wins.
   */
  protected String[] prefixes= new String[] { "/", "/xsl/", "/webapps/xsl/" };  // first element is to be a "/" !!!
  protected String baseLocation= null;
  
  /** Default ctor
   */
  public CustomResolver()
    { }

  /** ctor with a base location for templates.
   */
  public CustomResolver(String base)
    {
      // Expected without trailing slash, since prefixes begin with "/" as the
      // getAlternateTemplateLocation methods produce.
      baseLocation=base;
    }
  /** ctor with a base location and lookup prefixes.
   */  
  public CustomResolver(String base, String[] thePrefixes)
    {
    this(base);
    prefixes= thePrefixes;
    }

/** ctor without a base location, using the given prefixes.
   */  
  public CustomResolver(String[] thePrefixes)
    {
    this((String)null);
    prefixes= thePrefixes;
    }
 
  /** Use this method to get an alternate location for templates.
    * <p>
    * It seeks them in the following order:
    * <ul>
    *   <li>System properties, first by name
    *      ALTERNATE_TEMPLATE_LOCATION_PROPERTY, then by the
    *      local part without package prefix.</li>
    *   <li>Servlet-init parameters (this should be set in the
    *      <code>web.xml</code> file.)
    *   </ul>
    */
  public static synchronized String getAlternateTemplateLocation(ServletConfig config)
    {
    String baseLocation= getAlternateTemplateLocation();
    if (baseLocation == null && config != null)
    {
      // Only consulted when no system property gave a location.
      baseLocation= config.getServletContext().getInitParameter(INIT_TEMPLATE_LOCATION);
      if (baseLocation != null)
      {
        baseLocation= baseLocation.trim();
        // A blank parameter is returned as the empty string, not null, which makes resolveToURL
        // try URLs with no base.
        if (baseLocation.length() > 0)
        {
          baseLocation= baseLocation.replace('\\', '/');
          if (baseLocation.endsWith("/"))
            baseLocation= baseLocation.substring(0, baseLocation.length()-1);
        }
      }
    }
    return baseLocation;
  }
  public static synchronized String getAlternateTemplateLocation()
  {
  String baseLocation= null;
  String tmp= null;

  tmp= System.getProperty(ALTERNATE_TEMPLATE_LOCATION_PROPERTY);
  if (tmp != null)
    tmp= tmp.trim();
  if (tmp != null && tmp.length() > 0)
    baseLocation= tmp;

  // try old convention (unqualified property name)
  if (baseLocation == null)
  {
    // Example: the fallback property name is "templateLocation".
    int idx= ALTERNATE_TEMPLATE_LOCATION_PROPERTY.lastIndexOf(".");
    if (idx > 0)
    {
      tmp= System.getProperty(ALTERNATE_TEMPLATE_LOCATION_PROPERTY.substring(idx+1));
      if (tmp != null)
        tmp= tmp.trim();
      if (tmp != null && tmp.length() > 0)
        baseLocation= tmp;
    }
  }

  // fix alternate template location
  if (baseLocation != null)
  {
    // Example: "C:\\tpl\\" becomes "C:/tpl".
    baseLocation= baseLocation.replace('\\', '/');
    if (baseLocation.endsWith("/"))
      baseLocation= baseLocation.substring(0, baseLocation.length()-1);
  }

  return baseLocation;
  }

  /** This method returns the URL for a template.<br/>
    * This allows to use it as a file path, e.g. for caching templates.
    * @param href the name of the template
    * @return the URL to load the template
    * @throws javax.xml.transform.TransformerException
    */
  public URL resolveToURL(String href)
      throws TransformerException
    {
    InputStream is= null;
    URL u= null;

    // First, try the template location itself.
    if (baseLocation != null)
    {
      for (int i=0 ; i<prefixes.length ; i++)
      {
        String tmp= prefixes[i] + href;
        try
        {
        // The base must form a URL with the prefix; a plain file path throws MalformedURLException
        // and that prefix is skipped.
        u= new URL(baseLocation + tmp);
        // some implementations only throw an exception on stream opening
        try
        {
          // The stream is opened only as an existence probe and is closed before returning.
          is= u.openStream();
        }
        catch (Exception ex)
        {
          is = null;
        }
        if (is == null)
          continue;
        // else return with result
        try
        {
          is.close();
        }
        catch (IOException ex)
        {
        }
        return u;
        }
        catch (IOException ex)
        {
        // Not a valid URL; try the next prefix.
        }
      }
    }

    // And finally, try as a local resource.
    for (int i=0 ; i<prefixes.length ; i++)
    {
      String tmp= prefixes[i] + href;
      // Resolved relative to this class; the leading "/" makes it an absolute classpath path.
      u= this.getClass().getResource(tmp);
      if (u != null)
      {
        // some implementations only throw an exception on stream opening
        try
        {
          is= u.openStream();
        }
        catch (Exception ex)
        {
          is = null;
        }
        if (is == null)
          continue;
        // else return with result
        try
        {
          is.close();
        }
        catch (IOException ex)
        {
        }
        return u;
      }
    }

      // Finally, say we didn't do so well..
    throw new TransformerException("GATEWAY_RESOURCE_NOT_FOUND" + href);
  }

  public Source resolve(String href, String base)
      throws TransformerException
    {
    InputStream is= null;
    URL u= null;

    // resolveToURL never returns null; it throws when nothing is found.
    u= resolveToURL(href);
    if (u != null)
    {
      // some implementations only throw an exception on stream opening
      try
        {
          // Opened a second time because the probe stream from resolveToURL is not handed back.
          is= u.openStream();
        }
        catch (Exception ex)
        {
          is = null;
        }
        if (is != null) {
          // The URL is the system ID, so relative includes inside the sheet resolve against its
          // location.
          return new StreamSource(is, u.toString());
        }
      }
      throw new TransformerException("GATEWAY_RESOURCE_NOT_FOUND" + href);
    }
  }
