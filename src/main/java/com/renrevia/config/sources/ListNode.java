/*
 * A DAGgregate whose children are keyed by decimal index strings. Children are written under the
 * "index" attribute in numeric order and turned into instructions that rebuild the list from its
 * highest index down.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.util.sort.Sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ListNode extends DAGgregate {
	
	static {
		String id = new String("$Id: ListNode.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
   private static final long serialVersionUID = 8100L;

   ListNode( RootNode root ) throws ConfigDAGException {
      super( root );
   }
   String attr( ) { return "index"; }

   DAG template( RootNode root ) throws ConfigDAGException {
      return new ListNode( root );
   }

   /**
    * Every child key must parse as an int. Example: children "0" and "2" give node 2's
    * instructions, Push(null) for the gap at 1, node 0's instructions, then Listify(3). With no
    * children, only Listify(0) is added.
    */
   void instructions( List list ) throws ConfigException {
		int max = -1;
		Map children = children( );
		for ( Iterator it = children.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			int value = Integer.parseInt( key );
			if ( value > max ) {
				max = value;
			}
		}
		for ( int i = max; i >= 0; i-- ) {
			DAG node = (DAG)children.get( String.valueOf( i ) );
			if ( node == null ) {
				list.add( new Push( null ) );
			} else {
				node.instructions( list );
			}
		}
		list.add( new Listify( max + 1 ) );
   }

   protected List getWriteOrder( ) throws ConfigDAGException {
      ArrayList tmp = new ArrayList( childOrder( ) );
      // Compares keys as integers, so "10" sorts after "9", where string order would put it
      // before.
      Sort.sortAssociatedList( childOrder( ), tmp, new Comparator( ) {
         public int compare( Object o1, Object o2 ) {
            int i1 = Integer.parseInt( (String)o1 );
            int i2 = Integer.parseInt( (String)o2 );
            return i1 - i2;
         }
      } );
      return tmp;
   }
}
