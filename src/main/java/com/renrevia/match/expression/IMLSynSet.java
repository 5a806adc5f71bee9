package com.renrevia.match.expression;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.MatchException;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableHelper;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.HashUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An IML synset matches all words contained in a concept of the ontology.
 * Thus, a synset usually matches several different words, each of which may contain one or more tokens.
 */
public class IMLSynSet
    extends IMLExpression
    implements ILogConstants 
{
    /**  Serialized version of this class */
    private static final long serialVersionUID = 8100L;
    
    static{
        String version = "$Id: IMLSynSet.java 62322 2014-07-07 05:59:45Z alex.doe@corp.example $";
    }
    
    /*
     * Run-time members
     */
    boolean retrieved=false;  // true if this synset has had its Concept relationship retrieved

    /** Known part-of-speech names */
    private static Set postags;
    
    /** The Concept associated with this synset */
    private Concept concept;

    /** The ID value of the {@link IMLSynSet} in the String Table */
    transient private int id;
    
    /** The natural language representation of this synset (e.g. noun.communication.message) */
    private String value;
    
    /** The String Table type of the synset */
    private StringTable.TableType tableType = StringTableHelper.typeIML(IMLExpressionType.SYNSET);
    
    /** The minimum size of this expression (number of words it will match) */
    int min=-1;

    /** The maximum size of this expression (number of words it will match) */
    int max=-1;

    /** The {@link IMLExpression} representing {@link #concept} */
    IMLExpression conceptIML=null;
    
    static {
        postags=new HashSet();
        postags.add("noun");
        postags.add("verb");
        postags.add("adj");
        postags.add("adv");
    }
    
    /**
     * Constructor taking the {@link Concept} to match.
     * 
     * @param   e           the {@link Concept} to synset
     * @throws  MatchException
     *          if the name or id of the {@link Concept} cannot be read
     */
    public IMLSynSet( Concept e ) 
        throws MatchException 
    {
        try {
            this.concept = e;
            if (e != null) {
                value = e.getName();
                this.id = e.getId();
            }

            // Set even when the concept is null, so getConcept later returns null rather than
            // looking it up.
            retrieved = true;

        } catch( OntologyException E ) {
            throw new MatchException( E );    
        }        
    }
    
    /**
     * Constructor pre-setting the String Table identifier.
     * 
     * @param   id           ID of the value in the String Table
     * @param   val           the String value associated with the ID
     */
    public IMLSynSet( int id, String val ) 
        throws MatchException 
    {
        // No lookup is made here, so retrieved stays false and the concept is fetched lazily by
        // getConcept.
        this.id = id;
        this.value = val;
    }
    
	public IMLSynSet( String v)
		throws IMLParseException
	{

        value = v;

        // With an execution mode name set, the value is put into the String Table; otherwise init
        // uses runtimePut instead.
        if(ArchExecution.context().getExecutionModeName() != null){
            try{

                //since the synset could not be parsed or processed until 
                //runtime.   The value is available thru the getConcept method
                //which will retrieve the value of the token the first time
                //and then save it in the token.

                StringTableService service = ArchExecution.context().stringtable();
                this.id = service.put( value , tableType);
            } 
            catch ( StringTableException ste ) {
                throw new IMLParseException( ste );
            }
        }
        else {
            init( v );
        }
	}

    /**
     * Registers the value with runtimePut, overwriting id; a String Table failure becomes an
     * IMLParseException.
     */
    public void init(String v)
        throws IMLParseException
    {
        try {
            StringTableService service = ArchExecution.context().stringtable();
            this.id = service.runtimePut( v , tableType);
        } 
        catch ( StringTableException ste ) {
            throw new IMLParseException( ste );
        }
    }

    /**
     * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure 
     * pattern).  A new <code>IMLSynSet</code> object is created and the given
     * <code>Procedure</code> is executed on it.
     * 
     * @param   proc        the <code>Procedure</code> containing the set of operations to perform
     *                      on this object
     * @return              the mapped <code>IMLExpression</code>
     * @throws  MatchException
     *          if an error occurs while mapping the IML expression
     */
    public IMLExpression map( Procedure proc )
        throws MatchException 
    {
        IMLSynSet synset = null;

        //the only time the retrieved flag will not be set
        //to true is if this synset has not been accessed
        //through the getConcept method.
        if (retrieved && concept != null)
            synset = new IMLSynSet( concept );
        else
            synset = new IMLSynSet( id, value );

        if( variable != null ){
            synset.setVar( variable );
        }
        
        return proc.execute( synset );
    }

    /**
     * Returns the type of the synset expression
     * 
     * @return the type of the synset expression
     */
    public int getType() {
        return IMLExpressionType.SYNSET;
    }

    public boolean equals( Object other ) {
        if (this == other) {
            return true;
        }
        if (other instanceof IMLSynSet)    {
            IMLSynSet s = (IMLSynSet)other;
            // Equality rests on the String Table id and collection, not on the value text or the
            // concept.
            return ( this.id == s.id ) && ( this.collectionID == s.collectionID );
        }
        return false;        
    }

    public int rehash() {
        hashCode = super.rehash();
        // The id is folded into the hash, matching the fields that equals compares.
        hashCode = HashUtil.hash( hashCode, id );
        return hashCode;    
    }
    
    void getRequired( Set set ) {
        set.add( this );
    }
    
    void getAtLeastOnes( Set set, boolean inOr ) {
        if( inOr ) {
            set.add( this );
        }
    }
    
    /**
     * Returns the String representation of the natural language synset.
     * 
     * @return  String representation of the natural language synset
     */
    public String getValue() 
        throws MatchException
    {
        return value;
    }
    
    public int getValueId() {
        return id;
    }

    /**
     * Gets the synset's associated {@link Concept}, looking it up in the ontology the first time
     * it is requested.
     * 
     * @return                  synset's associated {@link Concept}
     * @throws  MatchException
     *          if the lookup fails
     */
    public Concept getConcept()
        throws MatchException 
    {
        if (retrieved) {
            return concept;
        }
        try{
            String value = getValue();    
            OntologyService ont = Execution.context().ontology();
        
            // 2 selects the concept data type
            concept = (Concept) ont.getData()
                                   .lookup( 2, value );
            retrieved = true;
        } catch( Exception e ) {
            throw new MatchException( e );
        }
        return concept;
    }

    /**
     * @see com.renrevia.match.expression.IMLExpression#getMinSize(int)
     */
    public int getMinSize( int docLength ) {
        try {
            // min stays -1 until sizes are computed; the first call triggers setSizes, which fills
            // both min and max.
            if (min==-1) {
                setSizes();
            } 
        } catch( MatchException E ) {
            E.printStackTrace();
            // A failed lookup yields Integer.MAX_VALUE as the size rather than an exception.
            return Integer.MAX_VALUE;
        }
        if ( conceptIML!=null ) {
            // When the concept carries its own IML expression, the wider of the two size ranges is
            // used.
            return Math.min( min, conceptIML.getMinSize( docLength ) );
        }
        return min;
    }

    /**
     * @see com.renrevia.match.expression.IMLExpression#getMaxSize(int)
     */
    public int getMaxSize( int docLength ) {
        try {
            if (max==-1) {
                setSizes();
            }
        } catch( MatchException E ) {
            E.printStackTrace();
            return Integer.MAX_VALUE;
        }
        if ( conceptIML!=null ) {
            return Math.max( max, conceptIML.getMaxSize( docLength ) );
        }
        return max;
    }

    /**
     * Sets the minimum and maximum sizes for this synset expression.
     * 
     * @throws MatchException
     *          if the concept or its synonyms cannot be read
     */
    private void setSizes() 
        throws MatchException 
    {
        // Starting at MAX_VALUE and 0 lets the loop take the minimum and maximum over all
        // synonyms.
        min = Integer.MAX_VALUE;
        max = 0;

        // A synset with no concept is treated as matching exactly one word.
        if( getConcept() == null ) {
            min = 1;
            max = 1;
            return;
        }

        try {
            Collection senses = getConcept().getSynonyms();
            if( senses != null ) {
                Iterator i = senses.iterator();
                while( i.hasNext() ){
                    Lemma lemma = (Lemma) i.next();
                    int stems = countStems( lemma.getName() );
                    // The maximum allows a gap between every pair of stems, e.g. 3 stems give a
                    // maximum of 5.
                    max = Math.max( max, ( stems * 2 ) - 1 );
                    min = Math.min( min, ( stems ) );
                }
            }

            // Reads the field concept directly; getConcept above has already filled it.
            conceptIML = (IMLExpression) concept.getAttribute( OntologyAttribute.IML );
            // With no synonyms the loop never ran, so the sizes fall back to one word.
            if( min == Integer.MAX_VALUE ){
                min = 1;
                max = 1;
            }

        } catch( OntologyException e ){
            throw new MatchException( e );
        }
    }

    /**
     * Counts the number of stems contained in the given <code>str</code> using a {@link Tokenizer}.  In case
     * no Tokenizer can be created, the String is tokenized using a {@link StringTokenizer} and the number of tokens returned.
     * 
     * @param   str         form containing the stems to count for
     * @return              the number of stems in the given <code>str</code> as an int
     */
	private int countStems( String str ) {
        try {
            Tokenizer tokenizer = ArchExecution.context()
                                               .languageanalysis()
                                               .getTokenizer( Execution.context().getRuntimeLanguage() );
            // Any failure getting or running the tokenizer falls back to whitespace tokenizing.
            return tokenizer.tokenize( str ).length;
        } catch( Exception e ) {
			StringTokenizer st = new StringTokenizer( str );
			return st.countTokens();
        }
	}

    /**
     * Gets a String representation of this expression.
     * 
     * @return  a String representation of this expression
     */
    public String toString() {
        String value = null;
        try{
            value = getValue();
        }
        catch (MatchException me) {
            value = "NO VALUE";
        }
        return "<" + value + ">" + getSuffix();
    }
    
    /**
     * Main method, primarily for debugging purposes.
     * 
     * @param   args        an array of String arguments;
     *                      no arguments are required/available to this method
     * @throws  Exception
     */
    public static void main( String args[] ) 
        throws Exception 
    {
        IMLExpression[] exprs = new IMLExpression[] { 
            IMLExpression.fromString( "<noun.communication.software>" ), 
            IMLExpression.fromString( "<noun.communication.operating_system>" ),
            IMLExpression.fromString( "<noun.computer.Linux>" ),
            IMLExpression.fromString( "<noun.computer.Solaris>" ),
            IMLExpression.fromString( "<noun.computer.Red_Hat>" ) };
        for( int i=0; i<exprs.length; i++ ){
            IMLExpression expr = exprs[i];
            System.out.println( expr );
            System.out.println( "   Min: " + expr.getMinSize( 10 ) );
            System.out.println( "   Max: " + expr.getMaxSize( 10 ) );
        }
    }

    /**
     * Properly writes the object out while accounting for changing String Table identifiers.
     * 
     * @param   out         the <code>ObjectOutputStream</code> to write to
     * @throws  IOException
     *          if an I/O error occurs overriding this method
     * @throws  StringTableException
     *          if an error occurs in retrieving the String Table identifiers
     */
    private void writeObject( ObjectOutputStream out )
        throws IOException, StringTableException
    {
        out.defaultWriteObject();
        // The value text is written so that readObject can rebuild the transient id in another
        // String Table.
        out.writeUTF( value );
    }
    
    /**
     * Properly reads the object in while accounting for changing String Table identifiers.
     * 
     * @param   in          the <code>ObjectInputStream</code> to read from
     * @throws  IOException
     *          if an I/O error occurs overriding this method
     * @throws  ClassNotFoundException
     *          if this class cannot be found
     * @throws  StringTableException
     *          if an error occurs in retrieving the String Table identifiers
     */
    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException, StringTableException
    {
        in.defaultReadObject();
        value = in.readUTF();
        // id is transient, so after deserializing it is always 0 and is resolved again from the
        // value, adding the value to the table when absent.
        if( id <= 0 ){
            StringTableService table = ArchExecution.context().stringtable();
            id = table.indexOf( value, tableType );
            if( id <= 0 ){
                id = table.put( value, tableType );
            }
        }
    }
}
