package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;

import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

/**
 * This class launches the Quality Monitor.
 */
public class CWBLauncher {

  /* Node used to store user preferences. */
  static final Preferences sPrefs = 
    Preferences.userNodeForPackage(Launcher.class);
    
  protected String sAppCode = null;

  protected Properties loginValues = null;
  protected boolean autoLogin = false;
  
  /**
   * Main method for launching the QM application.
   * 
   * @param pArgs  command-line options: -u user, -p password, -d domain,
   *               -o name value (extra login option), -l (auto login).
   */
  public static void main(String[] pArgs) {

    try {

      // Use the system look-and-feel, except Motif, which falls back to
      // the cross-platform one.
      String system_lf_classname = 
        UIManager.getSystemLookAndFeelClassName();
      // Motif is replaced because the system look-and-feel is used only when it is not Motif.
      if( system_lf_classname.equals(
            "com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
        UIManager.setLookAndFeel( 
          UIManager.getCrossPlatformLookAndFeelClassName());         
      }
      else {
        UIManager.setLookAndFeel( system_lf_classname );       
      }
      
      //
      // Default values
      //
      String sUserName    = null;
      String sDomain      = null;
      String sPassword    = null;
      Properties loginValues = new Properties();
      boolean autoLogin = false;

      //
      // Set values from command-line
      //
      for (int i = 0; i < pArgs.length; i++) {
        if (pArgs[i].equalsIgnoreCase("-u")) {
          // Each flag reads the next argument; a flag given last throws
          // ArrayIndexOutOfBoundsException, which the catch turns into exit status 1.
          sUserName = pArgs[++i];
          loginValues.setProperty("USER_ID",sUserName);        
        } else if (pArgs[i].equalsIgnoreCase("-p")) {
          sPassword = pArgs[++i];
          loginValues.setProperty("PASSWORD",sPassword);                
        } else if (pArgs[i].equalsIgnoreCase("-d")) {
          sDomain = pArgs[++i];
          loginValues.setProperty("DOMAIN",sDomain);                
        } else if (pArgs[i].equalsIgnoreCase("-o")) {
          // -o takes two arguments, a name and a value, and can override USER_ID, PASSWORD or
          // DOMAIN given earlier on the command line.
          String optionName = pArgs[++i];
          String optionValue = pArgs[++i];
          loginValues.setProperty(optionName,optionValue);                          
        } else if(pArgs[i].equalsIgnoreCase("-l")){
        	autoLogin = true; 
        }// end if block  
      } // end for-loop

      //
      // See if values are set using prefs file.
      //
      if ( sDomain == null ) {
        sDomain = sPrefs.get("user_domain",null);
        if ( sDomain != null ) {
          loginValues.setProperty("DOMAIN",sDomain);
        }
      }
      if ( sUserName == null ) {
        // USER_ID is always set, falling back to "Administrator" when neither the arguments nor
        // the preferences give one. The domain may stay unset.
        sUserName = sPrefs.get("user_name","Administrator");
        loginValues.setProperty("USER_ID",sUserName);
      }

      //
      // Start the Quality Monitor
      //
      new Launcher("QUALITY_MONITOR_PERMISSION",
    		  	   loginValues,
    		  	   autoLogin);

    } catch (Exception ex) {
      Kit.handleProgramException(ex);
      System.exit(1);
    }

  }//end main
}//end CWBLauncher class
