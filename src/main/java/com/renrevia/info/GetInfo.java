package com.renrevia.info;

import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.IOException;
import java.io.StringReader;

public class GetInfo implements NamedHandler, IRequestNames {

  /**
   * The method is synchronized, so all requests that share this handler go through it one at a
   * time.
   */
  public synchronized RequestContext handle(RequestContext requestContext) throws HandlerException {
    try {
      System.err.println("EAGER: In GetInfo Request Handler");
      String response = Info.processRequest(requestContext);
      StringReader sr = new StringReader(response);
      NodeBuilder nb = new NodeBuilder();
      // A parse or read failure is only printed, and the context is then returned with no response
      // node set. Only an RenreviaException is passed on as a HandlerException.
      Node node = (Node)nb.process(sr);
      requestContext.setResponseNode(node);
    }
    catch (NodeBuilderException nbe) {
      System.err.println("NBE");
      nbe.printStackTrace();
    }
    catch (RenreviaException e) {
      throw new HandlerException("Failed to get Info", e);
    }
    catch (IOException ioe) {
      System.err.println("IO");
      ioe.printStackTrace();
    }
    return requestContext;
  }

  public String getHandlerName() {
    return "GetInfo";
  }
}
