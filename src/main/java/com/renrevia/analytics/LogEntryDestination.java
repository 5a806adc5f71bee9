package com.renrevia.analytics;

import java.util.ArrayList;
import java.util.List;

public class LogEntryDestination {

  public static final int NEW_ENTRY = 1;
  public static final int APPEND_ENTRY = 2;
  
  public static final int FIRST_ACTION = 1;
  public static final int LAST_ACTION = 2;
  public static final int ALL_ACTION = 4;
  
  /**
   * Package-private so classes in this package can read it directly.
   */
  TableDef tableDef; //the destination table definition
  List params; //the parameters 
  int modeType; //append or new entry
  int actionType; //first, last or all actions
  
  /**
   * 
   * @param tableDef destination table
   * @param modeType new or append mode
   * @param actionType first, last or all actions
   * @param params the parameters
   */
  //if tabledef is null, it means use a accumulator table.
  public LogEntryDestination(TableDef tableDef, int modeType, int actionType, List params)  {
    this.tableDef = tableDef;
    this.modeType = modeType;
    this.actionType = actionType;
    // The list is copied, so later changes to the caller's list do not reach this object; a null
    // list throws.
    this.params = new ArrayList(params);
  }
  
  /**
   * Tests a bit mask, so any shared bit counts as a match; the mode values 1 and 2 share no bits.
   */
  public boolean mode(int test) {
    return (modeType & test) > 0;
  }
  
  public boolean action(int test) {
    return (actionType & test) > 0;
  }
  
  public TableDef getTableDef() {
    return tableDef;
  }
  
  public List getParams() {
    return params;
  }
  
  /**
   * A null table definition marks an accumulator destination.
   */
  public boolean isAccumulator(){
    return (tableDef == null ? true : false);
  }
}
