/*
 * Label leaf that pairs a string value with an integer id from a string table, and compares and
 * hashes by that id and the collection ID only. The id is transient: serialization writes the
 * value string, and reading looks the id up again. The string-argument constructor registers the
 * value with OntologyStrings.put when an execution mode name is set, and otherwise with
 * runtimePut. The two-argument constructor takes a given id without registering anything.
 */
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
 * IML label object.
 */
public class IMLLabel extends IMLExpression {
  private static final long serialVersionUID=8100L;
  /**
   * The id is not serialized and is rebuilt in readObject from value and tableType.
   */
  transient int id;
  /**
   * The table type is computed once for each instance and, being non-transient, is already
   * restored when readObject looks up the id.
   */
  StringTable.TableType tableType=StringTableHelper.typeIML(IMLExpressionType.LABEL);
  String value;

  static {
    new String("$Id: IMLLabel.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public IMLLabel() {
  }

  public IMLLabel(String value)
  throws MatchException {
	if (ArchExecution.context().getExecutionModeName() != null) { // an execution mode is set: register through OntologyStrings.put
	    try {
	        this.value=value;
	        id=OntologyStrings.put(value, tableType);
	    } catch(OntologyException ste) {
	        throw new MatchException(ste);
	    }
	    this.minSize=0;
	} else {
		init(value);
	}
  }
  
  public void init(String value)
  throws MatchException {
    try {
        this.value=value;
        id=OntologyStrings.runtimePut(value, tableType);
    } catch(OntologyException ste) {
        throw new MatchException(ste);
    }
    this.minSize=0;
  }

  public IMLLabel(int id, String value)
      throws MatchException {
    this.id = id;
    this.value = value;
    this.minSize = 0;
  }

  public IMLExpression map(IMLExpression.Procedure proc)
      throws MatchException {
    IMLLabel label = new IMLLabel(id, value);
    if (variable != null) {
      label.setVar(variable);
    }
    return proc.execute(label);
  }

  public int getType() {
    return IMLExpressionType.LABEL;
  }

  public String getValue() throws MatchException {
    return value;
  }

  public int getValueId() {
    return id;
  }

  /**
   * A label spans at least one unit and has no upper bound.
   */
  public int getMinSize(int docLength) {
    return 1;
  }

  public int getMaxSize(int docLength) {
    return Integer.MAX_VALUE;
  }

  void getRequired(Set set) {
    set.add(this);
  }

  /**
   * The label is added only inside an OR context, while getRequired always adds it.
   */
  void getAtLeastOnes(Set set, boolean inOr) {
    if (inOr) {
      set.add(this);
    }
  }

  /**
   * The value string is not compared, so two labels with the same id and collection ID are equal.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof IMLLabel) {
      IMLLabel l = (IMLLabel) o;
      return (l.id == this.id && l.collectionID == this.collectionID);
    }
    return false;
  }

  public String toString() {
    String value = null;
    try {
      value = this.getValue();
    }
    catch(MatchException me){
      value = "NO VALUE";
    }
    // For example, a value of x prints as "#x" followed by getSuffix().
    return "#" + value + getSuffix();
  }

  public int rehash() {
    this.hashCode = super.rehash();
    this.hashCode = HashUtil.hash(this.hashCode, this.id);
    return this.hashCode;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeUTF(value);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException, StringTableException {
    in.defaultReadObject();
    value = in.readUTF();
    StringTableService table = ArchExecution.context().stringtable();
    id = table.indexOf(value, tableType);
    // An index of zero or below is treated as absent, so the value is added to the table to get a
    // new id.
    if (id <= 0) {
      id = table.put(value, tableType);
    }
  }

}
