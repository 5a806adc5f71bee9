/*
 * Drives ModelSaveConfig from the command line. main creates an instance, stores a sample XML
 * string in newXML and calls toConfig. toConfig deletes one entry from a root-level map of the
 * default application.
 */
package com.renrevia.config.models;

public class Test extends ModelSaveConfig {

  public String newXML = null;
  
  public static void main(String args[]) throws Exception {
    Test tc = new Test();
    tc.newXML = "<content><http-config name=\"sample\"> <unstructuredAttribute>true</unstructuredAttribute> <agent>web crawler</agent> <max-download-threads>5</max-download-threads> <documentTypeDetector keyref=\"choices.magicDocumentTypeDetector[standard]\" /> <ignore-robots>true</ignore-robots> <use-cookies>true</use-cookies> <sleep-time>0</sleep-time> <max-depth>1000</max-depth> <host-check>true</host-check> <bandwidth>0</bandwidth> <proxy-host/> <proxy-port/> <start-referer>-</start-referer> <directory>data/spider</directory> <spider-to-disk>false</spider-to-disk> <localize>false</localize> <allow-any-host>false</allow-any-host> <StartPoint index=\"0\"> <url>http://help.yahoo.com/help/us/index.html</url> </StartPoint> <url-checks index=\"2\"> <pattern>login.yahoo.com</pattern> <allow>false</allow> </url-checks> <url-checks index=\"0\"> <pattern>help.yahoo.com/help/us/</pattern> <allow>true</allow> </url-checks> <url-checks index=\"3\"> <pattern>/sbc/</pattern> <allow>true</allow> </url-checks> <url-checks index=\"1\"> <pattern>/sbc/</pattern> <allow>false</allow> </url-checks> <rule index=\"2\"> <allow>true</allow> <mime-type>*</mime-type> <mime-subtype>pdf</mime-subtype> <minsize>0</minsize> <maxsize>-1</maxsize> </rule> <rule index=\"0\"> <allow>false</allow> <mime-type>image</mime-type> <mime-subtype>*</mime-subtype> <minsize>0</minsize> <maxsize>-1</maxsize> </rule> <rule index=\"1\"> <allow>true</allow> <mime-type>text</mime-type> <mime-subtype>*</mime-subtype> <minsize>0</minsize> <maxsize>-1</maxsize> </rule> </http-config></content>";
    tc.toConfig();
  }
  
  @Override
  public String updateConfigKeyName () {
    // The inherited three-argument saveConfig uses this value as the key to overwrite.
    return "root";
  }
      
  @Override
  public Object fromConfig () {
    return null;
  }

  @Override
  public void toConfig () {
    try {

      // This rebuilds the root node without the job-definition child whose name attribute is job2,
      // then saves it for application default. Because the flag is true, it also overrides the
      // running application's root key and resynchronizes the execution context. It throws if
      // job-definition is not a map.
      deleteRootMapEntry("default", "job-definition", "job2", true);
    } catch (Exception ex) {
      // Any failure, including a missing map, is only printed, so main still returns normally.
      ex.printStackTrace();
    }    
  }
}
