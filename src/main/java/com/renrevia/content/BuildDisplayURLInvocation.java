package com.renrevia.content;

import com.renrevia.config.controllers.PropertiesController;
import com.renrevia.config.models.XMLSerializable;
import com.renrevia.util.junit.RenreviaTestCase;
import com.renrevia.util.reflect.StaticMethodInvocation;
import com.renrevia.util.xml.Node;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Represents a invocation that will be used to build Document.displayURL
 *
 */
public class BuildDisplayURLInvocation extends StaticMethodInvocation implements XMLSerializable {
    protected Properties props;

    private static final long serialVersionUID = 8100L;

  /**
   * Parameter types the target static method must declare, in this order; invoke passes the
   * document first and the properties second.
   */
  protected static final Class[] aParamTypes = new Class[]{
    Document.class, Properties.class
  };

  /**
   * The target method must return a String, since invoke casts the result to String.
   */
  static final Class outputType = String.class;

    static {
        new String("$Id: BuildDisplayURLInvocation.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
        // Registers this class's package with the static invocation support when the class loads.
        init( BuildDisplayURLInvocation.class.getPackage( ).getName( ) );
    }

  /**
   * Create a new BuildDisplayURLInvocation.
   *
   * @param sClassName the name of the class that implements the method.
   * @param sMethodName the name of the static method
   * @param props properties required by the build display url method.
   */
  public BuildDisplayURLInvocation( String sClassName, String sMethodName, Properties props )
    throws Exception
  {
    super( sClassName, sMethodName, outputType, aParamTypes );
    this.props = props;
  }

  /**
   * Invoke this build display url action
   *
   *@param doc the document against which this build display url action is to be applied.
   */
  public String invoke( Document doc )
    throws InvocationTargetException
  {
    // The argument array order must match aParamTypes; the stored properties are passed on every
    // call, even when they are null.
    return ( String )invoke( new Object[] {
      doc, props
    } );
  }

  public String toXML( )
  {
    return this.toXMLNode( ).toString( );
  }

  public Node toXMLNode( )
  {
    Node buildURLNode = new Node( "buildURL" );
    Node classNode = new Node( "class", this.className );
    Node methodNode = new Node( "method", this.methodName );
    // The properties element is optional; when toXMLNode returns null for these properties, the
    // output holds only the class and method elements.
    Node propertiesNode = PropertiesController.toXMLNode( this.props );

    buildURLNode.addChild( classNode );
    buildURLNode.addChild( methodNode );
    if( propertiesNode != null ) {
      buildURLNode.addChild( propertiesNode );
    }

    return buildURLNode;
  }

  public static class Test extends RenreviaTestCase {
    static final String URL = "http://localhost/abc.html";

    public Test( String name ) {
      super( name );
    }

    public static void main( String[] args ) throws Exception {
      Test t = new Test( "command line" );
      t.testInvoke( );
      System.out.println( "ok" );
    }

    /**
     * Target for testInvoke: it sets the display URL on the document as a side effect, and the
     * test checks that effect rather than the returned value.
     */
    public static String buildURL( Document doc, Properties props ) {
      doc.setDisplayURL( URL );

      return URL;
    }

    public void testInvoke( )
      throws Exception
    {
      BuildDisplayURLInvocation bd = new BuildDisplayURLInvocation( getClass( ).getName( ), "buildURL", new Properties( ) );
      Document doc = new Document( );
      bd.invoke( doc );
      assertTrue( doc.getDisplayURL( ).equals( URL ) );
    }
  }
}
