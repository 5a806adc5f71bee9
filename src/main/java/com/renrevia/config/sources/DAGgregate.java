/*
 * Base for DAG nodes that hold named children. makeChildKey turns a list of nodes into a Key by
 * finding, at each level, the name the next node is held under. writeDelta walks the children in
 * the order getWriteOrder gives, pairing each with the same-named child of the compared tree.
 * Subclasses supply the attribute name and may reorder the children.
 */
package com.renrevia.config.sources;

import com.renrevia.config.Key;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>DAGgregate</code> is the base class for aggregations.  These class
 * represent a group of similar things.
 *
 * @see MapNode
 * @see ListNode
 */
abstract class DAGgregate extends DAG {
	
	static {
		String id = new String("$Id: DAGgregate.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
	
   DAGgregate( RootNode root ) throws ConfigDAGException {
      super( root, null );
   }

   abstract String attr( );

   /**
    * Removes the first element from the caller's list, so an empty list throws. If that node is
    * this one, or no child matches it by identity, the bare "[]" key is returned. Otherwise the
    * child's name is joined to the key the child builds from the rest of the path.
    */
   Key makeChildKey( List path ) throws ConfigDAGException {
      Key key = new Key( "[]" );
      DAG search = (DAG)path.remove( 0 );

      if( search != this ) {
         Set choices = children( ).entrySet( );
         Iterator it = choices.iterator( );
         while( it.hasNext( ) ) {
            Map.Entry e = (Map.Entry)it.next( );
            if( e.getValue( ) == search ) {
               String name = (String)e.getKey( );
               return new Key( new Key( key, name ), search.makeChildKey( path ) );
            }
         }
      }
      return key;
   }

   /**
    * The incoming attrs are not passed down. Each child gets a fresh map holding only its own name
    * under attr(), while the other arguments pass through unchanged.
    */
   void writeDelta( PrintWriter pw, String name, Map attrs, int depth, DAG root, DAG from, Map ids ) throws ConfigDAGException, IOException {
      
      Map children = children( );
      
      if( children.size() != 0 ) {
         Iterator it = getWriteOrder().iterator( );
         while( it.hasNext( ) ) {
            String cname = (String)it.next( );
            DAG child = (DAG)children.get( cname );
            DAG fchild = from != null ? from.child( cname ) : null;

            Map cattrs = new HashMap( );
            cattrs.put( attr( ), cname );

            child.writeDelta( pw, name, cattrs, depth, root, fchild, ids );
         }
      }
   }
   
   protected List getWriteOrder( ) throws ConfigDAGException {
      return childOrder( );
   }
}
