package com.renrevia.config;

/**
  * Used by the ConfigurationService to get/set information to/from external storage.
  *
  * @see com.renrevia.config.Config constructor
  */
public interface ConfigStore {

  /**
    * Method used to get a Source object from the external data store.
    *
    * @param name The name of the Source to be retrieved
    * @param version The version of the Source to be retrieved
    * @return Source The source of a data store containing a valid configuration
    * @throws ConfigException If the store cannot be loaded or pointed to
    */
    public Source getSource(String name, int version) throws ConfigException;


    /**
      * Create a new Source
      *
      * @param name The name of the new ConfigStore
      * @return The new Source of a data store containing a valid configuration
      * @throws ConfigException If the source cannot be loaded or pointed to
      */
    public Source create(String name) throws ConfigException;

  /**
    * Save the current config data back to the server store
    *
    * @param name The name of the ConfigStore
    * @param source The source configuration file information.
    * @param version The version of the ConfigStore
    * @throws ConfigException If we cannot save the file
    */
    public String save(String name, Source source, int version) throws ConfigException;

    /**
     * Ask the ConfigStore if a configuration of a given name is the current version.
     */
     public boolean isCurrentVersion(String name, String version)
     throws ConfigException;
}
