/*
 * Handles a utility request by reading "operation" from the request context and logging it. When
 * the operation is null or "gc" in any case, it measures used memory, runs garbage collection and
 * measures again. It then logs and returns the before and after figures, heap size and maximum
 * heap as an XML MemoryInfo response node. Any other operation changes nothing but the log, and
 * failures in the memory step become a HandlerException naming the operation.
 */
package com.renrevia.infra.requestprocessor;

import com.renrevia.infra.Execution;
import com.renrevia.request.HandlerException;
import com.renrevia.request.HttpPassThrough;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.xml.Node;

/**
 * This handler provides utility functions.
 */
public class UtilHandler implements NamedHandler, ILogConstants {
    static {
	new String("$Id: UtilHandler.java 42649 2012-06-18 16:26:55Z developer@company.example $");
    }

    /**
      * Returns the name of this handler.
      * Must return a non-null value.
      */
    @Override
    public String getHandlerName () {
        return  "Utility";
    }

  @Override
  public RequestContext handle(RequestContext rc) throws HandlerException {

    System.out.println("UtilHandler was called for " + rc.getType());
    
    String operation = (String) rc.get("operation");
    // The operation is logged before it is checked, so unrecognised operations are still recorded.
    Execution.context().log().event(LOG_EVENT, "UTIL_HANDLER", operation);

    // null or gc => do gc and return memory
    if (operation == null ||operation.equalsIgnoreCase("gc")) {
      try {
        // Used memory is sampled on both sides of runGC so the pair shows what the collection
        // freed: for example, 80 MB before and 50 MB after means 30 MB were reclaimed.
        long currUsed = MemoryUtil.usedMemory();
        MemoryUtil.runGC();
        long gcUsed = MemoryUtil.usedMemory();
        
        // log event with the memory figures
        Execution.context().log().event(
            LOG_EVENT, "MEMORY_MAP", 
            new Object[] {
               MemoryUtil.format(gcUsed), MemoryUtil.format(currUsed),
               MemoryUtil.format(MemoryUtil.heapSize()), MemoryUtil.format(MemoryUtil.maxHeap())
            });
            
        // put memory map data into result
        String xmlString = new StringBuilder()
          .append("<MemoryInfo>\n")
          .append("    <BeforeUsedMemory>").append(MemoryUtil.format(currUsed)).append("</BeforeUsedMemory>\n")
          .append("    <AfterUsedMemory>").append(MemoryUtil.format(gcUsed)).append("</AfterUsedMemory>\n")
          .append("    <TotalMemory>").append(MemoryUtil.format(MemoryUtil.heapSize())).append("</TotalMemory>\n")
          .append("    <MaxMemory>").append(MemoryUtil.format(MemoryUtil.maxHeap())).append("</MaxMemory>\n")
          .append("</MemoryInfo>\n")
          .toString();
        
        Node n = new HttpPassThrough(xmlString, "text/xml; charset=UTF-8", "en-US", "UTF-8");
        rc.setResponseNode(n);
            
      } catch (Exception ex) {
        throw new HandlerException("UTIL_HANDLER_EXCEPTION", new Object[] { operation }, ex);
      }
    }
    
    // The same context is returned in every case, and only the gc path sets a response node.
    return rc;
  }


}
