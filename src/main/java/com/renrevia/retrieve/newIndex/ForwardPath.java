/*
 * Resolves the ordered list of directories that hold forward-index data for a collection. For a
 * full-text namespace the constructor reads revision metadata from the revision manager, keeps the
 * revisions that hold documents, sorts them by document range, may put one deletions-only revision
 * in front, and maps each revision to an absolute path. For other namespaces it yields one fixed
 * path under the given directory. The results are set once in the constructor and are then read
 * through the three getters.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Build historical paths to Forward Index data
 */
public class ForwardPath
{
  static
  {
    final String rcsid = "$Id: ForwardPath.java 42649 2012-06-18 16:26:55Z developer@company.example $";
  }
  int pathCount = 0;
  /**
   * Index 0 is the chosen deletions-only revision when there is one, followed by the
   * document-bearing revisions in sorted order.
   */
  String [] paths = null;
  String lastPath = null;

  public ForwardPath (boolean isFullTextNamespace, String collection, String directory) throws UnstructuredDataException
  {
    if (isFullTextNamespace)
    {
      try
      {
        ArrayList candidates = new ArrayList();
        RevisionManager rm = ArchExecution.context().revisionManager();
        String rp = ContentFileStorage.buildRevisionForwardIndexPath(collection);
        RevisionMetaData rmds[] = rm.listMetaData(rp);
        boolean foundFull = false;
        // revision without documents that holds the most deletions, if any
        RevisionMetaData deletedDocsRMD = null;
        int deletedDocs = 0;
        if (rmds != null)
        {
          // The scan stops right after the first revision whose isFull() is true; that revision is
          // still examined, and later ones are ignored.
          for (int i = 0; i < rmds.length && !foundFull; i++)
          {
            RevisionMetaData rmd = rmds[i];
            foundFull = rmd.isFull();
            if (rmd.getLastDocument() > 0)
            {
              candidates.add(rmd);
              if (rmd.getDeletedDocumentCount() > deletedDocs)
              {
                deletedDocs = rmd.getDeletedDocumentCount();
                // A document-bearing revision that raises the deletion maximum clears the pick, so
                // deletedDocsRMD ends non-null only if the highest count seen came from a revision
                // without documents.
                deletedDocsRMD = null;
              }
            }
            else
            {
              if (rmd.getDeletedDocumentCount() > deletedDocs)
              {
                deletedDocs = rmd.getDeletedDocumentCount();
                deletedDocsRMD = rmd;
              }
            }
          }
        }
        if (!foundFull)
        {
          Execution.context().log().event(1, "NO_FULL_FORWARD_PATH", collection);
        }
        // sort so the newest document ranges come first
        Collections.sort(candidates, new Comparator(){
          public int compare (Object o1, Object o2)
          {
            RevisionMetaData rmd1 = (RevisionMetaData) o1;
            RevisionMetaData rmd2 = (RevisionMetaData) o2;
            int fd1 = rmd1.getFirstDocument();
            int ld1 = rmd1.getLastDocument();
            int fd2 = rmd2.getFirstDocument();
            int ld2 = rmd2.getLastDocument();
            // Two ranges overlap when an endpoint of either one falls inside the other; the check
            // is skipped when either first document is Integer.MAX_VALUE.
            if (fd1 < Integer.MAX_VALUE && fd2 < Integer.MAX_VALUE
                && ((fd1 >= fd2  && fd1 <= ld2)
                    || (ld1 >= fd2 && ld1 <= ld2)
                    || (fd2 >= fd1 && fd2 <= ld1)
                    || (ld2 >= fd1 && ld2 <= ld1)))
            {
              try
              {
                ArchExecution.context().revisionManager().dumpRevisions();
              }
              catch (RevisionException e)
              {
                Execution.context().log().event(2,
                                                "DEBUG_MESSAGE", "Unhandled, ignored "+Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
              }
              throw new RenreviaRuntimeException("REVISION_OVERLAPPING_DOCUMENT_RANGES", new Object [] {rmd1, rmd2});
            }
            // Example: rmd1 = [1..100] and rmd2 = [101..200] give 200 - 1 = 199 > 0, so rmd1 sorts
            // after rmd2.
            int rc = rmd2.getLastDocument() - rmd1.getFirstDocument();
            if (rmd2.getLastDocument() == Integer.MAX_VALUE || rmd1.getFirstDocument() == Integer.MAX_VALUE)
            { // full index
              // When either range is open-ended, higher revision numbers sort first instead.
              rc = rmd2.getRevision() - rmd1.getRevision();
            }
            return rc;
          }
        });
        // the deletions-only revision goes first
        if (deletedDocsRMD != null)
        {
          System.err.println("### adding deletedDocsRMD "+deletedDocsRMD);
          candidates.add(0,deletedDocsRMD);
        }
        pathCount = candidates.size();
        if (pathCount > 0)
        {
          paths = new String[pathCount];
          for (int i = 0; i < pathCount; i++)
          {
            paths[i] = (ContentFileStorage.rebaseRevisionedFile(rm.buildRevisionedFile(rp, ((RevisionMetaData) candidates.get(i)).getRevision()))).getAbsolutePath();
          }
          lastPath = paths[0];
        }
        else
        {
          Execution.context().log().event(1, "NO_FORWARD_PATHS", collection);
        }
      }
      catch (RevisionException ex)
      {
        // Revision lookup failures become NoForwardDataException; any other exception is logged
        // with its stack trace and wrapped.
        throw new NoForwardDataException("No Forward Index history");
      }
      catch (Exception ex)
      {
        Execution.context().log().logStackTrace(ex);
        throw new UnstructuredDataException(ex);
      }
    }
    else
    {
      pathCount = 1;
      paths = new String[pathCount];
      // Example: directory "/idx" gives "/idx/temp/reference".
      paths[0] = directory + "/" + "temp" + "/" + "reference";
    }
    // Reached with paths null only when the full-text branch found no candidates, because both
    // catch blocks throw.
    if (paths == null)
    {
      throw new NoForwardDataException("No Forward Index history");
    }
    // Only the non-full-text branch gets here without lastPath set; lastPath then points at its
    // single path.
    if (lastPath == null && paths != null && paths.length > 0)
    {
      lastPath = paths[0];
    }
  }

  public String getLastPath()
  {
    return lastPath;
  }

  public int getPathCount()
  {
    return pathCount;
  }

  public String [] getPaths()
  {
    // Returns the array the constructor built, not a copy.
    return paths;
  }

  public static void main (String [] args) throws Exception
  {
  }
}
