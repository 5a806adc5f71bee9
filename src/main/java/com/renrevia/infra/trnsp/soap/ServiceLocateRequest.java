package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.local.LocalTransport;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Create a service locate request for remote service discovery.
 * 
 */
public class ServiceLocateRequest extends Node
	implements INameConstants, ILogConstants {
	private static final long serialVersionUID = 8100L;
	
  static {
    String sccsid = "$Id: ServiceLocateRequest.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
  }
  
  /** request start time */
  protected long startTime = System.currentTimeMillis();
  
  /** request end time */
  protected long endTime = 0;
  
  /** the name of the service transport */
  protected String transportName = null;
  
  /** the name of the application */
  protected String appName = null;
  
  /** the revision of the application */
  protected int revision = -1;
  
  /** xml node factory */
  public static NodeProcessor instantiator = new NodeProcessor() {
    // Only the root element becomes a ServiceLocateRequest, and nested elements such as transport
    // stay plain Nodes. The cached fields keep their defaults and are filled lazily by the
    // getters.
    @Override
    public Object processNode (String name, Map attrs,
        List children) {
      if (name.equals("serviceLocateRequest")) {
        Node retval = new ServiceLocateRequest();
        Iterator it = children.iterator();
        while (it.hasNext())
          retval.addChild((Serializable) it.next());
        Iterator it1 = attrs.entrySet().iterator();
        while (it1.hasNext()) {
          Map.Entry e = (Map.Entry) it1.next();
          retval.putAttribute((String) e.getKey(),
              (String) e.getValue());
        }

        return retval;
      } else
        return new Node(name, attrs, children);
    }
  };
  
  /**
   * Prevent empty instantiation.
   */
  protected ServiceLocateRequest () {
    // This element name must match the one the instantiator checks for, or parsed requests come
    // back as plain Nodes.
    super ("serviceLocateRequest");
  }
    
  /**
   * Create a service locate request.
   * @param delegationEventId Delegation event id that is being completed by the request
   * @param transport Client soap transport to use
   * @param appName Name of the service provider application
   * @param revision Revision of the service provider application
   * @exception NodeEncodingException Unexpected error
   */
  public ServiceLocateRequest (String delegationEventId, Transport transport,
  	  String appName, int revision)
  	throws NodeEncodingException {
    this();
    putAttribute("delegationEventId", delegationEventId);
    this.appName = appName;
    putAttribute("application", appName);
    this.revision = revision;
    // The revision is stored as a string attribute, and getRevision parses it back.
    putAttribute("revision", "" + revision);
    transportName = transport.getName();
    // The transport name travels as a child element, not as an attribute like the other fields.
    Node transportNode = new Node("transport");
    transportNode.setText(transportName);
    addChild(transportNode);
  }  // ServiceLocateRequest

  public long getStartTime () { return startTime; }
  
  public void setEndTime () { endTime = System.currentTimeMillis(); }
  
  public long getEndTime () { return endTime; }
  
  public long getDuration () {
    long rc = 0;
    // Stays 0 until setEndTime runs. For example, a start of 1000 and an end of 1250 give 250 ms.
    if (endTime > 0) rc = endTime - startTime;
    return rc;
  }
  
  public String getTransportName () {
  	// The lazy read covers instances built by the instantiator, where the field was never set.
  	if (transportName == null) {
      Node transportNameNode = child("transport");
      if (transportNameNode != null)
        transportName = transportNameNode.getText();
  	}
    return transportName;
  }

  public String getApplicationName () {
  	if (appName == null)
  	  appName = getAttribute("application");
    return appName;
  }

  public int getRevision () {
  	// -1 also means "not yet read", so a real revision of -1 is parsed again on every call. An
  	// attribute that is not a decimal integer makes parseInt throw.
  	if (revision == -1)
  	  revision = Integer.parseInt(getAttribute("revision"));
    return revision;
  }

  public String getDelegationEventId () {
  	return getAttribute("delegationEventId");
  }

  /**
   * Test the service request.
   *
   * @param args Command line arguments
   * @exception Exception
   */
  public static void main (String[] args) throws Exception {
    // Round trip: encode, parse back, then print the transport name, "app1" and 10 read through
    // the getters.
    ServiceLocateRequest sr =
        new ServiceLocateRequest("remote", new LocalTransport(),
            "app1", 10);
    System.out.println(sr);
    NodeBuilder parser = new NodeBuilder(instantiator);
    ServiceLocateRequest sr2 = (ServiceLocateRequest) parser.process(new StringReader(sr.toString()));
    System.out.println(sr2.getTransportName());
    System.out.println(sr2.getApplicationName());
    System.out.println(sr2.getRevision());
  }  // main
}  // ServiceLocateRequest
