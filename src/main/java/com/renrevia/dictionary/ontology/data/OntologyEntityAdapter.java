package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataObject;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * OntologyEntityAdapter is a basic wrapper around a user data object
 * from the OntologyDataManager providing runtime base attributes and
 * traversal functionality for an OntologyEntity.
 */
public abstract class OntologyEntityAdapter implements OntologyEntity
{
	OntologyData _data;
	int _id;

	/**
	 * Initialize the entity with a link to it's parent data collection
	 * @param id
	 * @param data
	 */
	OntologyEntityAdapter( int id, OntologyData data )
	{
		_data = data;
		_id = id;
	}

	/**
	 * Get the ID of the entity
	 * @return The ID of the entity
	 */
	@Override
	public int getId()
	{
		return _id;
	}

	/**
	 * Get the name of the entity
	 * @return The name of the entity
	 * @throw OntologyException if any error was
	 */
	@Override
	public String getName() throws OntologyException
	{
		return OntologyStrings.get(_id, getType());
	}

	/**
	 * Get the attribute data for the entity
	 * @param attribute The attribute to get the data for
	 *
	 * @return the attribute data for the entity
	 * @throw OntologyException if any error was
	 */
	@Override
	public Object getAttribute( OntologyAttribute attribute ) throws OntologyException
	{
		// Do irregular runtime data
		if (attribute.isRuntimeAttribute())
		{
			// Runtime attributes come from the in-memory data; when none is stored, the
			// attribute's default is returned.
			Object value = _data.getAttribute(this,attribute);

			if ( value == null )
			{
				return attribute.getDefault();
			}
			else
			{
				return value;
			}
		}

		// Do user data
		try
		{
			// The final argument is false; user attributes are fetched by type, name and domain
			// list on every call.
			DomainDataObject dataObject = Execution.context().ontologyDomainDataService().getRuntimeClient().getByName(getDataType(), getName(), _data.getDomainList(), false);
			return dataObject.getAttributeValue(attribute);
		}
		catch ( UserDataException e )
		{
			throw new OntologyException(e);
		}
	}

	/**
	 * Get the parents for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation The relationship to get parents for
	 *
	 * @return the parents for relationship between this entity and the
	 *         entities of the same type.
	 */
	@Override
	public Collection getParents(OntologyRelation relation)
	{
		Collection parents = new ArrayList();
		return _data.getParents(this,relation,parents);
	}

	/**
	 * Get the children for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation The relationship to get children for
	 *
	 * @return the children for relationship between this entity and the
	 *         entities of the same type.
	 */
	@Override
	public Collection getChildren(OntologyRelation relation)
	{
		return _data.getChildren(this,relation);
	}

	/**
	 * Get the parentIDs for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation
	 *            The relationship to get parentIDs for
	 *
	 * @return the parentIDs for relationship between this entity and the
	 *         entities of the same type.
	 */
	public TIntArrayList getParentIDs(OntologyRelation relation)
	{
		TIntArrayList parents = new TIntArrayList();
		return _data.getParentIDs(this,relation,parents);
	}

	/**
	 * Get the childrenIDs for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation
	 *            The relationship to get childrenIDs for
	 *
	 * @return the childrenIDs for relationship between this entity and the
	 *         entities of the same type.
	 */
	public TIntArrayList getChildrenIDs(OntologyRelation relation)
	{
		return _data.getChildrenIDs(this,relation);
	}

	/**
	 * Get the ancestors for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation The relationship to get ancestors for
	 *
	 * @return the ancestors for relationship between this entity and the
	 *         entities of the same type.
	 */
	@Override
	public Collection getAncestors(OntologyRelation relation)
	{
		// A set is used so that in a diamond-shaped graph an ancestor reached twice is kept once.
		// A cycle in the relation ends, since an entity already in the set is not descended
		// into again.
		THashSet accumulator = new THashSet();
		getAncestors(relation,accumulator);
		return accumulator;
	}

	/**
	 * Get the ancestors and add them to the accumulator for relationship
	 * between this entity and the entities of the same type.
	 *
	 * @param relation
	 *            The relationship to get ancestors for
	 * @param accumulator
	 *            The ancestors for relationship between this entity and the
	 *            entities of the same type.
	 */
	@Override
	public void getAncestors(OntologyRelation relation, Set accumulator)
	{
		Collection related = getParents(relation);
		if (related!=null)
		{
			for ( Iterator iterator = related.iterator(); iterator.hasNext(); )
			{
				OntologyEntity entity = (OntologyEntity) iterator.next();

				if (accumulator.add(entity))
					entity.getAncestors(relation,accumulator);
			}
		}
	}

	/**
	 * Get the descendants for relationship between this entity and the
	 * entities of the same type.
	 *
	 * @param relation The relationship to get descendants for
	 *
	 * @return the descendants for relationship between this entity and the
	 *         entities of the same type.
	 */
	@Override
	public Collection getDescendants( OntologyRelation relation )
	{
		THashSet accumulator = new THashSet();
		getDescendants(relation,accumulator);
		return accumulator;
	}

