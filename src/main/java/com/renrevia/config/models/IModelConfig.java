package com.renrevia.config.models;

/*
 * this is used to Model <--> Config UI converter
 * fromConfig() will be invoked when we want to translate the current data from the UI to be saved
 * toConfig() will be invoked when we want to translate the current data from the Config to the UI
 *
 */
public interface IModelConfig {
  //set the model from the current config
  public void toConfig() throws Exception;

  //get the model from the current config
  public Object fromConfig() throws Exception;
}
