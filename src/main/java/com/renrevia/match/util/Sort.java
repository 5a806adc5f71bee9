package com.renrevia.match.util;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.AttributeIterator;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.userdata.UserDataException;

import gnu.trove.TObjectIntHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Utility class for sorting and cycle detection
 */

public class Sort {
// -----------------------------------------------------------------
// Public Exception class for reporting cycles during sorting.
// -----------------------------------------------------------------

public static class SortException extends RenreviaException {
	private static final long serialVersionUID = 8100L;

	/** Constructor.**/
    SortException (String MsgCode) { super(MsgCode);}
}

// ---------------------------------------------------------------------
// Public class for holding the result of parsing and sorting IML dictionary
// definitions.
// ---------------------------------------------------------------------

public static class SortResult {

    /** List of sorted entities. **/
    public List entities;

    /** Map of entities to IML Expressions found during parsing. **/
    public Map entitiesToIMLExpressions;

    /** Constructor. **/
    SortResult (List entities, Map hash) {
        this.entities = entities;
        entitiesToIMLExpressions = hash;   }

    public String toString () { return entities.toString();}
}

// -----------------------------------------------------------------
// Data.
// -----------------------------------------------------------------

private final static String PARSE_ERROR = "IML_SORT_ERROR"; 

/**
 * Depth-first marks: VISITED means the entity is still on the current path, DONE means it and
 * everything it references are already in the sorted list.
 */
private final static int VISITED = 1;
private final static int DONE = 2;

static { new String (
    "$Id: Sort.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");}

// -----------------------------------------------------------------
// Methods.
// -----------------------------------------------------------------

/** Returns a list of OntologyEntities ordered so that every entity comes
  * after the entities its IML expression references.
  * @param entities A list of OntologyEntity-IMLExpression pairs as returned
  * from ontology.getData ().  Entities without IML are logged and skipped.
  * @return SortResult holding the sorted list of concepts and the mapping of
  * OntologyEntities to the IMLExpressions found during parsing.  If a cycle
  * is detected SortException is thrown. */

public static synchronized SortResult parseAndSort (AttributeIterator entities)
    throws MatchException, SortException, OntologyException

{
   IMLExpression  e;
   OntologyEntity entity;
   HashMap graph = new HashMap ();
   HashMap exprMap = new HashMap ();

   // Parse the entities and add them to the graph.

   while (entities.next ()) {
       entity = entities.entity ();
       e = (IMLExpression)entities.attribute ();
       if (e == null) {
           Execution.context ().log ().event
               (1, PARSE_ERROR, entity.getName (), "NULL IML");
           continue;
       }
       // VIL references are expanded before the references are collected, so the graph edges
       // reflect the expanded expression.
       e = e.expandVIL ();
       exprMap.put (entity, e);
       // The graph maps each entity to the set of concepts its expression names; the sort only
       // follows these edges.
       graph.put (entity, getReferences (e));}

   LinkedList sorted = new LinkedList ();
   TObjectIntHashMap state = new TObjectIntHashMap ();
   
   // Each entity not yet reached from an earlier root starts its own depth-first walk, so entities
   // that no other entity references are still placed in the output.
   for (Iterator it=graph.keySet ().iterator (); it.hasNext (); ) {
       entity = (OntologyEntity )it.next ();
       // An entity already marked VISITED or DONE was placed (or is being placed) by an earlier
       // walk; visiting it again would add it twice to the sorted list.
       if (!state.containsKey (entity)) dfs_visit (entity, sorted, graph, state);}

   return new SortResult (sorted, exprMap);
}

/** Checks whether the given concept and synset data would introduce a cycle
  * among the IML definitions of the entities.  If the concept does not exist
  * yet, its data is saved temporarily and removed again once the check is
  * done, whether or not a cycle was found.
  * @param entities A list of OntologyEntity-IMLExpression pairs as returned
  * from ontology.getData ().
  * @param conceptData Concept to check.
  * @param synsetData Synset holding the concept's IML expression.
  * If a cycle is detected SortException is thrown. */

public static synchronized void findCycle (AttributeIterator entities, 
       ConceptData conceptData, SynsetData synsetData) 
       throws SortException, OntologyException, MatchException, UserDataException

{
   IMLExpression  e;
   OntologyEntity entity;
   HashMap graph = new HashMap ();
   OntologyEntity concept = null;
   boolean newConcept = false;
   HashMap imlConcept = new HashMap ();

   // Parse the entities and add them to the graph.

   while (entities.next ()) {
       entity = entities.entity ();
       e      = (IMLExpression )entities.attribute ();
       if (e == null) {
           Execution.context ().log ().event            (1, PARSE_ERROR, entity.getName (), "NULL IML");
           continue;}
       // The existing definition of the concept under test is replaced by the proposed synset
       // expression, so the check runs against the new definition and not the stored one.
       if (entity.getName ().equals(conceptData.getName())) {
           concept = entity; e = synsetData.getIMLExpression();}
       imlConcept.put (entity, e);}

   // Look for modified concept
   if (concept == null) {
       // We have a new synset
       Execution.context ().ontologyDomainDataService ().save (conceptData);
       Execution.context ().ontologyDomainDataService ().save (synsetData);
       concept = Execution.context ().ontology ().getData ()
                          .lookup (2, conceptData.getName());
       // Remember to remove this concept later on
       if (concept != null) {
          imlConcept.put(concept, synsetData.getIMLExpression());
          newConcept = true;}}

   for (Iterator it=imlConcept.keySet ().iterator (); it.hasNext (); ) {
          entity = (OntologyEntity )it.next ();
          e = (IMLExpression) imlConcept.get(entity);
          graph.put (entity, getReferences (e));}
   LinkedList sorted = new LinkedList ();
   TObjectIntHashMap state = new TObjectIntHashMap ();   
   // Only the walk from the concept under test is run, because a new cycle has to pass through
   // that concept; cycles elsewhere that it cannot reach are not reported.
   try {
       if (concept != null) dfs_visit (concept, sorted, graph, state);}
       // If an error occurs!!! then remove new user data
   catch (SortException ae) { if (newConcept) {
                 Execution.context ().ontologyDomainDataService ().remove (synsetData);
                 Execution.context ().ontologyDomainDataService ().remove (conceptData);}
       throw ae;}
   // The same cleanup applies when no cycle is found, so the temporary concept never outlives the
   // check.
   if (newConcept) {
             Execution.context ().ontologyDomainDataService ().remove (synsetData);
             Execution.context ().ontologyDomainDataService ().remove (conceptData);}
}

/******************************************************************************/

private synchronized static void dfs_visit 
   (OntologyEntity entity, LinkedList sorted, HashMap graph, TObjectIntHashMap state) 
   throws SortException

{
   boolean seen;
   // The entity is marked VISITED before its children are walked, so a reference that leads back
   // to it while it is still on the path is seen as a cycle.
   state.put (entity, VISITED);
   Set children = (Set )graph.get (entity);

   // Entities without a definition are marked done but not added to the list
   if (children == null) {
       state.put (entity, DONE);
       return;}

   for (Iterator i=children.iterator (); i.hasNext (); ) {
       OntologyEntity child = (OntologyEntity)i.next ();
       if (child == null) continue;
       seen = state.contains (child);
       // Reaching a VISITED child means the child is an ancestor on the current path. The message
       // names only the child and this entity, not the whole cycle path.
       if (seen && (state.get (child) == VISITED))
          throw new SortException ("Cycle found at concepts: \n\n\t" + child + "-->" + 
                                   entity                       + "-->" + child);
       else if (!seen) dfs_visit (child, sorted, graph, state);}
   // An entity is appended only after all its references, which gives the dependency order:
   // referenced entities come first.
   state.put   (entity, DONE);
   sorted.add  (entity);
}

// ******************************************************************************
// Builds a Set consisting of all the concepts referenced by the given expression
// ******************************************************************************

private static class ConceptsProcedure implements IMLExpression.Procedure {
// -----------------------------------------------------------------------------

    Set set;
    ConceptsProcedure (Set set) {this.set = set;}
    /**
     * Called for each subexpression; only synset nodes contribute their concept. Returning null
     * leaves the expression tree unchanged.
     */
    public IMLExpression execute (IMLExpression e) throws MatchException 
    {if (e instanceof IMLSynSet)
        set.add (((IMLSynSet) e).getConcept ());
     return null;}
}

// ------------------------------------------------------------------------------

private synchronized static Set getReferences (IMLExpression expr) 
    throws MatchException

{
   HashSet set = new HashSet ();
   expr.forEach (new ConceptsProcedure (set));
   return set;
}

/******************************************************************************/

}
