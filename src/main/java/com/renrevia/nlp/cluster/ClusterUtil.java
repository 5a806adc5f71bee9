/*
 * Converts concept names to cluster label strings and back. Encoding prefixes "C:" and replaces
 * spaces and periods with markers. Decoding reverses the markers, strips the prefix and can look
 * the name up in the ontology.
 */
package com.renrevia.nlp.cluster;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;

/**
 * Encoders and decoder for clusters that are concepts.
 */
public class ClusterUtil
{
  /**
   * For example, "New York St." becomes "C:New*SP*York*SP*St*PD*".
   */
  public static String encodeConcept(Concept concept)
      throws OntologyException
  {
    String name = concept.getName();
    StringBuffer sb= new StringBuffer("C:");
    for (int i= 0; i < name.length(); i++)
    {
      char c= name.charAt(i);
      switch(c)
      {
        case ' ':
          sb.append("*SP*");
          break;
        case '.':
          sb.append("*PD*");
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }

  public static boolean isEncodedConcept(String s)
  {
    return s.startsWith("C:");
  }

  /**
   * The markers are replaced first, then the first two characters are dropped whatever they are,
   * so input shorter than two characters throws.
   */
  public static String decodeConcept(String s)
  {
    s= s.replaceAll("\\*SP\\*", " ");
    s= s.replaceAll("\\*PD\\*", ".");
    return s.substring(2);
  }

  /**
   * The decoded name goes to the current ontology's lookup, and the result is cast to Concept.
   */
  public static Concept decodeAndGetConcept(String s)
      throws OntologyException
  {
    s= decodeConcept(s);
    return (Concept) Execution.context().ontology().getData()
        .lookup(2, s);
  }

  static
  {
    new String("$Id: ClusterUtil.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

}