	/**
	 * Get the descendants and add them to the accumulator for relationship
	 * between this entity and the entities of the same type.
	 *
	 * @param relation
	 *            The relationship to get descendants for
	 * @param accumulator
	 *            The descendants for relationship between this entity and
	 *            the entities of the same type.
	 */
	@Override
	public void getDescendants(OntologyRelation relation, Set accumulator)
	{
		Collection related = getChildren(relation);
		if (related!=null)
		{
			for ( Iterator iterator = related.iterator(); iterator.hasNext(); )
			{
				OntologyEntity entity = (OntologyEntity) iterator.next();

				if (accumulator.add(entity))
					entity.getDescendants(relation,accumulator);
			}
		}
	}

	/**
	 * Get whether the entity is a parent of the given entity for the
	 * given relationship.
	 *
	 * @param relation
	 *            The relationship to check
	 * @param entity
	 *            The entity check the parent for
	 * @return whether the entity is a parent of the given entity for the
	 *         given relationship.
	 */
	@Override
	public boolean isParentOf(OntologyRelation relation, OntologyEntity entity)
	{
		// Only direct children are tested; use isAncestorOf for deeper links.
		return getChildrenIDs(relation).contains(entity.getId());
	}

	/**
	 * Get whether the entity is a child of the given entity for the given
	 * relationship.
	 *
	 * @param relation
	 *            The relationship to check
	 * @param entity
	 *            The entity check the child for
	 * @return whether the entity is a child of the given entity for the
	 *         given relationship.
	 */
	@Override
	public boolean isChildOf(OntologyRelation relation, OntologyEntity entity)
	{
		return entity.isParentOf(relation,this);
	}

	/**
	 * Get whether the entity is a descendant of the given entity for the
	 * given relationship.
	 *
	 * @param relation
	 *            The relationship to check
	 * @param entity
	 *            The entity check the descendant for
	 * @return whether the entity is a descendant of the given entity for
	 *         the given relationship.
	 */
	@Override
	public boolean isDescendantOf(OntologyRelation relation, OntologyEntity entity)
	{
		return entity.isAncestorOf(relation,this);
	}

	/**
	 * Get whether the entity is an ancestor of the specific relationship
	 * type.
	 *
	 * @param relation The relationship type to use for ancestor
	 * @param entity The entity to check as an ancestor
	 * @return whether the entity is an ancestor of the specific relationship
	 *         type.
	 */
	@Override
	public boolean isAncestorOf( OntologyRelation relation, OntologyEntity entity )
	{
		return isAncestorOf(relation, getId(), entity.getId());
	}

	/**
	 * Internal helper to check if a specific entity is an ancestor of
	 * another for a specific relationship.
	 *
	 * @param relation
	 *            The relationship type to use for ancestor
	 * @param thisEntity
	 *            The first entity to check as an ancestor
	 * @param testEntity
	 *            The second entity to check
	 * @return whether the entity is an ancestor of the specific relationship
	 *         type.
	 */
	private boolean isAncestorOf(OntologyRelation relation, int thisEntity, int testEntity)
	{
		TIntArrayList ids = _data.getChildrenIDs(thisEntity,relation);
		if (ids != null)
		{
			if ( ids.contains(testEntity) ) return true;
			for ( int i=0; i<ids.size(); i++ )
			{
				// The search goes depth-first through children IDs. It does not record visited
				// nodes, so a cycle that does not reach testEntity would recurse without end.
				if ( isAncestorOf(relation,ids.get(i),testEntity)) return true;
			}
		}
		return false;
	}

	/**
	 * Traverse a relational traversal tree to find the entities the
	 * describe the traversal.
	 *
	 * @param traversal
	 *            The traversal tree to tranverse
	 * @return the entities in the tree navigated to traverse the relational
	 *         tree.
	 * @throws OntologyException
	 *             if the traversal tree could not be understood or executed.
	 */
	@Override
	public Collection traverse( String traversal ) throws OntologyException
	{
		return Execution.context().ontology().getTraversal(traversal).traverse(this);
	}

	/**
	 * Get the string represented by this entity.
	 *
	 * @return the string represented by this entity.
	 */
	@Override
	public String toString()
	{
		try
		{
			return getName();
		}
		catch ( OntologyException e )
		{
			// Rethrow as a runtime exception
			throw new RenreviaRuntimeException(e);
		}
	}

	/**
	 * Method equals.
	 * @param o Object
	 * @return boolean
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof OntologyEntityAdapter)
		{
			OntologyEntityAdapter oea = (OntologyEntityAdapter) o;
			// Equality needs the same type and ID, because IDs of different entity types can
			// coincide. hashCode uses only the ID, which stays consistent with this.
			return oea.getType() == getType() && _id == oea._id;
		}

		return false;
	}

	/**
	 * Method hashCode.
	 * @return int
	 */
	@Override
	public int hashCode()
	{
		return _id;
	}
}
