/*
 * Loads the configuration `data.xml` from the `cfg` directory and reads the handlers of request
 * `dummy`. It then calls `update` to set the first handler to a class name, which yields a second
 * Config. It prints both configs for comparison, then saves the updated one.
 */
package com.renrevia.config;

import java.io.File;

public class UpdateAndSaveTest
{
  public static void main(String[] args)
    throws Exception
  {

    Config c = new Config(new File("cfg"),"data.xml");
    // The `[]` slots in the key pattern are filled in order from the array, so `dummy` fills the
    // requests slot; below, `0` fills the handlers index.
    Key key2 = new Key(new Key("requestprocessor.requests[]handlers"),new Object[] {"dummy"});
    System.out.println(c.get(key2));
    Key key = new Key(new Key("requestprocessor.requests[]handlers[]"),new Object[] {"dummy","0"});
    Config c2 = c.update(key,"com.renrevia.infra.requestprocessor.DummyHandler");
    System.out.println("orig config");
    System.out.println(c.get(key));
    System.out.println(c.get(key2));
    System.out.println("new config");
    System.out.println(c2.get(key));
    System.out.println(c2.get(key2));
    c2.save(-1);
  }
}
