package com.renrevia.match.expression;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.infra.ArchExecution;
import com.renrevia.match.MatchException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableHelper;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.HashUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

/**
 * An IMLWordForm is a single match word or token. The word form stores the actual word,
 * the String Table ids of the word and of its lower-case form, and case sensitivity.
 * Case-insensitive word forms are compared by their lower-case ids, others by their value ids.
 */
public class IMLWordForm 
    extends IMLExpression 
{
    private static final long serialVersionUID = 8100L;

    static {
        String version = "$Id: IMLWordForm.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $";
    }

    private transient int valueId; 
    private transient int lowerCaseId;
    private boolean caseSensitive;

    private String value;
    private StringTable.TableType tableType = StringTableHelper.typeIML(IMLExpressionType.WORDFORM);

    public IMLWordForm() {};

    /**
     * Constructs an auto-case-sensitive IMLWordForm with the given value.
     * 
     * @param value is the natural language representation of this IMLExpression
     * @throws MatchException if any error occurs.
     */
    public IMLWordForm( String value ) 
        throws MatchException  
    {
        this( value, true );
    }
    
    /**
     * Constructor given the value of the WordForm expression and a flag indicating
     * whether this expression is auto-case-sensitive, that is case-sensitive only if
     * the value differs from its lower-case form.
     * 
     * @param   value       the value of the WordForm expression
     * @param   autoCaseSensitive
     *              indicates whether this wordform should be auto-case-sensitive
     */
    public IMLWordForm( String value, boolean autoCaseSensitive )
        throws MatchException 
    {
        // With an execution mode name set, strings go through put; otherwise init uses runtimePut.
        if (ArchExecution.context().getExecutionModeName() != null){
            //initialize the token and lowerCaseToken here.  
            try {
                this.value = value;
                valueId = OntologyStrings.put(this.value, tableType );
                lowerCaseId = OntologyStrings.put(this.value.toLowerCase(), tableType );
            } 
            catch ( OntologyException ste ) {
                throw new MatchException(ste);
            }
            if ( autoCaseSensitive ) {
                // Auto case sensitivity: a word is case-sensitive only when its lower-case form
                // has a different id, e.g. "Linux" is sensitive but "linux" is not.
                if (lowerCaseId == valueId) 
                    caseSensitive = false;
                else 
                    caseSensitive = true;
            } 
            else {
                caseSensitive = false;
            }
        }
        else {
            init( value, autoCaseSensitive );
        }

    }

        
    public void init(String value, boolean autoCaseSensitive )
        throws MatchException 
    {
        try{
            this.value = value;
        
            //force the strings into the table at runtime
            valueId = OntologyStrings.runtimePut( this.value, tableType );
            lowerCaseId = OntologyStrings.runtimePut( this.value.toLowerCase(), tableType );
        }
        catch ( OntologyException ste ) {
            throw new MatchException(ste);
        }

        if ( autoCaseSensitive ) {
            if (lowerCaseId == valueId) 
                caseSensitive = false;
            else 
                caseSensitive = true;
        } 
        else {
            caseSensitive = false;
        }
    }

    /**
     * Takes the ids as given with no String Table lookup, as used by map.
     */
    public IMLWordForm( int vid, int lcid, boolean c, String val )
        throws MatchException 
    {
		valueId = vid;
		lowerCaseId = lcid;
		caseSensitive = c;
		value = val;
    }
        
    /**
     * @return the String Table id of the lower-case form of this IMLWordForm.
     */
	public int getLowerCaseId(){
        return lowerCaseId;
    }
    
	/**
	 * @return the value of this IMLWordForm.
	 */
	public String getToken() 
        throws MatchException 
    {
		return value;
    }

    /**
     * @return the String Table id of the value of this IMLWordForm.
     */
	public int getValueId(){
		return valueId;
    }

    /**
     * Returns the type of the word form expression
     * 
     * @return the type of the word form expression
     */
	public int getType() {
		return IMLExpressionType.WORDFORM;
    }
    
    /**
     * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure 
     * pattern).  A new <code>IMLWordForm</code> object is created and the given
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

        IMLWordForm wf = new IMLWordForm( valueId, lowerCaseId, 
            caseSensitive, value );
        // setVar is called even with a null variable, copying the variable as it stands.
        wf.setVar( variable );
        return proc.execute( wf );
    }
    
    public String getValue()
        throws MatchException 
    {
        return value; 
    }
        
    void getRequired( Set set ) {
        set.add( this );
    }
    
    void getAtLeastOnes( Set set, boolean inOr ) {
        if( inOr ) {
            set.add( this );
        }
    }
    
    public int getMinSize( int docLength ){ 
        return 1; 
    }
    
    public int getMaxSize( int docLength ){ 
        return 1; 
    }
    
    public boolean equals( Object o ) {
        if( this == o ) 
            return true;
        
        if( o instanceof IMLWordForm ) {
            IMLWordForm wf = (IMLWordForm)o;
            
            // Only when both sides are case-insensitive are lower-case ids compared; otherwise
            // exact value ids must match.
            if( (this.caseSensitive == false) && (wf.caseSensitive == false) ) {
                return ( wf.lowerCaseId == this.lowerCaseId ) &&
                        ( this.collectionID == wf.collectionID );
            }
            else {
                return ( wf.valueId == this.valueId ) && 
                    ( this.collectionID == wf.collectionID );
            }
        }
        return false;
    }

    public int rehash() {
        hashCode = super.rehash();
        // Only lowerCaseId is hashed, so forms that are equal by lower-case id or by value id
        // hash alike, whatever their case flags.
        hashCode = HashUtil.hash( hashCode, lowerCaseId );
        return hashCode;
    }
    
    public String toString() {
        StringBuffer buff = new StringBuffer();
        String value = null;
        try{
            value = getValue();
        }
        catch (MatchException me) {
            value = "NO VALUE";
        }
	    for( int i = 0; i < value.length(); i++ ) {
	        char c = value.charAt( i );
	        if( ( c == '"') || ( c == '\\' ) ) { 
	            //check previous character to see if we've already escaped it
	            if( (i == 0) || ( value.charAt( i - 1 ) != '\\' ) ) {
	                buff.append( "\\" );
	            }
	        }
	        buff.append( c );
	    }
        
        return "\"" + buff.toString() + "\"" + getSuffix();
    }
    
	public boolean isCaseSensitive(){ 
        return caseSensitive;
    }
    
	public void setCaseSensitive( boolean argCaseSensitive ){
		this.caseSensitive = argCaseSensitive;
    }

    /**
     * Properly writes the object out while accounting for changing String 
     * Table identifiers.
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
        
        final StringTableService service = ArchExecution.context().stringtable();
        
        // The lower-case word is looked up by id because only the id is kept on the object.
        final String lowerCaseWord = service.get(lowerCaseId, tableType);
        
        out.writeUTF( value );
        out.writeUTF( lowerCaseWord );
        
    }
    
    /**
     * Properly reads the object in while accounting for changing String Table
     * identifiers.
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
        String lowerCaseWord = in.readUTF();
        
        final StringTableService serv = ArchExecution.context().stringtable();
        
        // Both ids are resolved again from the written words, since ids are transient and
        // table-specific.
        valueId = serv.put(value, tableType );
        lowerCaseId = serv.put(lowerCaseWord, tableType);
    }
}
