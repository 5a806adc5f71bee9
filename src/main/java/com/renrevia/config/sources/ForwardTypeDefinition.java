/*
 * A Type created with only a name and later bound to another Type through setReferenceType; each
 * accessor then answers from that referenced Type. Until it is bound, isResolved is false and
 * every delegating method throws NullPointerException. That includes name(), which returns the
 * referenced type's name, not the one given to the constructor.
 */
package com.renrevia.config.sources;

import com.renrevia.config.Entry;
import com.renrevia.config.Type;

import java.util.List;

public class ForwardTypeDefinition extends Type {
	
	static {
		String id = new String("$Id: ForwardTypeDefinition.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
   private static final long serialVersionUID = 8100L;
   protected Type reference;

   public ForwardTypeDefinition( String name ) {
      super( name );
   }

   /**
    * Package-private, so only code in this package can bind the reference; a second call replaces
    * it.
    */
   void setReferenceType( Type reference ) {
      this.reference = reference;
   }

   public boolean isResolved( ) {
      return reference != null;
   }

   public boolean leaf( )              { return reference.leaf( );          }
   public String  name( )              { return reference.name( );          }
   public String  key( )               { return reference.key( );           }
   public String  controller( )        { return reference.controller( );    }
   public String  validator( )         { return reference.validator( );     }
   public List    children( )          { return reference.children( );      }
   public Entry   child( String name ) { return reference.child( name );    }
   public String  toString( )          { return reference.toString( );      }
   public void    dump( String indent ) {       reference.dump( indent );    }
}
