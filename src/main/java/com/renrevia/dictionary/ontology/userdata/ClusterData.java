/*
 * Stores a cluster as a set of concept strings and keeps a lazily built list of integer ids
 * interned through OntologyStrings. Every mutator of the set clears the id list, so getConceptIds
 * rebuilds it on next use. Local text persistence writes the superclass attributes first and then
 * one concept per line, and loading reads concept lines to the end of the reader. The nested
 * transient handler serializes the id, domain, enabled flag and integer concept ids instead of the
 * concept strings.
 */
package com.renrevia.dictionary.ontology.userdata;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

public class ClusterData extends OntologyDataEntity {
  private static final String __ident = "$Revision: 1.3.2.4 $";
  
  public static final String TYPE = "CLUSTER";
  public static final UserDataAttribute CLUSTER_CONCEPTS = new UserDataAttribute("CLSTR_CNCPTS", "Cluster Concepts", AttributeType.STRING_COLLECTION);
  
  /**
   * The live set of concept strings, which getAttributeValue hands out directly.
   */
  private Set _concepts = new THashSet();
  /**
   * Cached interned ids for _concepts; null means it must be rebuilt.
   */
  private TIntArrayList _conceptIds;

  public ClusterData(String name) {
    this("", name, null);
  }

  public ClusterData(String uuid, String name) {
    this(uuid, name, null);
  }

  public ClusterData(String uuid, String name, Domain domain) {
    super(uuid, name, TYPE, domain);
  }
  
  protected int getEntityType() {
    // The entity type code that the superclass getId passes to OntologyStrings.put when interning
    // the cluster name.
    return 3;
  }

  protected void merge(OntologyDataEntity localO, OntologyDataEntity latestO, OntologyDataEntity baseO) throws MergeException {
    ClusterData l = (ClusterData)localO;
    ClusterData s = (ClusterData)latestO;
    ClusterData b = (ClusterData)baseO;
    
    // Three-way merge of local, latest and base concept sets; the superclass merge calls this
    // before it merges the attributes.
    _concepts = MergeUtils.merge(l._concepts, s._concepts, b._concepts);
    _conceptIds = null;
  }
  
  public Object getAttributeValue(UserDataAttribute attr) throws UserDataException {
    if (attr == CLUSTER_CONCEPTS) {
      // Returns the live set rather than a copy, unlike getConcepts.
      return _concepts;
    } else {
      return super.getAttributeValue(attr);
    }
  }
  
  public Set getAvailableAttributes() {
    Set attrs = super.getAvailableAttributes();
    attrs.add(CLUSTER_CONCEPTS);
    return attrs;
  }
  
  public void addConcept(String conceptID) {
    _conceptIds = null;
    _concepts.add(conceptID);
  }

  public void removeConcept(String conceptID) {
    _conceptIds = null;
    _concepts.remove(conceptID);
  }

  public void removeAllConcepts() {
    _conceptIds = null;
    _concepts.clear();
  }

  public Set getConcepts() {
    return new THashSet(_concepts);
  }

  public void setConcepts(Set concepts) {
    _conceptIds = null;
    // A null argument becomes an empty set; otherwise the given set is kept without copying.
    _concepts = concepts == null ? new THashSet() : concepts;
  }

  public boolean hasConcept(String conceptID) {
    return _concepts.contains(conceptID);
  }

  public TIntArrayList getConceptIds() throws OntologyException {
    if (_conceptIds == null) {
      // Ids are built in the set's iteration order, interning each concept string with type code
      // 2.
      _conceptIds = new TIntArrayList(_concepts.size());
      Iterator iter = _concepts.iterator();
      while (iter.hasNext()) {
        String conceptString = (String)iter.next();
        _conceptIds.add(OntologyStrings.put(conceptString, 2));
      }
    }
    return _conceptIds;
  }

  public void setConceptIds(TIntArrayList ids) {
    // Replaces the cache without touching _concepts; loadTransient uses this, so a transiently
    // loaded cluster carries ids but no concept strings.
    _conceptIds = ids;
  }

  public UserDataObject copy() {
    ClusterData copy = new ClusterData(getUuid(), getName(), getDomain());
    // getConcepts returns a fresh set, so the copy and the original do not share concepts.
    copy.setConcepts(getConcepts());
    copy(copy);
    return copy;
  }

  public boolean equivalentTo(UserDataObject o) {
    // The cast comes first, so an argument that is not a ClusterData throws ClassCastException.
    ClusterData other = (ClusterData)o;
    if (!super.equivalentTo(o)) {
      return false;
    }
    String thisDesc = getDescription();
    String thatDesc = other.getDescription();
    // A null description or note is treated as an empty string, so null and "" compare equal.
    if (thisDesc == null)
      thisDesc = "";
    if (thatDesc == null)
      thatDesc = "";
    String thisNote = getNotes();
    String thatNote = other.getNotes();
    if (thisNote == null)
      thisNote = "";
    if (thatNote == null)
      thatNote = "";
    return thisDesc.equals(thatDesc) && thisNote.equals(thatNote) &&
           MergeUtils.equals(_concepts, other._concepts);
  }

  //-------------------------------------------------------------------------
  public void loadLocalData(BufferedReader r, UserDataStore store) throws UserDataException {
    super.loadLocalData(r, store);
    _conceptIds = null;
    _concepts.clear();
    String concept = null;
    try {
      // Reading continues to the end of the reader, so concept lines must follow the superclass
      // data, as saveLocalData writes them.
      while ((concept = r.readLine()) != null) {
        _concepts.add(concept);
      }
    } catch (IOException e) {
      throw new UserDataException(e);
    }
  }

  public void saveLocalData(PrintWriter w, UserDataStore store) throws UserDataException {
    super.saveLocalData(w, store);
    Iterator iter = _concepts.iterator();
    while (iter.hasNext()) {
      w.print(iter.next());
      // A newline separator matches what readLine splits on when loading.
      w.print('\n');
    }
  }

  public static class OntologyTransientHandler implements TransientHandler {
    public void saveTransient(OutputStream out, UserDataStore store, UserDataObject o) throws UserDataException {
      try {
        ObjectOutputStream os = new ObjectOutputStream(out);
        ClusterData ccpt = (ClusterData)o;
        // The write order here must match the read order in loadTransient.
        os.writeInt(ccpt.getId());
        os.writeObject(ccpt.getDomain());
        os.writeBoolean(ccpt.isEnabled());
        // Writing the ids may first build the cache, and any OntologyException from interning is
        // wrapped below.
        os.writeObject(ccpt.getConceptIds());
        os.flush();
        os.close();
      } catch (Exception e) {
        throw new UserDataException(e);
      }
    }

    public void loadTransient(InputStream in, UserDataStore store, UserDataObject o) throws UserDataException {
      try {
        ObjectInputStream is = new ObjectInputStream(in);
        ClusterData ccpt = (ClusterData)o;
        ccpt.setId(is.readInt());
        ccpt.setDomain((Domain)is.readObject());
        ccpt.setEnabled(is.readBoolean());
        ccpt.setConceptIds((TIntArrayList)is.readObject());
      } catch (Exception e) {
        throw new UserDataException(e);
      }
    }
  }

  //-------------------------------------------------------------------------
  public String toString() {
    return getName();
  }

}
