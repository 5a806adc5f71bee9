/*
 * Builds a DecimalUnit from the map entries `prefix`, `suffix`, `number`, `sigfigs`,
 * `decimalPoints` and `stripZeros`. Missing numeric entries become -1 and a missing `stripZeros`
 * becomes false.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.DecimalUnit;

import java.util.Map;

public class DecimalUnitController
  implements Controller
{
  @Override
  public Object get( Object value )
    throws ConfigControllerException
  {
    // A null value raises NullPointerException here. Entries must already have the cast types, and
    // a mismatch throws ClassCastException, outside any wrapping.
    Map m = (Map)value;
    Integer decimalPoints = (Integer)m.get( "decimalPoints" );
    Long number = (Long)m.get( "number" );
    Integer sigfigs = (Integer)m.get( "sigfigs" );
    Boolean stripZeros = (Boolean)m.get( "stripZeros" );
    return new DecimalUnit
               ((String)m.get( "prefix" ),
                (String)m.get( "suffix" ),
                 number == null ? -1 : number.longValue(),
                 sigfigs == null ? -1 : sigfigs.intValue(),
                 decimalPoints == null ? -1 : decimalPoints.intValue(),
                 stripZeros == null ? false : stripZeros.booleanValue() );
  }

  public static void main( String args[] )
    throws Exception
  {
    // Reads the entry keyed `thousands` of the `unit` map from the current execution context's
    // config.
    System.out.println(Execution.context().config().get(new Key("possibleDecimalUnits.unit[thousands]") ) );
  }
}
