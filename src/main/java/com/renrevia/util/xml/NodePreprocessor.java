package com.renrevia.util.xml;

import java.util.Map;

/**
 * Interface used for NodeProcessors that
 * want to catch the processing earlier in
 * the event cycle than the single "processNode"
 * call allows.
 */
public interface NodePreprocessor
{

  /**
   * Callback triggered at the start element event.
   * @param nsName String
   * @param attrs Map
   * @throws Exception
   */
  public void preprocessNode(String nsName, Map attrs) throws Exception;

}
