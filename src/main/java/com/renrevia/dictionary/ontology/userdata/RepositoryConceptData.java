/*
 * Concept type whose synsets and clusters are ';'-separated uuid strings in the SYNSETS and
 * CLUSTERS attributes, resolved to repository versions through the ontology domain data service.
 * Each resolved object is returned as a copy, and copy duplicates the per-index relation sets
 * before copying inherited state.
 */
package com.renrevia.dictionary.ontology.userdata;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RepositoryConceptData extends ConceptData {
  static {
    new String("$Id:$");
  }
  
  public static final String TYPE = "REPOSITORYCONCEPT";
  
  public RepositoryConceptData(String name) {
    super("", name);
  }

  public RepositoryConceptData(String uuid, String name) {
    super(uuid, name, null);
  }

  public RepositoryConceptData(String uuid, String name, Domain domain) {
    super(uuid, name, domain);
  }

  public Iterator getSynsets() throws OntologyException {
    try {
      List sList = new ArrayList(); 
      String synsetString = (String)getAttributeValue(OntologyAttribute.SYNSETS);
      // A null or empty attribute yields an empty iterator without touching the service.
      if (synsetString != null && !synsetString.equals("")) {
        DomainDataService dds = Execution.context().ontologyDomainDataService();
        StringTokenizer st = new StringTokenizer(synsetString, ";");
        while (st.hasMoreTokens()) {
          String id = st.nextToken();
          // Ids with no repository version are skipped; otherwise a copy is added instead of the
          // repository object.
          SynsetData sd = (SynsetData)dds.getRepositoryVersion("SYNSET", id);
          if (sd != null)
             sList.add(sd.copy());
        }
      }
        return sList.iterator();
    } catch (UserDataException e) {
      throw new OntologyException(e);
    }
  }
  
  public Iterator getClusters() throws OntologyException {
    try {
      List sList = new ArrayList(); 
      String clusterString = (String)getAttributeValue(OntologyAttribute.CLUSTERS);
      if (clusterString != null && !clusterString.equals("")) {
        DomainDataService dds = Execution.context().ontologyDomainDataService();
        StringTokenizer st = new StringTokenizer(clusterString, ";");
        while (st.hasMoreTokens()) {
          String id = st.nextToken();
          // Same resolution as getSynsets, keyed by the cluster type; for example "u1;u2" looks up
          // u1 and then u2, in that order.
          ClusterData cd = (ClusterData)dds.getRepositoryVersion(ClusterData.TYPE, id);
          if (cd != null)
            sList.add(cd.copy());
        }
      }
      return sList.iterator();
    } catch (UserDataException e) {
      throw new OntologyException(e);
    }
  }
  
  public UserDataObject copy() {
    RepositoryConceptData copy = new RepositoryConceptData(getUuid(), getName(), getDomain());
    // Null relation slots are skipped, and each non-null set is copied into a new THashSet, so the
    // two objects do not share relation sets.
    for (int i = 0; i < _relations.length; i++) {
      if (_relations[i] != null) {
        copy.setRelations(i, new THashSet(_relations[i]));
      }
    }
    // Copies the inherited state, including a fresh copy of the attribute map.
    copy(copy);
    return copy;
  }
}
