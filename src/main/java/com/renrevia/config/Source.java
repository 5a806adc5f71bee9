package com.renrevia.config;

import com.renrevia.config.sources.RootNode;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * A Source represents root or merged root of a set of data to represent the configuration of 
 * the applications core data.  The source is technology independent.
 *
 * Classes that implement this interface must be thread safe
 */
public interface Source extends Serializable
{

  /**
   * Merge the URL into the existing source. only applies to root node equivalents
   *
   * @param data the URL containing the data to merge into the exiting sub tree
   *
   * @exception ConfigException if anything goes wrong
   */
  public void merge(URL data)
    throws ConfigException;

  /**
   * Get a string representation of the source suitable for displaying in an editor
   *
   * @return String a string representation of the xml for displaying in an editor
   *
   * @exception ConfigException when anything goes wrong
   */
  public String getXML()
    throws ConfigException;

  /**
   * Merge the source into the existing source. only applies to root node equivalents
   *
   * @param source the source to merge into the exiting sub tree
   * @param key the key to merge at, null means the root, so the two trees are the same.
   * @param updateExisting if true then children with the same key in both trees will be updated
   * with all the children from the new root.  If false the merge at the key will be ignored.
   *
   * @exception ConfigException if anything goes wrong
   */
  public void merge(Source source, Key key, boolean updateExisting)
           throws ConfigException;

  /**
   * Merge the file into the existing source. only applies to root node equivalents
   *
   * @param data the file containing the data to merge into the exiting sub tree
   * @param name the name to use as the id for the new sub tree.
   *
   * @exception ConfigException if anything goes wrong
   */
  public void merge(File data, String name)
             throws ConfigException;

  /**
   * Remove a node from source.  The object key can point to any type of object
   * within the source config.  If the object is a map or list, and it represents
   * a map defined by an index, then effectively the map entry is removed, and if
   * it is an index value then the list element referred to by the index will be
   * removed.
   *
   * @param key the fully qualified key that points at the portion of the tree that
   * needs removing.
   *
   * @exception ConfigException if anything goes wrong.
   */
  public void remove(Key key)
              throws ConfigException;

  /**
   * Return the root node for the source tree.
   *
   * @return the root node for the source tree.
   *
   * @exception ConfigException when anything goes wrong or is not found
   */
  public RootNode getRoot()
                   throws ConfigException;


  /**
   * Get the string with that key.
   *
   * @param key the key to kow where to get the string
   *
   * @return the localized message without parameter substitution
   *
   * @exception ConfigException if anything goes wrong or not found
   */
  public String getString(Key key)
                   throws ConfigException;


  /**
   * Get the metadata for an entry anywhere in the config tree.
   *
   * @param key the key to kow where to get the entry
   *
   * @return the entry which is on the key.
   * If there is no data under that key it should return null.
   *
   * @exception ConfigException if anything goes wrong
   */
  public Entry getMetadata(Key key)
                    throws ConfigException;

  /**
   * Find the key associated with the location in the tree on the config element.  The key
   * represents a fully qualified path to the location in the tree, and if a map is represented
   * a []map-key[] variation of the index syntax will be used.
   *
   * @param key a key that points to some location in the tree, or null if there is no context.
   *
   * @return Key a key that represents the location pointed at, or null if there is no meaningful equivalent. 
   *
   * @exception ConfigException
   *  <br>
   *  NO_KEY_FOUND occurs when the data was expected but not found.
   *  <br>
   *  BAD_KEY occurs when the data was badly formed
   */
  public Key getKey(Key key)
             throws ConfigException;

  /**
   * Return the children nodes as keys for a node that is a map or list/array, and null otherwise.
   *
   * @param key a key that points to some location in the tree, or null if there is no context.
   *
   * @return a list of keys if the source represents a map or list, null otherwise.
   *
   * @exception ConfigException
   *  <br>
   *  NO_KEY_FOUND occurs when the data was expected but not found.
   *  <br>
   *  BAD_KEY occurs when the data was badly formed
   */
  public Object getChildrenKeys(Key key)
                         throws ConfigException;

