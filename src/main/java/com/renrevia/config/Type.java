/*
 * Describes a schema node type: its name, its child entries, and the names of its controller,
 * validator and key. Callers can find a child entry by name or print the whole type tree with
 * `dump`. `leaf`, `child` and `dump` all read the children list, which only the five-argument
 * constructor sets.
 */
package com.renrevia.config;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Type
  implements Serializable
{
  private static final long serialVersionUID=8100;
  private String name;
  private List children;
  private String controller;
  private String validator;
  private String key;

  protected Type(String name)
  {
    this.name=name;
  }

  public Type(String name, List children, String controller, String validator, String key)
  {
    this.name=name;
    this.children=children;
    this.controller=controller;
    this.validator=validator;
    this.key=key;
  }

  public boolean leaf()
  {
    return children.size()==0;
  }

  public String name()
  {
    return name;
  }

  public String key()
  {
    return key;
  }

  public String controller()
  {
    return controller;
  }

  public String validator()
  {
    return validator;
  }

  public List children()
  {
    return children;
  }

  /**
   * A linear scan returns the first entry whose name matches, so a duplicate name yields the
   * earlier one. It returns null when nothing matches.
   */
  public Entry child(String name)
  {
    Iterator it=children.iterator();
    while (it.hasNext())
    {
      Entry e=(Entry)it.next();
      if (e.name().equals(name))
      {
        return e;
      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    return "type::"+name;
  }

  public void dump(String indent)
  {
    // A null indent prints the top level with no prefix; otherwise four spaces are added before
    // printing, and that deeper indent is passed to each child entry.
    if (indent==null)
    {
      indent="";
    }
    else
    {
      indent+="    ";
    }
    System.out.println(indent+"Type: name = "+name+" key = "+key+" controller = "+controller+" validator = "+validator);
    Iterator it=children.iterator();
    while (it.hasNext())
    {
      Entry e=(Entry)it.next();
      e.dump(indent);
    }
    
  }

}
