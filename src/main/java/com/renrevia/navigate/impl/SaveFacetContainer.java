/*
 * Command-line tool: builds a FacetContainerImpl from an id (first argument) and the file named by
 * the second argument, then saves its definition through NavigationUtil.
 */
package com.renrevia.navigate.impl;

import com.renrevia.navigate.FacetContainer;

import java.io.FileReader;

public class SaveFacetContainer {
	
  static {
    String temp="$Id: SaveFacetContainer.java 42649 2012-06-18 16:26:55Z dev.author@corp.example $";
  }
  
  public static void main(String[] args) throws Exception
  {
	  FacetContainer fc = new FacetContainerImpl(args[0], new FileReader(args[1]));
	  NavigationUtil.saveFacetContainerDefinition(fc);
  }
}
