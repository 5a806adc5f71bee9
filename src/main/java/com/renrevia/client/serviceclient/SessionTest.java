/*
 * Opens one session with the same "--" options and defaults as the sample driver, then sets the
 * result languages and issues search calls on that session. It asks "baseball" twice and then
 * navigates, all through the same search request. Arguments after the options are not used. A
 * client exception only prints its stack trace.
 */
package com.renrevia.client.serviceclient;

import com.renrevia.client.serviceclient.request.IQSearchRequest;

public class SessionTest {

public SessionTest() {
}

public static void main(String[] args) {
     // hard-wired settings - need to get these from property file
     String user = null;
     String password = null;
     String userURL = "";
     String servicesURL = "http://localhost:8223/inquiragw/services/RequestProcessor";
     String domain = null;
     String repository = "SYSTEM";
     
     IQServiceClient client = null;
     
     // parse command-line args (mostly URLS and user/pwd
     int idx = 0;
     // Parsing stops at the first argument without "--"; any further arguments are ignored.
     for (idx = 0; idx < args.length; idx++) {
          if (!args[idx].startsWith("--")) break;
          if (args[idx].equals("--user")) {
                user = args[++idx];
          } else if (args[idx].equals("--password")) {
                password = args[++idx];
          } else if (args[idx].equals("--imURL")) {
                userURL = args[++idx];
          } else if (args[idx].equals("--searchURL")) {
                servicesURL = args[++idx];
          } else if (args[idx].equals("--domain")) {
                domain = args[++idx];
          } else if (args[idx].equals("--repository")) {
                repository = args[++idx];
          }
     }
     if (user == null || password == null) {
          System.err.println("FATAL ERROR: no user or password specified!");
          System.exit(-1);
     }
     try {
          client = IQServiceClientManager.connect(user, password, domain, repository, userURL, servicesURL, true);
          IQSearchRequest search = client.getSearchRequest();
          // The language list is a comma-separated string and is set before any question is asked.
          client.getSearchInfo().setResultLanguages("en,en-US,zh-TW");
          search.askQuestion("baseball", false);
          search.askQuestion("baseball", false);
          // navigate is given no transaction id; it follows the two asks in the same session.
          search.navigate(1, "DOC_TYPES.CMS-XML", false);
     } catch (IQServiceClientException e) {
          e.printStackTrace();
     }
}


}
