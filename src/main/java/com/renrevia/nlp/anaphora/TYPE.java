package com.renrevia.nlp.anaphora;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed set of anaphora kinds, looked up by name; the private constructor registers each instance
 * in map.
 */
public class TYPE
{
  private TYPE(String name, int id)
  {
    // map must be initialised before the constants below, since their construction puts into it;
    // moving the constants above map would fail during class loading.
    synchronized (map)
    {
      this.name = name;
      this.id = id;
      map.put(this.name, this);
    }
  }

  private TYPE()
  {
  }

  /**
   * Gets the static entity object based upon the name of the entity.
   * 
   * @param name
   *          the given name.
   * @return entity specified by name.
   */
  public static synchronized TYPE get(String name)
  {
    // Returns null for an unknown name.
    return (TYPE) map.get(name);
  }

  /**
   * Returns the id of this TYPE.
   * 
   * @return the id.
   */
  public int id()
  {
    return id;
  }

  /**
   * Returns the name of this TYPE.
   * 
   * @return the name.
   */
  public String name()
  {
    return name;
  }

  /**
   * The TYPE name.
   */
  private String name;

  /**
   * The numeric id.
   */
  private int id;

  /**
   * The map of lookups.
   */
  private static transient Map map = new HashMap();

  /*
   * The enumerations of the TYPE
   */
  public static final TYPE PRONOUN_IT = new TYPE("PRONOUN_IT", 0);
  public static final TYPE DEICTIC = new TYPE("DEICTIC", 1);
  public static final TYPE DEICTIC_NP = new TYPE("DEICTIC_NP", 2);
  public static final TYPE DEFINITE_NP = new TYPE("DEFINITE_NP", 3);

  /*
   * Static ints of the TYPE enumerations
   */
  public static final int PRONOUN_IT_ID = 0;
  public static final int DEICTIC_ID = 1;
  public static final int DEICTIC_NP_ID = 2;
  public static final int DEFINITE_NP_ID = 3;

}
