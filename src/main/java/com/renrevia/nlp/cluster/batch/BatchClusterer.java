/*
 * Reads snippets line by line and numbers them from zero. It feeds each chunk to a fresh strategy
 * from the configured factory, filters the resulting candidate clusters and merges them into a map
 * keyed by content-word set. Each snippet in the chunk is then assigned to every recent cluster
 * whose words it contains. A capped History decides which clusters are still matched, and it can
 * be loaded from and saved to a file. At the end the clusters are sorted by score, and those with
 * too few snippets are dropped.
 */
package com.renrevia.nlp.cluster.batch;

import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.cluster.Cluster;
import com.renrevia.nlp.cluster.ClusterException;
import com.renrevia.nlp.cluster.ClusterUtil;
import com.renrevia.nlp.cluster.ClusteringFactory;
import com.renrevia.nlp.cluster.ClusteringStrategy;
import com.renrevia.nlp.cluster.StopWords;
import com.renrevia.nlp.util.Annotations;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchClusterer
{
  static
  {
    new String("$Id: BatchClusterer.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }

  private static final String HISTORY_PARAM="history";

  private static final String HISTORY_FILE_PARAM="historyFile";

  private static final String CHUNK_PARAM="chunkSize";

  private static final String FREQ_PARAM = "frequencyCutoff";

  private static final String CLUSTER_PARAM = "clusteringFactory";

  /**
   * Map value holding the snippet ids matched to a cluster, plus the ClusterData instance used as
   * the key. This lets a lookup with an equal but newly built ClusterData reach the stored one.
   */
  static class ClusterEntries
    extends TIntHashSet
  {
    private static final long serialVersionUID = 8100L;
    ClusterData data = null;

    ClusterEntries(ClusterData c)
    {
      data = c;
    }
  }

  private ClusteringFactory _clusteringFactory;
  private StopWords _stopWords;
  private History _history;
  private int _chunkSize;
  private double _frequencyCutoff;
  private String _historyFile;

  /**
   * Entries evicted from the history stay here and can still reach the result, but they gain no
   * new ids.
   */
  private Map _clusterDataMap;

  public BatchClusterer(Map params) throws ClusterException
  {
    _clusterDataMap= new HashMap();
    _historyFile = (String)params.get(HISTORY_FILE_PARAM);
    int historySize = ((Integer)params.get(HISTORY_PARAM)).intValue();
    // A history file that is set, non-blank and present is deserialized. Its max is then reset to
    // the configured size, which may drop the oldest entries, and each surviving entry gets an
    // empty id set, so ids from earlier runs are not restored.
    if((_historyFile != null) && (!_historyFile.trim().equals("")) && (new File(_historyFile)).exists())
    {
      try
      {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(_historyFile));
        _history = (History)ois.readObject();
        _history.setMax(historySize);
        ois.close();
        for(ClusterData data = _history._head; data != null; data=data.next)
          _clusterDataMap.put(data, new ClusterEntries(data));
      }catch(Exception e)
       {
         throw new ClusterException(e);
       }
    }else
    {
      _history = new History(historySize);
    }

    _clusteringFactory = (ClusteringFactory)params.get(CLUSTER_PARAM);
    _chunkSize = ((Integer)params.get(CHUNK_PARAM)).intValue();
    _frequencyCutoff = (Double)params.get(FREQ_PARAM);
    _stopWords = _clusteringFactory.getStopWords();
  }

  public History getHistory()
  {
    return _history;
  }

  public void setHistory(History history)
  {
    _history = history;
  }

  public String getHistoryFile()
  {
    return _historyFile;
  }

  public void setHistory(String file)
  {
    _historyFile = file;
  }

  public List run(Reader r)
    throws ClusterException
  {

    try
    {
      List result = _run(r);
      // The history is written only after the whole input succeeds; any failure, including the
      // write, is wrapped in ClusterException.
      if((_historyFile != null) && (!_historyFile.trim().equals("")))
      {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(_historyFile));
        oos.writeObject(_history);
        oos.close();
      }
      return result;
    }catch(Exception e)
     {
        throw new ClusterException(e);
     }
  }

  private List _run(Reader r)
    throws IOException, RenreviaException
  {
    BufferedReader br = new BufferedReader(r);
    ClusteringStrategy clusteringStrategy = _clusteringFactory.getStrategy();
    String line;
    List prepped = new ArrayList();
    int id=0;
    while((line = br.readLine()) != null)
    {
      prepped.add(clusteringStrategy.addSnippet(id++, line, null));

      // process each full chunk with a fresh strategy
      if(id % _chunkSize == 0)
      {
        Cluster[] clusters = clusteringStrategy.getCandidateClusters();
        processNewClusters(clusters);
        categorizeSnippets(prepped, id);
        clusteringStrategy = _clusteringFactory.getStrategy();
        prepped.clear();
      }

    }

    // Handles the partial last chunk; if the line count is a multiple of chunkSize, this sees a
    // fresh strategy and an empty list.
    Cluster[] clusters = clusteringStrategy.getCandidateClusters();
    processNewClusters(clusters);
    categorizeSnippets(prepped, id);


    List sortedClusterData = new ArrayList(_clusterDataMap.keySet());
    sort(sortedClusterData);
    return createClusters(sortedClusterData, id);
  }

  private List createClusters (List sortedClusterData, int numSnippets)
  {
    // Truncated minimum snippet count: 1000 snippets with cutoff 0.05 gives 50, and a cutoff of 0
    // keeps every cluster.
    int cutoff = (int)(numSnippets * _frequencyCutoff);
    ArrayList clusters = new ArrayList();

    for(int i=0; i<sortedClusterData.size(); i++)
    {
      ClusterData data = (ClusterData)sortedClusterData.get(i);
      TIntHashSet ids = (TIntHashSet)_clusterDataMap.get(data);
      if(ids.size() >= cutoff)
      {
        clusters.add(new BatchCluster(data, ids));
      }
    }
    return clusters;
  }

  private void sort(List sortedClusterData)
  {
    Collections.sort(sortedClusterData, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        ClusterData s1 = (ClusterData)a;
        ClusterData s2 = (ClusterData)b;
        // Sorts by score descending, then by matched-snippet count descending, so two clusters
        // scoring 0.8 with 30 and 12 ids put the 30 first.
        if(s2.score > s1.score)
        {
          return 1;
        }else if(s1.score > s2.score)
        {
          return -1;
        }else
        {
          return ((TIntHashSet)_clusterDataMap.get(s2)).size() -
                 ((TIntHashSet)_clusterDataMap.get(s1)).size();
        }
      }
    });

  }

  private void processNewClusters(Cluster[] clusters)
    throws RenreviaException
  {
    for(int i=0; i<clusters.length; i++)
    {
      Cluster c = clusters[i];
      ClusterData clusterData = new ClusterData(c, _stopWords);
      if(useCluster(clusterData))
      {
        // A candidate equal to a stored word set is merged by averaging its score into the stored
        // entry. In either case the entry moves to the front of the history.
        if(!_clusterDataMap.containsKey(clusterData))
        {
          _clusterDataMap.put(clusterData, new ClusterEntries(clusterData));
          _history.add(clusterData);
        }else
        {
          ClusterData data = ((ClusterEntries)_clusterDataMap.get(clusterData)).data;
          data.addToScore(c.getScore());
          _history.add(data);
        }
      }
    }
  }

  private void categorizeSnippets(List preppedList, int id)
  {
    HashSet matched = new HashSet();
    // The list holds only the current chunk, so the first id is the running count minus the list
    // size, e.g. id 200 with 100 entries gives ids 100 to 199.
    int baseID = id-preppedList.size();
    for(int i=0; i<preppedList.size(); i++)
    {
      List[] prepped = (List[])preppedList.get(i);
      List normalized = prepped[1];
      Set content = new HashSet();

      ClusterData.getContentItems(content,
          (String[])normalized.toArray(new String[normalized.size()]),
          _stopWords);


      for(ClusterData cluster = _history._head; cluster != null; cluster=cluster.next)
      {
        // A snippet joins a cluster when its content words include all of the cluster's words.
        if(content.containsAll(cluster))
        {
          ((TIntHashSet)_clusterDataMap.get(cluster)).add(baseID+i);
          matched.add(cluster);
        }
      }
    }
    // Matched clusters are moved to the front only after the whole chunk is scanned, so the loop
    // above walks an unchanged list.
    Iterator i = matched.iterator();
    while(i.hasNext())
    {
      ClusterData cluster = (ClusterData)i.next();
      _history.add(cluster);
    }
  }

  private boolean useCluster(ClusterData data)
    throws RenreviaException
  {
    // Only clusters with exactly one content word can be rejected.
    if(data.size() == 1)
    {
      String normalized = (String)data.iterator().next();
      // An encoded concept is dropped if its score is BASE_LEVEL or its part of speech is verb,
      // adj or adv. A plain word is dropped if its first token is labelled verb or adjective.
      if(ClusterUtil.isEncodedConcept(normalized))
      {
        Concept entity = ClusterUtil.decodeAndGetConcept(normalized);
        String score = Annotations.determineScore(entity);
        if(score.equals("BASE_LEVEL"))
        {
          return false;
        }
        String pos = entity.getPOS();
        if(pos != null &&
           (pos.equals("verb") ||
            pos.equals("adj") ||
            pos.equals("adv")))
         {
           return false;
         }
      }else
      {
        Sentence s = Execution.context()
          .languageanalysis().newSentence(data.label.toLowerCase());
        s.get(s.type("POS"));
        int labelType = s.type("LABEL");
        if(s.contains(labelType, 0, "pos_verb")
           || s.contains(labelType, 0, "pos_adj"))
         {
           return false;
         }
      }
    }
    return true;
  }

  public final static void main(String[] args)
    throws Exception
  {
    // Prints score, label and normalized label, tab separated, for each cluster found in the file
    // named by the first argument.
    BatchClusterer bc = (BatchClusterer) Execution.context().config()
                        .get(new Key("nlp.clustering.batch[default]"));

    List l = bc.run(new FileReader(args[0]));
    for(int i = 0; i<l.size(); i++)
    {
      Cluster c = (Cluster) l.get(i);
      System.out.println(c.getScore() + "\t" + c.getLabel() + "\t\t" +
                         c.getNormalizedLabel());
    }
  }

}
