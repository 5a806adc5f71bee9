package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Source;

// ---------------------------------------------------------------------
/**
A configuration <code>Source</code> that shares the structure of another
<code>DAGSource</code> but works on a clone of its data, so that
changes to the copy do not change the original <code>Source</code>.
*/

public class CopySource extends DAGSource
{ static { new String
    ("$Id: CopySource.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  // Creates an empty CopySource with no original source
  protected CopySource() throws ConfigException { }

  private Source origSource;

  public CopySource(Source srcSource) throws ConfigException
  {
    if (srcSource == null)
    {
        // A copy needs a source, because it shares that source's structure.
        throw new ConfigCopyException("NO_ORIG_SOURCE");
    }

    // A copy of a copy refers back to the first original source
    if (srcSource instanceof CopySource)
        origSource = ((CopySource)srcSource).origSource;
    else
        origSource = srcSource;

    // Only a DAGSource has the structure and data that this copy shares.
    if (!(srcSource instanceof DAGSource))
    {
        throw new ConfigCopyException
            ("BAD_ORIG_SOURCE",srcSource.getClass().getName());
    }

    DAGSource srcDAGSource = (DAGSource)srcSource;

    // Types, meta URL and root are shared with the source, so changing them changes the original
    // too.
    namedTypes = srcDAGSource.namedTypes;
    metaurlString = srcDAGSource.metaurlString;
    root = srcDAGSource.root;

    // Only the data is cloned; the rest is shared with the original.
    data = srcDAGSource.data.cloneRoot();
  }

  /**
  * Saves this copy through the original source.
  * If there is no original source, this is a no-op.
  */
  public void save(String urlString) throws ConfigException
  {
    // origSource is null for the empty constructor or for a copy of such a copy; saving then does
    // nothing.
    if (origSource != null)
    {
      // The original source writes out this copy's cloned data.
      origSource.save(this,urlString);
    }
  }

  /**
  * Saving another source through a copy is not supported.
  */
  public void save(Source toSave,String urlString)
      throws ConfigException
  {
    // Always throws, since a copy can only save itself.
    throw new ConfigCopyException("SAVE_WITH_SOURCE_NOT_IMPLEMENTED");
  }

}
