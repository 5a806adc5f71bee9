/*
 * Models a synset as a named concept that holds a set of synonym strings, plus further values (IML
 * expression, preferred synonym and abbreviation, indexed flag) kept through the inherited
 * attribute mechanism. Synonym ids are a lazy cache: getSynonymIds builds them from the strings,
 * and each synonym mutator here clears them. The text form written by saveLocalData and read by
 * loadLocalData puts one synonym per line after the parent's data. The nested transient handler
 * writes a binary form that carries synonym ids rather than strings.
 */
package com.renrevia.dictionary.ontology.userdata;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SynsetData extends OntologyDataEntity
{
  private static final String __ident = "$Revision: 1.3.2.9 $";

  public static final String TYPE = "SYNSET";

  /**
   * Synonym strings. Public constructors start with an empty HashSet, but setSynonyms may install
   * any set, including null, which getSynonymIds and saveLocalData both tolerate.
   */
  private Set _synonyms;
  /**
   * Cached ids that parallel _synonyms in its iteration order. Null means stale, and the next
   * getSynonymIds call rebuilds it.
   */
  private TIntArrayList _synonymIds;

  public SynsetData(String name)
  {
    this("", name);
  }

  public SynsetData(String uuid, String name)
  {
    super(uuid, name, TYPE);
    _synonyms = new HashSet();
  }

  /**
   * Used by copy. The given set is kept as is, so the caller decides whether it is shared.
   */
  private SynsetData(String uuid, String name, Domain domain, Set synonyms)
  {
    super(uuid, name, TYPE, domain);
    _synonyms = synonyms;
  }

  /**
   * SYNST yields the live synonym set rather than a copy. SYNSET_IML yields the rendered string
   * from getIML, which in turn asks this method for IML and so falls through to the parent.
   */
  public synchronized Object getAttributeValue(UserDataAttribute attribute)
    throws UserDataException
  {
    if (attribute == OntologyRelation.SYNST)
    {
      return _synonyms;
    }
    else if (attribute == OntologyAttribute.SYNSET_IML)
    {
      return getIML();
    }
    else
    {
      return super.getAttributeValue(attribute);
    }
  }

  /**
   * Extends whatever set the parent returns by adding the synonym relation to it.
   */
  public Set getAvailableAttributes()
  {
    Set attributes = super.getAvailableAttributes();
    attributes.add(OntologyRelation.SYNST);
    return attributes;
  }

  protected int getEntityType()
  {
    return 2;
  }

  /**
   * Three-way merge of the synonym sets. All three arguments must be SynsetData or the casts fail.
   * The cached ids are dropped because the set is replaced.
   */
  protected void merge(OntologyDataEntity local, OntologyDataEntity latest, OntologyDataEntity base)
    throws MergeException
  {
    SynsetData lc = (SynsetData)local;
    SynsetData lt = (SynsetData)latest;
    SynsetData b  = (SynsetData)base;

    _synonyms = MergeUtils.merge(lc._synonyms, lt._synonyms, b._synonyms);
    _synonymIds = null;
  }

  //
  // Public API
  //

  public String getConcept()
  {
    return getName();
  }

  public Set getSynonyms()
  {
    return _synonyms;
  }

  public void addSynonym(String synonym)
  {
    // Cleared before the change so the next getSynonymIds call rebuilds from the new contents.
    _synonymIds = null;
    _synonyms.add(synonym);
  }

  public void removeSynonym(String synonym)
  {
    _synonymIds = null;
    _synonyms.remove(synonym);
  }

  public void setSynonyms(Set synonyms)
  {
    _synonymIds = null;
    _synonyms = synonyms;
  }

  /**
   * Registers each synonym with OntologyStrings.put(synonym, 1) and keeps the returned id. For
   * example, {"car", "auto"} yields two ints, ordered as the HashSet iterates and not by
   * insertion. A null set yields an empty list, and later calls return the cached list until a
   * mutator clears it.
   */
  public TIntArrayList getSynonymIds()
    throws OntologyException
  {
    if (_synonymIds == null)
    {
      if (_synonyms != null)
      {
        _synonymIds = new TIntArrayList(_synonyms.size());
        Iterator i = _synonyms.iterator();
        while (i.hasNext())
        {
          String synonym = (String)i.next();
          _synonymIds.add(OntologyStrings.put(synonym, 1));
        }
      }
      else
      {
        _synonymIds = new TIntArrayList(0);
      }
    }
    return _synonymIds;
  }

  /**
   * Stores the list without checking it against _synonyms. The transient loader uses this and
   * restores ids only.
   */
  public void setSynonymIds(TIntArrayList ids)
  {
    _synonymIds = ids;
  }

  public String getIML()
    throws UserDataException
  {
    Object imlValue = getAttributeValue(OntologyAttribute.IML);
    // Null when no IML attribute is set. Otherwise the stored expression is turned into text by
    // the IML attribute type.
    return imlValue != null ? AttributeType.IML.valueToString(imlValue) : null;
  }

  public void setIMLExpression(IMLExpression iml)
  {
    setAttribute(OntologyAttribute.IML, iml);
  }

  public IMLExpression getIMLExpression()
    throws UserDataException
  {
    return (IMLExpression)getAttributeValue(OntologyAttribute.IML);
  }

  public void setPreferredSynonym(String synonym)
  {
    setAttribute(OntologyAttribute.PREFERRED_SYNONYM, synonym);
  }

  public String getPreferredSynonym()
    throws UserDataException
  {
    return (String)getAttributeValue(OntologyAttribute.PREFERRED_SYNONYM);
  }

  public void setPreferredAbbreviation(String abbreviation)
  {
    setAttribute(OntologyAttribute.PREFERRED_ABBREVIATION, abbreviation);
  }

  public String getPreferredAbbreviation()
    throws UserDataException
  {
    return (String)getAttributeValue(OntologyAttribute.PREFERRED_ABBREVIATION);
  }

  public boolean isIndexed()
    throws OntologyException
  {
    try
    {
      // Wraps attribute lookup failures in an OntologyException.
      return ((Boolean)getAttributeValue(OntologyAttribute.INDEXED)).booleanValue();
    }
    catch (UserDataException e)
    {
      throw new OntologyException(e);
    }
  }

  public void setIndexed(boolean b)
  {
    setAttribute(OntologyAttribute.INDEXED, new Boolean(b));
  }

  public UserDataObject copy()
  {
    // Passes a fresh HashSet so the copy and this object never share a synonym set. The cached ids
    // are not carried over, so the copy rebuilds them on demand.
    SynsetData synset = new SynsetData(getUuid(), getName(),
                                       getDomain(), new HashSet(_synonyms));
    // Lets the parent copy its remaining state onto the new instance.
    copy(synset);
    return synset;
  }

  public void loadLocalData(BufferedReader reader, UserDataStore data)
    throws UserDataException
  {
    // The parent reads its part of the stream first. Every line left after that, up to end of
    // stream, is taken as one synonym, so synonyms must come last.
    super.loadLocalData(reader, data);
    
    _synonymIds = null;
    // Cleared so that a reload replaces the previous synonyms instead of adding to them.
    _synonyms.clear();

    String line = null;
    try
    {
      while ((line = reader.readLine()) != null)
      {
        _synonyms.add(line);
      }
    }
    catch (IOException e)
    {
      throw new UserDataException(e);
    }
  }

  public void saveLocalData(PrintWriter writer, UserDataStore data)
    throws UserDataException
  {
    // Mirrors loadLocalData: parent data first, then one synonym per '\n'-terminated line.
    super.saveLocalData(writer, data);

    if (_synonyms != null)
    {
      Iterator i = _synonyms.iterator();
      while (i.hasNext())
      {
        writer.print(i.next());
        writer.print('\n');
      }
    }
  }

  /**
   * Checks in order: the parent's equivalence, then synonym sets, then IML text. A null set
   * matches an empty one, sets are compared as HashSet copies, IML strings must both be null or be
   * equal, and any lookup failure counts as not equivalent.
   */
  public boolean equivalentTo(UserDataObject o)
  {
    if (!super.equivalentTo(o))
    {
      return false;
    }

    SynsetData s = (SynsetData)o;

    if ((_synonyms == null && (s._synonyms != null && s._synonyms.size() > 0) ||
        (_synonyms != null && _synonyms.size() > 0) && s._synonyms == null))
    {
      return false;
    }

    if (_synonyms != null && s._synonyms != null)
    {
      Set lsSet = new HashSet(_synonyms);
      Set rsSet = new HashSet(s._synonyms);
      if (!MergeUtils.equals(lsSet, rsSet))
      {
        return false;
      }
    }

    try
    {
      String iml   = getIML();
      String oIml  = s.getIML();

      return ((iml == null && oIml == null) ||
              (iml != null && oIml != null) &&
              (iml != null && oIml != null) &&
              iml.equals(oIml));
    }
    catch (UserDataException ex)
    {
      return false;
    }
  }

  /**
   * Binary form written in the order id, domain, enabled flag, synonym ids, attribute ids.
   * loadTransient reads the same order back into an existing object, setting the synonym ids
   * directly and leaving the synonym strings untouched.
   */
  public static class OntologyTransientHandler implements TransientHandler
  {
    public void saveTransient(OutputStream out, UserDataStore data, UserDataObject o)
      throws UserDataException
    {
      try
      {
        ObjectOutputStream oos = new ObjectOutputStream(out);

        SynsetData synset = (SynsetData)o;

        oos.writeInt(synset.getId());
        oos.writeObject(synset.getDomain());
        oos.writeBoolean(synset.isEnabled());
        // May build the id cache here, registering each synonym string with OntologyStrings.
        oos.writeObject(synset.getSynonymIds());

        oos.writeObject(synset.getAttributeIDs());

        oos.flush();
        // Closing the ObjectOutputStream also closes the caller's stream.
        oos.close();
      }
      catch (Exception e)
      {
        throw new UserDataException(e);
      }
    }

    public void loadTransient(InputStream in, UserDataStore data, UserDataObject o)
      throws UserDataException
    {
      try
      {
        ObjectInputStream ois = new ObjectInputStream(in);

        SynsetData synset = (SynsetData)o;

        synset.setId(ois.readInt());
        synset.setDomain((Domain)ois.readObject());
        synset.setEnabled(ois.readBoolean());
        synset.setSynonymIds((TIntArrayList)ois.readObject());

        synset.setAttributeIDs((int[])ois.readObject());
      }
      catch (Exception e)
      {
        throw new UserDataException(e);
      }
    }
  }

  public String toString()
  {
    return getName();
  }
}
