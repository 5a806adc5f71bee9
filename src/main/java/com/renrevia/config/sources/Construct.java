/*
 * Builds or validates an object taken from the front of an instruction stack, using a Controller
 * loaded by class name. Controllers are created once per class name and kept in a static map
 * shared by every Construct. Objects built in mode 0 are cached in the caller's storage map under
 * this instruction's id, so a later run with the same id reuses the object instead of calling the
 * controller again.
 */
package com.renrevia.config.sources;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigInsnException;
import com.renrevia.config.Controller;
import com.renrevia.config.Instruction;
import com.renrevia.config.ValidatingController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ---------------------------------------------------------------------
/**
A configuration <code>Instruction</code> that constructs an object.
*/

class Construct extends Instruction
{ static { new String
    ("$Id: Construct.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  /**
   * Fully qualified Controller class name, resolved with Class.forName on first use.
   */
  private String controller;

  private String aggregateId;

  private Object id;

  /**
   * Keyed by controller class name, so Construct instances naming the same class share a single
   * controller object.
   */
  private static Map controllers = new HashMap();

  Construct(String controller, Object id, String aggregateId)
  {
    this.controller = controller;
    this.id         = id;
    this.aggregateId = aggregateId;
  }

  private synchronized Controller controller()
    throws ConfigException
  {
    Object o = controllers.get(controller);
    if (o == null)
    {
      try
      {
        Class c = Class.forName(controller);
        // Each reflection failure is rethrown as a ConfigInsnException.
        controllers.put(controller,o = c.newInstance());
      }
      catch (ClassNotFoundException cnfe) { throw new ConfigInsnException(cnfe); }
      catch (InstantiationException   ie) { throw new ConfigInsnException(ie); }
      catch (IllegalAccessException  iae) { throw new ConfigInsnException(iae); }
    }
    return (Controller)o;
  }

  public void execute(List stack, Map storage, int mode)
    throws ConfigException
  {
    // mode 0: build (or reuse the cached) object; mode 2: validate only
    if (mode == 0)
    {
      // The input is popped even when a cached result is found, so the stack depth stays the same
      // in both cases.
      Object o = stack.remove(0),
             cache = storage.get(id);
      if (cache == null)
      {
        Controller c = controller();
        if (aggregateId != null && c instanceof AggregateIdAwareController) 
            storage.put(id,cache = ((AggregateIdAwareController)c).get(aggregateId, o));
        else 
            storage.put(id, cache = c.get(o));
      }
      // The result takes the input's place at the front of the stack for the next instruction.
      stack.add(0,cache);
    }
    else
    if (mode == 2)
    {
      Object o = stack.remove(0);
      Controller c = controller();
      if (c instanceof ValidatingController)
      {
        ValidatingController vc = (ValidatingController)c;
        vc.validate(o);
      }
      else {
        // Without a validating controller, the object is built only to check it; the result is
        // discarded and nothing is cached.
        if (aggregateId != null && c instanceof AggregateIdAwareController) ((AggregateIdAwareController)c).get(aggregateId, o);
        else{
            c.get(o);
        }
      }
    }
  }

  /**
   * For example, an id of 7 with no aggregate id gives "C(7,<controller>,null)" followed by a
   * newline.
   */
  public String toString()
    { return "C("+id+","+controller+","+aggregateId+")\n"; }
}
