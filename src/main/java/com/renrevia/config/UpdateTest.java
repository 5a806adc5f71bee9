/*
 * Same update comparison as the save test, but the configuration is loaded from a URL and nothing
 * is saved. The original and updated configs are printed side by side.
 */
package com.renrevia.config;

import java.net.URL;

public class UpdateTest
{

  public static void main(String[] args)
    throws Exception
  {

    Config c = new Config(new URL("file://localhost/e:/temp/integconfig/com/renrevia/config/bootstrap/data.xml"));
    Key key2 = new Key(new Key("requestprocessor.requests[]handlers"),new Object[] {"dummy"});
    System.out.println(c.get(key2));
    // `"dummy"` fills the first `[]` and `"0"` the second, so the key addresses handler 0 of
    // request `dummy`.
    Key key = new Key(new Key("requestprocessor.requests[]handlers[]"),new Object[] {"dummy","0"});
    Config c2 = c.update(key,"com.renrevia.infra.requestprocessor.DummyHandler");
    System.out.println("orig config");
    System.out.println(c.get(key));
    System.out.println(c.get(key2));
    System.out.println("new config");
    System.out.println(c2.get(key));
    System.out.println(c2.get(key2));
  }

}
