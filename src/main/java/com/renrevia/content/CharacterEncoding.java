/*
 * Keeps a registry of named character encodings on top of IQEnum, with two built-in constants: an
 * "auto" entry that asks for detection and a "BINARY" entry with no charset. New encodings are
 * registered through add, which stores lowercase aliases. They are looked up through decode, whose
 * string form lowercases its key. Loading the class first resolves the "content.encoding"
 * configuration key. getCharset maps a registered name to a java.nio Charset when the JVM can
 * resolve it.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.IQEnum;

import java.nio.charset.Charset;
import java.util.HashSet;

/**
 * Enumeration for all of the Character Encodings.
 *
 */
public class CharacterEncoding extends IQEnum {
    static {
        new String("$Id: CharacterEncoding.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    private static final long serialVersionUID = 8100L;
    private static final String ENCODINGS = "content.encoding";

    // make sure the Config controllers are initialized
    static {
        try {
            // The result is discarded, because only the side effect of resolving this key matters.
            // It runs before CE_AUTO and CE_BINARY are created, since static initializers run in
            // source order.
            Execution.context().config().get(new Key(ENCODINGS));
        } catch (ConfigException e) {
            // Rethrowing unchecked makes class initialization fail, so later uses of
            // CharacterEncoding throw instead of running with the configuration unresolved.
            throw new RenreviaRuntimeException(e);
        }
    }

    /**
     * Auto Detect character encoding type.
     */
    public static CharacterEncoding CE_AUTO = new CharacterEncoding() {
        private static final long serialVersionUID = 8100L;

        public String getName() {
            return "auto";
        }

        public int getId() {
            // The id -1 sets this apart from CE_BINARY's 0. decode(int) has no special case for
            // -1, so decoding it goes to the IQEnum lookup.
            return -1;
        }

        // Only this constant overrides shouldDetect to true, and every other instance inherits
        // false.
        public boolean shouldDetect() {
            return true;
        }

        public Charset getCharset() {
            return null;
        }
    };

    /**
     * Binary character encoding type. It will only be used for files that are
     * BINARY.
     */
    public static CharacterEncoding CE_BINARY = new CharacterEncoding() {
        private static final long serialVersionUID = 8100L;

        public String getName() {
            return "BINARY";
        }

        public int getId() {
            return 0;
        }

        // Overriding getCharset keeps Charset.forName from ever being tried with the name
        // "BINARY".
        public Charset getCharset() {
            return null;
        }
    };

    public static CharacterEncoding add( String name )
      throws IllegalArgumentException
    {
        // Delegates with an empty alias array, so the only alias is the lowercase form of the
        // name, and only if that form differs from the name.
        CharacterEncoding rc = add( name, new String[0] );

        return rc;
    }

    public static CharacterEncoding add( String name, String[] aliases )
      throws IllegalArgumentException
    {
        // A set removes duplicate lowercased aliases. For example, name "UTF-8" with aliases
        // {"utf8", "UTF8"} yields {"utf-8", "utf8"}.
        HashSet normalizedAliases = new HashSet();
        String tmp = name.toLowerCase( );

        // A name that is already all lowercase is not repeated as its own alias. For a mixed-case
        // name such as "ISO-8859-1", this copy supplies the lowercase key "iso-8859-1" that
        // decode(String) searches with.
        if ( !name.equals( tmp ) ) {
             normalizedAliases.add( tmp );
        }
        // A null alias array is allowed and adds nothing, but each element must be non-null
        // because it is lowercased.
        if ( aliases != null ) {
            for ( int i = 0; i < aliases.length; i++ ) {
                normalizedAliases.add( aliases[i].toLowerCase( ) );
            }
        }
        CharacterEncoding rc =
          (CharacterEncoding)add( CharacterEncoding.class, name,
                                  ( String[] )normalizedAliases.toArray( new String[0] ) );

        return rc;
    }

    public static CharacterEncoding add( String name, String alias )
      throws IllegalArgumentException
    {
        CharacterEncoding rc = add( name, new String[] { alias } );

        return rc;
    }

    public static CharacterEncoding decode( int id ) {
        // The id -2 is answered directly with CE_BINARY without the IQEnum lookup, and every other
        // id goes to decode(Class, int).
        if ( id == -2 ) {
            return CE_BINARY;
        }
        return (CharacterEncoding)decode( CharacterEncoding.class, id );
    }

    public static CharacterEncoding decode( String id ) {
        // The exact, case-sensitive "BINARY" is matched before lowercasing, because the lookup
        // below would otherwise search for "binary". Every other key is lowercased first, so
        // "ISO-latin-1" and "iso-latin-1" resolve alike.
        if ( id != null && id.equals( "BINARY" ) ) {
            return CE_BINARY;
        }
        return (CharacterEncoding)decode( CharacterEncoding.class, id.toLowerCase( ) );
    }

    public Charset getCharset( ) {
    	Object cs = null;
    	try {
    		// Failing to resolve this.name, for instance an unsupported or illegal charset name,
    		// is printed and leaves cs null, so callers get null instead of an exception.
    		cs = Charset.forName(this.name);
    	} catch (Exception ex){
    		ex.printStackTrace();
    	}
    	return cs != null ? (Charset)cs : null;
    }

    public boolean shouldDetect() {
        // Registered encodings are taken as named. Only CE_AUTO overrides this to ask for
        // detection.
        return false;
    }

    public static void list() {
        list( CharacterEncoding.class );
    }

    /**
     * Each helper below resolves a fixed name through decode(String), so it finds only what the
     * registry holds at the time of the call.
     */
    public static CharacterEncoding UTF_8( ) {
        return decode ( "UTF-8" ) ;
    }

    public static CharacterEncoding UTF_16BE( ) {
        return decode ( "UTF-16BE" ) ;
    }

    public static CharacterEncoding UTF_16LE( ) {
        return decode ( "UTF-16LE" ) ;
    }

    public static CharacterEncoding US_ASCII( ) {
        return decode ( "US-ASCII" ) ;
    }

    public static CharacterEncoding CP_1252( ) {
        return decode ( "Cp-1252" ) ;
    }

    public static CharacterEncoding ISO_8859_1( ) {
        return decode ( "ISO-8859-1" ) ;
    }

    public static CharacterEncoding GB2312( ) {
        return decode ( "GB2312" ) ;
    }

    public static CharacterEncoding GB18030( ) {
        return decode ( "GB18030" ) ;
    }

    public static CharacterEncoding EUC_TW( ) {
        return decode ( "EUC-TW" ) ;
    }

    public static CharacterEncoding BIG5( ) {
        return decode ( "Big5" ) ;
    }

    public static CharacterEncoding EUC_JP( ) {
        return decode ( "EUC-JP" ) ;
    }

    public static CharacterEncoding ISO_2022_JP( ) {
        return decode ( "ISO-2022-JP" ) ;
    }

    public static CharacterEncoding SJIS( ) {
        return decode ( "SJIS" ) ;
    }

    public static CharacterEncoding EUC_KR( ) {
        return decode ( "EUC-KR" ) ;
    }

    public static CharacterEncoding ISO_2022_KR( ) {
        return decode ( "ISO-2022-KR" ) ;
    }

    public static CharacterEncoding UTF_16( ) {
        return decode ( "UTF-16" ) ;
    }

    /**
     * Prints how names, case variants and aliases resolve and compares the resulting Charsets. It
     * then lists the registry and the JVM's available charsets.
     */
    public static void main( String[] args ) {
        CharacterEncoding ce1 = CharacterEncoding.decode( "iso-latin-1" );
        CharacterEncoding ce2 = CharacterEncoding.decode( "ISO-8859-1" );
        CharacterEncoding ce3 = CharacterEncoding.decode( "CP1252" );
        Charset cs1 = ce1.getCharset( );
        Charset cs2 = ce2.getCharset( );
        Charset cs3 = ce3.getCharset( );
        System.out.println( "iso-latin-1 == ISO-8859-1 " + ce1.equals( ce2 ) );
        System.out.println( "charset( iso-latin-1 ) = " + cs1.name( ) );
        System.out.println( "charset( iso-latin-1 ) == charset( ISO-8859-1 ) " + cs1.equals( cs2 ) );
        System.out.println( "iso-latin-1 == cp1252 " + ce1.equals( ce3 ) );
        System.out.println( "charset( cp1252 ) = " + cs3.name( ) );
        System.out.println( "charset( iso-latin-1 ) == charset( cp1252 ) " + cs1.equals( cs3 ) );
        System.out.println( "iso-latin-1 == ISO-LATIN-1 " + ce1.equals( CharacterEncoding.decode( "ISO-LATIN-1" ) ) );
        System.out.println( "iso-latin-1 == ISO-latin-1 " + ce1.equals( CharacterEncoding.decode( "ISO-latin-1" ) ) );

        System.out.println( "CE_BINARY == decode( -2 ) " + CE_BINARY.equals( CharacterEncoding.decode( -2 ) ) );
        System.out.println( "CE_BINARY == decode( BINARY ) " + CE_BINARY.equals( CharacterEncoding.decode( "BINARY" ) ) );
        System.out.println( "CE_BINARY == decode( CE_BINARY.getName( ) ) "
          + CE_BINARY.equals( CharacterEncoding.decode( CE_BINARY.getName( ) ) ) );

        CharacterEncoding.list( );
        System.out.println( "***Available Charsets:" );
        System.out.println( Charset.availableCharsets( ) );
    }
}
