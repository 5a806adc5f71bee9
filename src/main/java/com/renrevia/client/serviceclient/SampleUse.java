/*
 * Connects to a search service as a named user, asks each question in a list, and pages through
 * the results of each one. Leading "--" options set the credentials, service URLs, domain and
 * repository, and the program exits with -1 if user or password is missing. The next page for each
 * question is requested with the transaction id returned by askQuestion. If a client exception is
 * thrown, its stack trace is printed, along with the client's error/warning response when a client
 * was obtained.
 */
package com.renrevia.client.serviceclient;

import com.renrevia.client.serviceclient.request.IQSearchRequest;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;
import com.renrevia.util.ewr.ErrorWarningResponse;

import java.util.ArrayList;

public class SampleUse {

	public SampleUse() {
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

		ArrayList<String> questions = new java.util.ArrayList<String>();
		// These are default questions for testing
		questions.add("yahoo baseball");
		questions.add("second yahoo");

		// parse command-line args (mostly URLS and user/pwd
		int idx = 0;
		// Parsing stops at the first argument not starting with "--", leaving idx there. Each
		// known option consumes the following argument through ++idx, so an option given last with
		// no value throws ArrayIndexOutOfBoundsException. Unknown "--" options are skipped without
		// consuming a value.
		for (idx = 0; idx < args.length; idx++) {
			if (!args[idx].startsWith("--"))
				break;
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

		// ask questions specified on command line
		if (idx < args.length) {
			// Positional arguments replace the default questions entirely; for example "--user u
			// --password p a b" stops with idx at 4 and asks "a" then "b".
			questions = new ArrayList<String>();
			for (; idx < args.length; idx++) {
				questions.add(args[idx]);
			}
		}

		try {
			client = IQServiceClientManager.connect(user, password, domain, repository, userURL,
					servicesURL, true);
			if (client == null) {
				System.err.println("Error connecting");
			} else {
				IQSearchRequest searchRequest = client.getSearchRequest();
				searchRequest.initialScreen();
				for (int i = 0; i < questions.size(); i++) {
					GIML g = searchRequest.askQuestion(questions.get(i), true);
					// Paging refers to the transaction of the question just asked.
					int priorTransactionId = g.transactionId;
					searchRequest.pageResults(priorTransactionId, "ANSWER",
							PageDirectionEnum.nextResults, 10, 2);
				}
			}
		} catch (IQServiceClientException ex) {
			ex.printStackTrace();
			// client is still null if connect itself threw, so the response is read only when a
			// later call failed.
			if (client != null) {
				ErrorWarningResponse ewr = client.getEWR();
				System.err.println(ewr);
			}
		}
	}

}