  /**
   * Check existence of the data pointed to by key
   *
   * @param key a key that points to some location in the tree, or null if there is no context.
   *
   * @return true if there is data stored under the key.
   *
   * @exception ConfigException
   *  <br>
   *  NO_KEY_FOUND occurs when the data was expected but not found.
   *  <br>
   *  BAD_KEY occurs when the data was badly formed
   */
  public boolean exists(Key key)
                 throws ConfigException;

  /**
   * How does the source do it.  The structure returned represents how to do a set operation on this 
   * source in order to complete the path in the key.  For example a map would represent that an entry need to 
   * be created, the map controller would be used and then the key name could be added.  An array would be represented
   * that the key value needs to be added before the array would be accessed and the index controller would be used.
   * All of this should be controlled by each specific data type, this function should never return null.
   *
   * @param key the key to kow where to get the data, null implies 
   * the instructions for setting the node this source represents.
   * 
   * @return an array stack of key data instructions. If the array is size 1, then a simple operation will do.
   * Null is never returned, but an array of size 0 means the request didn't need to instruct others on how to 
   * set the value, but will know how to do it itself.
   * @exception ConfigException if anything goes wrong
   */
  public List instructions(Key key)
                    throws ConfigException;
                           
  /**
   * Set the data pointed to by the key, the key needs to be a simple
   * index based key using [] and sub element names separated by
   * dots ([] always should have an index number in it.
   *
   * @param key a key that points to some location in the tree, or null if there is no context.
   * @param value the string that represents the value that is to be stored under the key, don't call with null.
   *
   * @exception ConfigException
   *  <br>
   *  NO_KEY_FOUND occurs when the data was expected but not found.
   *  <br>
   *  BAD_KEY occurs when the key was badly formed.
   *  <br>
   *  BAD_VALUE occurs when the value could not be stored.
   */
  public void set(Key key, String value)
           throws ConfigException;

  /**
   * Save the entire source. The file defined as the default type
   * for the source will be saved to the root local name given.  Then functions like
   * setting nodes will work, but saving or flushing doesn't have the right affect.
   *
   * @param root the root name given to the source, if the source was default, the
   * root will be "dynamic".
   *
   * @exception ConfigException occurs when something is wrong when validation or setting.
   */
  public void save(String root)
            throws ConfigException;

  /**
   * Copy the entire current source as a new source. The file defined as the default type
   * for the source will be saved to the root local name given.  Then functions like
   * setting nodes will work on the new source
   *
   * @param newSource the new source to store on
   * @param root the root name given to the source, if the source was default, the
   * root will be "dynamic".
   *
   * @exception ConfigException occurs when something is wrong when validation or setting.
   */
  public void save(Source newSource, String root)
            throws ConfigException;

  /**
   * validate the source, if the source can't support this feature, it returns
   * without throwing an exception.
   *
   * @exception ConfigException occurs when something is wrong when validation or setting.
   */
  public void validate()
            throws ConfigException;


  /**
   * The id representing the type of source. The id is a constant string that represents 
   * where the source of configuration data comes from.  If this Source cannot represent
   * data that has an id, such as the namespace in a file, without that id, then the
   * source shall throw an exception stating the problem, with details as to the
   * reason it cannot represent an id based namespace
   *
   * @return String a string representing the type/method of configuration 
   *
   * @exception ConfigException if anything is wrong with the root.
   */
  public String getId()
           throws ConfigException;


  /**
   * Is map returns true if the underlying source represents a map.
   *
   * @param key a key that points to some location in the tree
   *
   * @return true if the node represents a map, outside of the hashing of the inputs and its output data
   * somehow associating that input aspect of data to the output
   * aspect of data.
   *
   * @exception ConfigException occurs when something is wrong with the underlying source
   */
  public boolean isMap(Key key)
                throws ConfigException;

  /**
   * Is list returns true if the underlying source represents a list.
   *
   * @param key a key that points to some location in the tree
   *
   * @return true if the node represents a list in which data is numerically indexed.
   *
   * @exception ConfigException occurs when something is wrong with the underlying source
   */
  public boolean isList(Key key)
                 throws ConfigException;
}
