package com.renrevia.analytics;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

  /**
   * Used to represent a table in the database
   */
  public class TableDef implements Serializable, ILogConstants {
	private static final long serialVersionUID = 8100L;
	protected String     tableName;
    protected boolean    normalize;
    protected List normalizedNameList;
    protected List parents;
    protected List  keys;      // List<KeyDef> 
    protected List  colNames;  // List<String>


    /**
     * Constructor
     * @param tableName Name of table
     * @param normalize True means that this tables data should be
     * normalized when stored into <Tenant>_ANALYTICS database
     * @param normalizeList List<String> - String is a column index
     * @param parents List<String> - String is a parent table name
     * @param keys List<KeyDef>    - key definitions
     * @param colNames List<String> - String, is the column name
     */
    public TableDef(String tableName, boolean normalize, List normalizeList,
                    List parents, List keys, List colNames) {
        this.tableName = tableName;
        this.normalize = normalize;
        this.normalizedNameList = new ArrayList();
        //Convert snapshot key references with in the normalize list
        //to their real index form.
        for(int i=0;i<normalizeList.size();){
            try{
                // Each entry must be a decimal column index into colNames, e.g. "2" picks the
                // third column. A bad number or an out-of-range index aborts construction.
                int index = 
                    Integer.parseInt((String)normalizeList.get(i));
                //get the column name associated with the index
                //and store it
                normalizedNameList.add(
                        (String)colNames.get(index));
                i++;
            } catch(Exception ex){
                Execution.context().log().event(
                                         0, 
                                         "ANALYTICS_MALFORMED_INTEGER_INDEX",
                                         ex);
                throw new RenreviaRuntimeException(ex);
            }
        }
        
        // Copies of the list arguments are stored. Null parents, keys or colNames become empty
        // lists, but a null normalizeList fails in the loop above.
        if (parents != null) this.parents = new ArrayList(parents);
        else this.parents = new ArrayList();

        if (keys != null) this.keys = new ArrayList(keys);
        else this.keys = new ArrayList();

        if (colNames != null) this.colNames = new ArrayList(colNames);
        else this.colNames = new ArrayList();        
    }
    
    public boolean shouldNormalize() {
        return normalize;
    }

    public List getParents() {
        return parents;
    }

    public String getTableName() {
        return tableName;
    }

    public List getKeyNames() {
        ArrayList names = new ArrayList();
        for (int i=0; i<keys.size(); i++) {
            KeyDef key = (KeyDef)keys.get(i);
            names.add(key.getKeyName());
        }
        return names;
    }

    public List getKeys() {
        return keys;
    }

    public List getCols() {
        return colNames;
    }

    /**
     * With no normalize list, all columns count as normalized.
     */
    public List getNormalizedCols() {
        //check to see if we have normalized items, if not then
        //work with the rest of the list
        if(normalizedNameList.size()==0)
            return colNames;
        
        return normalizedNameList;
    }
    
    /**
     * Matches key names, then key list entries compared directly against the string, then column
     * names.
     */
    public boolean hasColumn(String testColumn) {
        for (int i=0; i<keys.size(); i++) {
            KeyDef key = (KeyDef)keys.get(i);
            if(key.getKeyName().equals(testColumn)) return true;
        }
        boolean test = keys.contains(testColumn);
        if(test) return true;
        return colNames.contains(testColumn);
    }

}
