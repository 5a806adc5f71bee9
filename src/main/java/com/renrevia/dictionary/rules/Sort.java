/*
 * Orders a list of ActionRules by building a precedence graph and topologically sorting it with a
 * depth-first search. Edges come from three sources: a fixed chain of shared split nodes that
 * places each rule in a category band (search-component rules first, then answer-book rules),
 * dependencies on labels and search-component types between rules, and each rule's suppression
 * list. sortActionRules drives the steps in order: reset the split nodes' search state, create one
 * node per rule while collecting assign/reference maps, add reference and suppression edges, then
 * run the sort. Each edge also gets a readable reason in a parallel map. That map is read only
 * when a cycle is found, to build the Cycle report attached to the thrown DictionaryException.
 */
package com.renrevia.dictionary.rules;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.bizrules.Condition;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.dictionary.rules.userdata.PreferenceAnswerSource;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.Log;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.VILParser;
import com.renrevia.match.vil.expressions.InheritExpression;
import com.renrevia.util.GroupMap;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Sort {
  static {new String("$Id: Sort.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");}
  
  /**
   * Event key under which log reports the names of the sorted rules.
   */
  private static String SORTED_MSG = "DICTIONARY_SORTED_RULES";
  
  /**
   * Readable description of the category bands. The chain of split nodes built in addSplitOrdering
   * and the placements in addBasicOrdering put it into effect.
   */
  public static String getBasicOrdering() {
    return "I. Rules with SearchComponents: " +
         "   a. SearchComponents with type=index:standard, supplement=true " +
         "   b. SearchComponents with type=index:standard, supplement=false " +
         "   c. SearchComponents with type=index:ranking \n" +
         "II.Rules with Answerbooks: " +         
         "   a. Rules that supress all other rules " +
         "   b. Rules with plugin answer action " +
         "   c. Rules with unspecified answer actions " +
         "   d. Rules with dynamic ranking search action " +
         "   e. Rules taht set attributes ";
  }
      
  //These are the basic ordering split point nodes used to store the splits in the ordering.
  //They must be covered in this order in the topsort.
  private static final Node scSupplementSplit = new Node("scSupplementSplit");
  /**
   * Split nodes carry no rule, so dfs_visit never adds them to the output. They exist only to
   * force every rule on one side of a split ahead of every rule on the other side.
   */
  private static final Node scIndexTypeSplit = new Node("scIndexTypeSplit");
  private static final Node resultsSearchCompAnswerBookSplit = new Node("resultsSearchCompAnswerBookSplit");  
  private static final Node abOnlythisPluginSplit = new Node("abOnlythisPluginSplit");
  private static final Node abPluginGeneralSplit = new Node("abPluginGeneralSplit");
  private static final Node abGeneralDynamicRankingSplit = new Node("abGeneralDynamicRankingSplit");
  private static final Node abSetsAttributeSplit = new Node("abSetsAttributeSplit");
  /**
   * Every split node. sortActionRules walks this array to clear the search flags, because these
   * nodes are static and keep their state between calls.
   */
  private static final Node[] allNodes = {scSupplementSplit, scIndexTypeSplit, resultsSearchCompAnswerBookSplit, abOnlythisPluginSplit, abPluginGeneralSplit,abGeneralDynamicRankingSplit, abSetsAttributeSplit};
  
  /**
   * Graph vertex wrapping either one ActionRule or, for a split, just a name. The visited and done
   * flags give the three DFS states: visited but not done means the node is on the current path,
   * which is how a back edge is recognised.
   */
  private static class Node {
    Node(ActionRule rule) { _rule = rule; }
    Node(String n) { _name = n; }
    boolean visited = false;  /* State fields for the depth-first search */
    boolean done = false;
    ActionRule _rule;
    String _name;
    
    /**
     * Rule nodes are equal only when they wrap the very same ActionRule instance. Split nodes are
     * equal by name. A rule node never equals a split node.
     */
    public boolean equals(Object o) {
      Node n = (Node) o;
      if(_rule == null) {
        //must be basic split node
        return (n._rule == null) ? _name.equals(n._name) : false;
      } else {
        return n._rule == _rule;
      }
    }
    public String toString() { return (_rule == null) ? _name : _rule.getName(); }
  }
  
  /**
   * Directed pair used as the key of the reasons map, so that the text explaining why _a precedes
   * _b can be looked up again when a cycle is reported.
   */
  private static class Edge {
    Node _a;
    Node _b;
    
    public Edge(Node a, Node b) {
      _a = a;
      _b = b;
    }
    
    public boolean equals(Object o) {
      Edge e = (Edge) o;
      return (_a.equals(e._a) && _b.equals(e._b));
    }
    
    /**
     * Consistent with equals because equal edges share the same two Node instances in this class.
     */
    public int hashCode() { return _a.hashCode() + _b.hashCode(); }
    
    public String toString() { return "["+_a+","+_b+"]"; }
  }
    
  /**
   * Method that sorts the given collection of ActionRules according to the basic linguistic rules of ActionRule
   * interaction.
   * 
   * A topological sort is used.
   */
  public static synchronized List sortActionRules(List _rules)
    throws DictionaryException
  {
    // A null input yields null rather than an empty list.
    if(_rules == null) {
      return null;
    }
    //Sort the rules by name so they always come out in the same order
    ArrayList rules = new ArrayList(_rules);
    // Works on a copy, so the caller's list is not reordered. The comparator sorts by name in
    // descending order. Because topsort prepends each finished rule, rules that no edge orders
    // come out ascending. Example: with "a" and "b", the DFS starts at "b", giving [b], then "a"
    // is prepended, giving [a, b].
    Collections.sort(rules, new Comparator() {
      public boolean equals(Object o) { return true; }
      public int compare(Object o1, Object o2) {
        ActionRule r1 = (ActionRule) o1;
        ActionRule r2 = (ActionRule) o2;
        return -1 * r1.getName().compareTo(r2.getName());
      }
    });
      
    //Reset the search state of the shared split nodes
    for(int i = 0; i < allNodes.length; i++) {
      // Without this reset, done flags left from an earlier call would make the DFS skip the split
      // chain and lose its ordering.
      allNodes[i].visited = false;
      allNodes[i].done = false;
    }
    
    // Each GroupMap maps a key to a group of values. In graph, the key is a node and its values
    // are the nodes it must precede.
    try {
      //Creates the order graph compatible with the topsort
      //Create the ordering graph. The items in the list values are what each item comes before.
      GroupMap graph = new GroupMap(true);
      
      //These track the edges in the graph used for final reason reporting that have surfaced in the reference analysis.
      //Only those edges AND associated reasons that are in the cycle will be presented in reason report.
      GroupMap reasons = new GroupMap(false);
      
      //Used for ordering rules by references 
      
      //Map of label --> list of rules assigning it
      GroupMap assignsLabel = new GroupMap(false);
      //Map of label --> list of rules referencing it
      GroupMap referencesLabel = new GroupMap(false);      
      
      //Map of symbol (scType, scSubtype, or scType:scSubtype) --> list of AssignsSCType (key and value)
      GroupMap assignsSCType = new GroupMap(false);
      //Map of symbol --> list of rules with dependency on key
      GroupMap referencesSCType = new GroupMap(false);      
     
      //Nodes of all rules
      List nodes = new ArrayList();
      
      //Add all basic structural sorting order
      addSplitOrdering(graph);
      
      // Each rule's assign/reference information is collected first. Reference edges can only be
      // drawn once every rule's assignments are known, after the loop.
      for(Iterator i = rules.iterator(); i.hasNext(); ) {
        ActionRule rule = (ActionRule) i.next();
        Node node = new Node(rule);
        nodes.add(node);
        addLabelOrderingInfo(node, assignsLabel, referencesLabel);
        addSCOrderingInfo(node, assignsSCType, referencesSCType);
        addBasicOrdering(node, graph, reasons);
      }      
      
      // Labels assigned through '#' variables precede the rules that match on those labels.
      // Search-component types precede the rules that inherit from them.
      addReferenceOrdering(graph, assignsLabel, referencesLabel, reasons, "label");
      addReferenceOrdering(graph, assignsSCType, referencesSCType, reasons, "sc");
      
      addSurpressionOrdering(graph, nodes, reasons);
      
      // Throws DictionaryException carrying a Cycle if the constraints contradict each other.
      // Otherwise it returns the rules themselves, not their nodes.
      List sorted = topsort(nodes, graph, reasons);
      log(sorted);
      return sorted;
    } catch(DictionaryException dictionaryException) {
      throw dictionaryException;
    } catch (RenreviaException renreviaException) {
      throw new DictionaryException(renreviaException);
    }
  }

  /**
   * Builds the list of names only when level 2 logging is enabled, so the normal path pays nothing
   * for it.
   */
  private static void log(List rules) {
    Log log = Execution.context().log();
    if(log.shouldLog(2)) {
      ArrayList list = new ArrayList( rules.size() );
      for(Iterator i = rules.iterator(); i.hasNext(); ) {
        list.add( ((ActionRule) i.next()).getName() );
      }
      log.event(2, SORTED_MSG, list);
    }
  }
  
  /**
   * Orders each rule before the rules it suppresses.
   */
  private static void addSurpressionOrdering(GroupMap graph, Collection nodes, GroupMap reasons)
    throws DictionaryException
  {
    // Suppressed rules are named by UUID, so an index from UUID to node is built before any edges
    // are added. IDs that match no rule in this sort are ignored.
    THashMap ids2nodes = new THashMap();
    for(Iterator i = nodes.iterator(); i.hasNext(); ) {
      Node node = (Node) i.next();
      ids2nodes.put(node._rule.getUuid(), node);
    }    
    for(Iterator nodeIterator = nodes.iterator(); nodeIterator.hasNext(); ) {
      Node node = (Node) nodeIterator.next();
      Set surpressed = node._rule.getSuppressedIDs();
      if(surpressed == null) {
        continue;
      }
      for(Iterator idIterator = surpressed.iterator(); idIterator.hasNext(); ) {
        String id = (String) idIterator.next();
        Node n = (Node) ids2nodes.get(id);
        if(n != null) {
          // The suppressing rule is placed before every rule it suppresses.
          graph.put(node, n);
          
          //The full edge reason report contains only true reasons that were used in cycles
          reasons.put(new Edge(node, n), "'" + node + "' supresses '" + n + "'");
        }
      }
    }
  }  
  
  /**
   * Builds the linear backbone: supplement standard search, then other standard search, then
   * ranking search, then stop-here rules, then plugins, then general answers, then ranking
   * answers, then attribute setters. Only this method adds edges from one split to another, so any
   * cycle must pass through at least one rule node.
   */
  private static void addSplitOrdering(GroupMap graph) {
    //The basic linguistic ordering structure
    graph.put(scSupplementSplit, scIndexTypeSplit);
    graph.put(scIndexTypeSplit, resultsSearchCompAnswerBookSplit);
    graph.put(resultsSearchCompAnswerBookSplit, abOnlythisPluginSplit);
    graph.put(abOnlythisPluginSplit, abPluginGeneralSplit);
    graph.put(abPluginGeneralSplit, abGeneralDynamicRankingSplit);
    graph.put(abGeneralDynamicRankingSplit, abSetsAttributeSplit);
  }
 
  /**
   * For every key, each rule that assigns it is ordered before each rule that references it.
   * Example: if rule A assigns "city" and rule B references "city", the edge A→B is added with the
   * reason "'A' assigns a label used by 'B': city".
   */
  private static void addReferenceOrdering(GroupMap graph, GroupMap assignsMap, GroupMap referencesMap, GroupMap reasons, String type) {
    String reason = null;    
    if(type.equals("label")) {
      reason = " assigns a label used by ";
    } else if (type.equals("sc")) {
      reason = " inherits from a search component of a type that is contained in ";
    } else if (type.equals("attr")) {
      reason = " sets an attribute referenced by ";
    }

    // Keys that are only referenced and never assigned produce no edges, because iteration runs
    // over the assigning side.
    for(Iterator i = assignsMap.keySet().iterator(); i.hasNext(); ) {
      String label = (String) i.next();
      Collection assigns = (Collection) assignsMap.get(label);
      Collection references = (Collection) referencesMap.get(label);
      for(Iterator assignIterator = assigns.iterator(); assignIterator.hasNext(); ) {
        Node node = (Node) assignIterator.next();
        graph.putAll(node, references);
        for(Iterator refIterator = references.iterator(); refIterator.hasNext(); ) {
          Node refNode = (Node) refIterator.next();
          reasons.put(new Edge(node, refNode), "'" + node + "'" + reason + "'"+refNode +"': "+ label);
        }
      }
    }
  }
  
  private static void addAttrOrderingInfo(Node node, GroupMap assigns, GroupMap references)
    throws RenreviaException
  {
    ActionRule rule = node._rule;
    
    //Get all symbol references
    Condition condition = rule.getParsedBusinessCondition();
    if(condition != null) {
      Set attrs = condition.getSymbols();
      for(Iterator i = attrs.iterator(); i.hasNext(); ) {
        String attr = (String) i.next();
        references.put(attr, node);
      }
    }
    
    //Get all symbol assignments
    List entries = rule.getAnswerBookEntries();
    if(entries != null) {
      for(Iterator i = entries.iterator(); i.hasNext(); ) {
        AnswerPart part = (AnswerPart) i.next();
        AnswerSource source = part.getSource();
        if(source instanceof PreferenceAnswerSource) {
          String attr = ((PreferenceAnswerSource) source).getPreferenceName();
          assigns.put(attr, node);
        }
      }
    }
  }
  
  /**
   * Walks the parsed sentence condition. Each label it matches becomes a reference, and each
   * variable written as "#name" becomes an assignment of "name", so "#city" lines up with the
   * label "city".
   */
  private static void addLabelOrderingInfo(Node node, GroupMap assigns, GroupMap references)
    throws RenreviaException
  {
    IMLExpression expr = node._rule.getParsedSentenceCondition();
    if(expr != null) {      
      class Procedure implements IMLExpression.Procedure {
        GroupMap assigns;
        GroupMap references;
        Node node;
        Procedure(Node n, GroupMap a, GroupMap r) { node = n; assigns = a; references = r; }
        public IMLExpression execute(IMLExpression e) throws MatchException {
          if(e instanceof IMLLabel) {
            references.put(((IMLLabel) e).getValue(), node);
          }
          String v = e.getVariable();
          // The '#' is stripped so that the assigned key has the same form as the label values
          // recorded as references.
          if(v != null && v.startsWith("#")) {
            assigns.put(v.substring(1), node);
          }
          return null;
        }
      }
      expr.forEach(new Procedure(node, assigns, references));
    }
  }
  
  /**
   * Records what each search component provides under lowercase keys, and what its entries
   * inherit. Keys are lowercased so they match the lowercase keys built in getInheritReferences.
   */
  private static void addSCOrderingInfo(Node node, GroupMap assigns, GroupMap references)
    throws RenreviaException
  {
    ActionRule rule = node._rule;
    List scs = rule.getSearchComponents();
    if(scs != null) {
      for(Iterator i = scs.iterator(); i.hasNext(); ) {
        SearchComponent sc = (SearchComponent) i.next();
        String type = sc.getType().getName().toLowerCase();
        String subtype = sc.getSubType().getName().toLowerCase();
        assigns.put(type, node);
        // A component with a specified subtype is registered under three keys: the type, the
        // subtype, and "type:subtype". An inherit naming only one of them, or both, can then find
        // it.
        if(sc.getSubType() != SearchComponent.SubType.UNSPECIFIED ) {
          assigns.put(subtype, node);
          assigns.put(type + ":" + subtype, node);
        }
        //Only bother to process inherit statements in the search component
        List entries = sc.getEntries();
        for(Iterator entryIterator = entries.iterator(); entryIterator.hasNext(); ) {
          String entry = (String) entryIterator.next();
          getInheritReferences(entry, node, references);
        }
      }
    }
  }  
  
  /**
   * Scans for braces that are not escaped. start moves past every '{' or '}', so at a closing
   * brace the substring holds just the text inside the braces. Example: for "a{x}b", '{' at 1 sets
   * start to 2, and '}' at 3 yields "x". Each such text is parsed as VIL, and its inherit
   * expressions are recorded as references.
   */
  private static void getInheritReferences(String str, Node node, GroupMap references) throws RenreviaException {
    int start = 0;
    for(int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // A brace preceded by a backslash is treated as literal text and neither opens nor closes a
      // segment.
      if((c == '}' || c == '{') && (i == 0 || str.charAt(i-1) != '\\')) {
        if(c == '}') {
          String vil = str.substring(start,i);
          Object[] result = VILParser.parse(vil);
          // The parse result holds the first expression of a chain at index 1. The loop follows
          // getNext through all of them.
          for(VILExpression vexpr = (VILExpression) result[1]; vexpr != null; vexpr = vexpr.getNext()) {
            if(vexpr instanceof InheritExpression) {
              String type = vexpr.getArgument("type");
              if(type != null) {
                type = type.toLowerCase();
              }
              String subtype = vexpr.getArgument("subtype");
              if(subtype != null) {
                subtype = subtype.toLowerCase();
              }
              // With both arguments present the key is "t:s". With only one, that value alone is
              // the key. With neither, nothing is recorded.
              if(type == null || subtype == null) {
                if(type != null) {
                  references.put(type, node);
                } else if (subtype != null) {
                  references.put(subtype, node);
                }
              } else {
                references.put(type + ":" + subtype, node);
              }
            }
          }
        }
        start = i + 1;
      }
    }
  }
  
  /**
   * Places the rule in its band by adding edges to the split nodes around it. A rule with several
   * search components gets one placement per component. Conflicting placements form a cycle.
   * Example: a component that is standard with supplement=true gives node→scSupplementSplit, and a
   * ranking component gives scIndexTypeSplit→node. Together with the backbone edge between those
   * two splits, this closes a loop.
   */
  private static void addBasicOrdering(Node node, GroupMap graph, GroupMap reasons) {
    ActionRule rule = node._rule;
    List scs = rule.getSearchComponents();
    if(scs != null) {
      for(Iterator i = scs.iterator(); i.hasNext(); ) {
        SearchComponent sc = (SearchComponent) i.next();
        // Supplement standard components have only an upper bound, the first split. All other
        // standard components sit between the first two splits.
        if(sc.getSubType() == SearchComponent.SubType.INDEX_STANDARD) {
          if(sc.getSupplement()) {
            String reason = "Rule has search component that is index:standard with supplement=true (see basic ordering rules)";
            reasons.put(new Edge(node, scSupplementSplit), reason);
            graph.put(node, scSupplementSplit);
          } else {
            String reason = "Rule has search component that is index:standard with supplement=false (see basic ordering rules)";
            reasons.put(new Edge(scSupplementSplit, node), reason);
            reasons.put(new Edge(node, scIndexTypeSplit), reason);
            graph.put(scSupplementSplit, node);
            graph.put(node, scIndexTypeSplit);
          }
        } else if (sc.getSubType() == SearchComponent.SubType.INDEX_RANKING) {
          String reason = "Rule has search component that is of type index:ranking (see basic ordering rules)";
          reasons.put(new Edge(scIndexTypeSplit, node), reason);
          reasons.put(new Edge(node, resultsSearchCompAnswerBookSplit), reason);
          graph.put(scIndexTypeSplit, node);
          graph.put(node, resultsSearchCompAnswerBookSplit);
        } else {
          // The reasons map gets an entry only for the incoming edge here, although the graph gets
          // both edges.
          String reason = "Rule has search component and is not index:ranking or index:standard.  It must go before rules with non-search component actions.";
          reasons.put(new Edge(scIndexTypeSplit, node), reason);
          graph.put(scIndexTypeSplit, node);
          graph.put(node, resultsSearchCompAnswerBookSplit);
        }
      }
    } else if(rule.getStopHere()) {
      // Stop-here rules are checked only when the rule has no search components.
      String reason = "Rule supresses all further rules (see basic ordering rules)";
      reasons.put(new Edge(resultsSearchCompAnswerBookSplit,node), reason);
      reasons.put(new Edge(node, abOnlythisPluginSplit), reason);
      graph.put(resultsSearchCompAnswerBookSplit, node);
      graph.put(node, abOnlythisPluginSplit);      
    } else {
      //Just an answer book case
      List answerBook = rule.getAnswerBookEntries();
      // inserted records whether any entry placed the rule. setsAttribute records whether any
      // entry is a preference source.
      boolean inserted = false;
      boolean setsAttribute = false;
      if(answerBook != null) {
        for(Iterator i = answerBook.iterator(); i.hasNext(); ) {
          AnswerPart part = (AnswerPart) i.next();
          AnswerSource source = part.getSource();
          if(source instanceof PluginAnswerSource) {
            String reason = "Rule contains a plugin (see basic ordering rules)";
            reasons.put(new Edge(abOnlythisPluginSplit,node), reason);            
            reasons.put(new Edge(node, abPluginGeneralSplit), reason);
            graph.put(abOnlythisPluginSplit, node);            
            graph.put(node, abPluginGeneralSplit);
            inserted = true;
          } else if(source instanceof DocumentsAnswerSource) {
            // A documents source with a non-empty attribute restriction only gets a lower bound
            // after the last split. Without one, it sits between the ranking split and the
            // attribute split.
            Set attributeRestriction = rule.getAttributeRestriction();
            if(attributeRestriction != null && attributeRestriction.size() != 0) {
              String reason = "Rule sets attributes (see basic ordering rules) ";
              reasons.put(new Edge(abSetsAttributeSplit,node), reason);
              graph.put(abSetsAttributeSplit, node);
            } else {
              String reason = "Rule contains a ranking search (see basic ordering rules) ";
              reasons.put(new Edge(abGeneralDynamicRankingSplit, node), reason);
              reasons.put(new Edge(node, abSetsAttributeSplit), reason);
              graph.put(abGeneralDynamicRankingSplit, node);
              graph.put(node, abSetsAttributeSplit);
            }
            inserted = true;
          } else if (source instanceof PreferenceAnswerSource) {
            setsAttribute = true;
          }
        }
        if(!inserted) {
          // A rule whose answer book is exactly one preference entry gets no band edges at all.
          // Any other unplaced answer book, including an empty one, goes between the plugin and
          // ranking splits.
          if(answerBook.size() != 1 || !setsAttribute) {
            String reason = "Rule is not classified by basic ordering constraints and thus goes between plugins and ranking searches in the basic ordering ";
            reasons.put(new Edge(abPluginGeneralSplit, node), reason);
            reasons.put(new Edge(node, abGeneralDynamicRankingSplit), reason);
            graph.put(abPluginGeneralSplit, node);
            graph.put(node, abGeneralDynamicRankingSplit);            
          } 
        }
      } else {
        // With neither search components nor an answer book, only an upper bound before the
        // ranking answers is imposed.
        String reason = "Rule has no action or search component and so must come before ranking searches";
        reasons.put(new Edge(node, abGeneralDynamicRankingSplit), reason);
        graph.put(node, abGeneralDynamicRankingSplit); 
      }
    }        
  }
  
  /**
   * Starts a DFS from each rule node not yet finished. Split nodes are reached only through edges.
   * Each start gets a fresh path list, because the path is only needed to report a cycle.
   */
  private static List topsort(Collection nodes, GroupMap graph, GroupMap reasons)
    throws DictionaryException
  {
    //A depth-first search is much easier and more efficient way to implement a topological sort
    LinkedList sorted = new LinkedList();
    for(Iterator i = nodes.iterator(); i.hasNext(); ) {
      Node node = (Node) i.next();
      if(!node.done) {
        dfs_visit(node, sorted, graph, new LinkedList(), reasons);
      }
    }
    return sorted;
  }
  
  /**
   * Synch it, otherwise the state bits (done, visited) will not work properly.
   */  
  private static synchronized void dfs_visit(
    Node node, LinkedList sorted, GroupMap graph, LinkedList S, GroupMap reasons)
    throws DictionaryException
  {
    // Marks the node as on the current path. S mirrors the recursion stack, so a back edge can be
    // traced back to its start.
    node.visited = true;

    S.addLast(node);
    List children = (List) graph.get(node);
    for(Iterator i = children.iterator(); i.hasNext(); ) {
      Node child = (Node) i.next();
      // A child that is visited but not done is still on the path, so this edge closes a cycle.
      // The child is appended to make the path end where the cycle begins.
      if(child.visited && !child.done) {
        //a back-edge exists and a cycle is found
        S.addLast(child);
        S = findCycle(S);
        Cycle cycleInfo = getCycleInfo(S, reasons);
        System.out.println(cycleInfo);
        throw new DictionaryException("Cycle found when sorting ActionRules at rule '" +child+"'", new Object[] { cycleInfo });
      }
      if(!child.done) {
        dfs_visit(child, sorted, graph, S, reasons);
      }
    }
    node.done = true;
    S.removeLast();
    // Prepending after all successors are finished puts every node ahead of everything it must
    // precede (reverse postorder). Split nodes are dropped from the result.
    if(node._rule != null) {
      sorted.addFirst(node._rule);
    }
  }
  
  //Trims the path down to the cycle, rotated to start and end at a real rule
  private static LinkedList findCycle(LinkedList S) {
    // indexOf finds the first occurrence of the repeated node, so the prefix before it is removed
    // and S then starts and ends on the same node.
    Node n = (Node) S.getLast();
    int idx = S.indexOf(n);
    for(int i = 0; i < idx; i++) {
      S.removeFirst();
    }
    //may need to advance n until it becomes a real rule
    int nonFakeNodePos = 0;
    // A rule node always exists in the cycle, because split nodes link to each other only in a
    // straight chain.
    while(((Node) S.get(nonFakeNodePos))._rule == null) {
      nonFakeNodePos++;
    }
    // The list is rotated to start at the first rule and closed on that rule again. Example: [s1,
    // s2, B, s1] becomes [B, s1, s2, B].
    if(nonFakeNodePos > 0) {
      LinkedList l = new LinkedList();
      l.addAll(S.subList(nonFakeNodePos, S.size()));
      l.addAll(S.subList(1, nonFakeNodePos));
      l.add(l.getFirst());
      return l;
    } else {
      return S;
    }
  }
  
  /**
   * Converts the closed cycle into report entries. Rule-to-rule steps use the stored edge reasons.
   * Any run of split nodes between two rules is collapsed into one entry with generated text.
   * Because the cycle starts and ends on a rule, the inner walk over splits always reaches a rule
   * before the iterator runs out.
   */
  private static Cycle getCycleInfo(LinkedList cycle, GroupMap reasons) {
    Cycle info = new Cycle();
    Iterator i = cycle.iterator();
    Node previous = (Node) i.next();
    while(i.hasNext()) {
      Node n = (Node) i.next();
      if(n._rule == null) {
        //look for real rule
        Node realNode = n;
        Node lastFake = n; //last split node before the real rule
        while(realNode._rule == null) {
          lastFake = realNode;
          realNode = (Node) i.next();
        }
        List l = new ArrayList();
        // Example: the run scSupplementSplit, scIndexTypeSplit is reported as "standard
        // supplement=true rule must come before ranking rule", using the text before the first
        // split and after the last one.
        l.add(getSplitReason(n, true) + " must come before " + getSplitReason(lastFake, false));
        info.add(previous, realNode, l);
        previous = realNode;
      } else {
        // This lookup relies on Edge equality, so the new Edge finds the reasons stored under the
        // same pair of nodes.
        Edge e = new Edge(previous, n);
        info.add(previous, n, (Collection) reasons.get(e));
        previous = n;
      }
    }
    return info;
  }
  
  /**
   * With before=true, returns the text for the rules ordered ahead of the given split. With false,
   * returns the text for the rules after it. Any node that is not a split gets an empty string.
   */
  private static String getSplitReason(Node n, boolean before) {
    if(before) {
      if(n == scSupplementSplit) {
        return "Rule with search component with type index:standard and supplement=true";
      }
      if(n == scIndexTypeSplit) {
        return "Rule with search component with type index:standard";
      }
      if(n == resultsSearchCompAnswerBookSplit) {
        return "Rule with a search component";
      }
      if(n == abOnlythisPluginSplit) {
        return "Rule that supresses all further rules";
      }
      if(n == abPluginGeneralSplit) {
        return "Rule with a plugin answer source";
      }
      if(n == abGeneralDynamicRankingSplit) {
        return "Rule with an answer source unspecified (e.g., custom content) in the ordering";
      }
      if(n == abSetsAttributeSplit) {
        return "Rule that is a dynamic ranking search action";
      }      
    } else {
      if(n == scSupplementSplit) {
        return "Rule with search component with type index:standard and supplement=false";
      }
      if(n == scIndexTypeSplit) {
        return "Rule with search component with type index:ranking";
      }
      if(n == resultsSearchCompAnswerBookSplit) {
        return "Rule with a answer action";
      }
      if(n == abOnlythisPluginSplit) {
        return "Rule with a plugin answer action";
      }
      if(n == abPluginGeneralSplit) {
        return "Rule with an answer source unspecified (e.g., custom content) in the ordering";
      }
      if(n == abGeneralDynamicRankingSplit) {
        return "Rule with a dynamic ranking search action";
      }
      if(n == abSetsAttributeSplit) {
        return "Rule that sets attributes";
      }
    }    
    return "";
  }
  
  /**
   * Readable cycle report. Each element describes one step of the loop and its reasons, in order.
   * Inside this class, Edge means the nested string-based Edge, not the node-based one used as a
   * map key.
   */
  public static class Cycle extends ArrayList {
    class Edge {
      String _r1;
      String _r2;
      Collection _reasons;
      
      public Edge(String r1, String r2, Collection reasons) {
        _r1 = r1;
        _r2 = r2;
        _reasons = reasons;
      }
      
      public String toString() { return "'"+_r1+"' ----> '"+_r2+"': " + _reasons; }
      public String toHtml() {
        return "Rule '<B><FONT COLOR=blue>"+_r1+"</FONT></B>' precedes rule '<B><FONT COLOR=blue>"+_r2
          +"</FONT></B>' because <B><FONT COLOR=blue>"+_reasons+"</FONT></B>";
      }
    }
    
    /**
     * Stores node names instead of nodes, so the report keeps no reference to the graph.
     */
    public void add(Node n1, Node n2, Collection reasons) {
      add(new Edge(n1+"",n2+"",reasons));
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < size(); i++) {
        sb.append(get(i).toString()).append("\n");
      }
      return sb.toString();
    }
    
    public String toHtml() {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < size(); i++) {
        Edge edge = (Edge) get(i);
        sb.append(edge.toHtml()).append("<br>");
      }
      return sb.toString();
    }
    private static final long serialVersionUID = 8100L;
  }
}
