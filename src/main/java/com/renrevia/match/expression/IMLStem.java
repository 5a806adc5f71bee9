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
 * Internal representation of a Stem node.
 */
public class IMLStem extends IMLExpression {

    private static final long serialVersionUID = 8100L;
    
    /**
     * The id is transient because string-table indexes are not stable across tables; readObject
     * resolves it again from the value.
     */
    private transient int id;
    private String value;

    /** String table type for stems */
    private StringTable.TableType tableType = StringTableHelper.typeIML(IMLExpressionType.STEM);
    /** Default constructor.  Initialized in init()*/
    public IMLStem() { }
    /**
     * Constructs an internal representation of a Stem node with the given stem string.
     * With an execution mode set the string is put in the ontology strings,
     * otherwise it is resolved at runtime.
     *
     * @param value the string representation of the stem.
     * @throws MatchException if the value cannot be looked up in the string table.
     */
    public IMLStem(String value) throws MatchException {
        // When an execution mode name is set, the stem is stored in the ontology strings;
        // otherwise init resolves it at runtime.
        if (ArchExecution.context().getExecutionModeName() != null) {
            try {
                this.value = value;
                this.id = OntologyStrings.put(value, tableType);
            } catch (OntologyException ste) {
                throw new MatchException(ste);
            }
        } else {
            init(value);
        }
    }
    /**
     * Constructs an internal representation of a Stem node with the given int
     * from the string table.
     * @param id the Stem string int from the string table.
     * @param value the string representation of the stem.
     */
    public IMLStem(int id, String value) throws MatchException {
        // Trusts the caller that id and value belong together; nothing is looked up.
        this.id = id;
        this.value = value;
    }

    /**
     * Sets the value and resolves its id from the string table at runtime.
     */
    public void init(String value) throws MatchException {
        try {
            this.value = value;
            this.id = OntologyStrings.runtimePut(value, tableType);
        } catch (OntologyException ste) {
            throw new MatchException(ste);
        }
    }

    public int getType() {
        return IMLExpressionType.STEM;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        IMLStem stem = new IMLStem(this.id, this.value);
        if (variable != null) {
            stem.setVar(variable);
        }
        return proc.execute(stem);
    }

    public String getValue() throws MatchException {
        return value;
    }

    public int getValueId() {
        return id;
    }

    void getRequired(Set set) {
        set.add(this);
    }

    void getAtLeastOnes(Set set, boolean inOr) {
        if (inOr) {
            set.add(this);
        }
    }

    public int getMinSize(int docLength) {
        return 1;
    }

    public int getMaxSize(int docLength) {
        return 1;
    }

    /**
     * Stems are equal by string-table id and collection, not by the string value, so the same text
     * in different tables may compare unequal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IMLStem) {
            IMLStem stem = (IMLStem) o;
            return stem.id == id && this.collectionID == stem.collectionID;
        } else {
            return false;
        }
    }

    /**
     * The hash uses the id, consistent with equals.
     */
    public int rehash() {
        hashCode = super.rehash();
        hashCode = HashUtil.hash(hashCode, id);
        return hashCode;
    }
    
    /**
     * The cached stringRep is used when present; otherwise backslashes and single quotes are
     * escaped, for example it's becomes 'it\'s'.
     */
    public String toString() {
        if (stringRep == null) {
            String value = "";
            try {
                value = getValue();
            } catch (MatchException me) {
                value = "No VALUE";
            }
            StringBuffer buff = new StringBuffer();
            for (int i=0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' || c == '\'') {
                    buff.append("\\");
                }
                buff.append(c);
            }
            return "'" + buff.toString() + "'" + getSuffix();
        }
        return stringRep;
    }
    /** Write the object out to the stream.  Write out the stem string not the ID.
     *  {@inheritDoc}
     */
    private void writeObject(ObjectOutputStream out) throws IOException, StringTableException {
        out.defaultWriteObject();
        out.writeUTF(value);
    }
    /** Read the object from the stream after resolving a new ID from a compiled
     *  string table where persisted IDs are no longer valid.
     *  {@inheritDoc}
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, StringTableException {
        in.defaultReadObject();
        StringTableService table;
        value = in.readUTF();
        table = ArchExecution.context().stringtable();
        // An index of zero or less counts as absent, and then the value is added to the table to
        // get a fresh id.
        id = table.indexOf(value, tableType);
        if (id <= 0) {
            id = table.put(value, tableType);
        }
    }
}
