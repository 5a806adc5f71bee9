/*
 * Runs a dictionary maintenance task from the command line, without the GUI. main parses the login
 * and selection flags, logs in through the execution context's authentication service, and checks
 * that the user holds the permission mapped to the requested application. Only then does it
 * construct a BatchOperation, whose constructor switches the context into language-development
 * mode, installs the user through Kit, parses the task's own arguments and runs the import or
 * commit task. A task that runs ends the JVM with the task's return code. Any error message
 * gathered along the way is printed between star rules and ends the JVM with status 1.
 */
package com.renrevia.workbench;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.workbench.language.importconcepts.BatchImportConcepts;
import com.renrevia.workbench.language.versioning.BatchCommitConcepts;

import java.io.File;
import java.util.ArrayList;

public class BatchOperation {
	
	/**
	 * Each of these values is compared case-insensitively against the -a or -t argument.
	 */
	final static String DICTIONARY_MANAGER = "dictionary";
	final static String IMPORT_CONCEPTS = "import_concepts";
	final static String COMMIT_CONCEPTS = "commit_concepts";
	/**
	 * application entry
	 */
	public static void main(String[] pArgs) {
		String errMsg = null;
		try {
			String userName = null;
			String domainName = null;
			String password = null;
			String appName = null;
			String task = null;
			// Every argument that is not one of the five recognised flags is collected here in
			// order and handed to the task, so task options such as -f reach the constructor
			// untouched.
			ArrayList taskArgs = new ArrayList();
			for (int i=0; i < pArgs.length; i++) {
				// Each flag takes the following argument as its value by pre-incrementing i, so
				// the loop skips over that value.
				if (pArgs[i].equalsIgnoreCase("-u"))
					userName = pArgs[++i];
				else if (pArgs[i].equalsIgnoreCase("-p"))
					password = pArgs[++i];
				else if (pArgs[i].equalsIgnoreCase("-d"))
					domainName = pArgs[++i];
				else if (pArgs[i].equalsIgnoreCase("-a"))
					appName = pArgs[++i];
				else if (pArgs[i].equalsIgnoreCase("-t"))
					task = pArgs[++i];
				else
					taskArgs.add(pArgs[i]);
			}

			FieldValue userid = new FieldValue("USER_ID", userName);
			FieldValue passwd = new FieldValue("PASSWORD", password);
			FieldValue[] loginValues = null;
			// DOMAIN goes first in the login values only when -d was given; otherwise just the
			// user id and password are sent.
			if (domainName != null) {
				FieldValue domain = new FieldValue("DOMAIN", domainName);
				loginValues = new FieldValue[]{domain, userid,passwd};
			}
			else {
				loginValues = new FieldValue[]{userid,passwd};
			}
												
			IUser user = null;
			try {
				user = ArchExecution.context().aas().login(loginValues);
			}
			catch (RenreviaAuthenticationException ex) {
				// A failed login is recorded rather than thrown, so it falls through to the common
				// error report at the end of main.
				errMsg = "Fatal Error: Login failed -- " + RenreviaException.toFullString(ex);
			}
			if (errMsg == null) {
				if (appName != null) {
					String permissionCode = null;
					// Only the dictionary application maps to a permission; any other name leaves
					// permissionCode null and is reported as unknown.
					if (appName.equalsIgnoreCase(DICTIONARY_MANAGER))
						permissionCode = "DICTIONARY_PERMISSION";
					if (permissionCode != null) {
						StandardPermission p = new StandardPermission(permissionCode);
						if ( ArchExecution.context().aas().hasAccess(user,p) ) {
							// The constructor does all the work and normally ends the JVM itself,
							// so the instance is not kept.
							new BatchOperation(user, appName, task, (String[])taskArgs.toArray(new String[taskArgs.size()]));
						}
						else
							errMsg = "FATAL Error: user '" + userName + "' doesn't have permission to run '" + appName + "' tasks!";
					}
					else
						errMsg = "FATAL Error: the application entered '" + appName + "' is unknown!  Enter '-a " + DICTIONARY_MANAGER + "'.";
				}
				else
					errMsg = "FATAL Error: no application was specified!  (e.g., add '-a dictionary' to the command)";
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			errMsg = "FATAL Error: " + RenreviaException.toFullString(ex);
		}
		
		// Every failure in main ends here, printing the message framed by star lines and exiting
		// with status 1.
		if (errMsg != null) {
			System.err.println("******************************************************************************");
			System.err.println(errMsg);
			System.err.println("******************************************************************************");
			System.exit(1);
		}
	}
	
	/*****************************************************************************/
	/*                                                                           */
	/*                               Constructors                                */
	/*                                                                           */
	/*****************************************************************************/
	public BatchOperation(IUser pUser, String pAppName, String pTask, String[] pArgs) throws Exception {
		String errMsg = null;
		// The execution mode and the user are set before either task is created, because setUser
		// loads the context's services for this user.
		ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
		Kit.setUser(pUser);
		try {
			if (pAppName.equalsIgnoreCase(DICTIONARY_MANAGER)) {
				if (pTask.equalsIgnoreCase(IMPORT_CONCEPTS)) {
					// merge is the default when -obj_exists_action is absent; the option words map
					// to the codes 2, 9 and 7 below.
					int objExistsAction = 9;   // merge
					String filePath = null;
					boolean validateOnly = false;
					boolean importIfErrors = false;
					// pArgs holds only the arguments main did not consume; the first unknown word
					// or bad option stops parsing with an error.
					for (int i=0; i < pArgs.length; i++) {
						if (pArgs[i].equalsIgnoreCase("-f")) {
							filePath = pArgs[++i];
						}
						else if (pArgs[i].equalsIgnoreCase("-obj_exists_action")) {
							String objExistsOption = pArgs[++i];
							if (objExistsOption.equals("ignore"))
								objExistsAction = 2;
							else if (objExistsOption.equals("merge"))
								objExistsAction = 9;
							else if (objExistsOption.equals("replace"))
								objExistsAction = 7;
							else {
								errMsg = "FATAL Error: unknown obj_exists_action: " + objExistsOption;
								break;
							}
						}
						else if (pArgs[i].equalsIgnoreCase("-import_if_errors")) {
							importIfErrors = true;
						}
						else if (pArgs[i].equalsIgnoreCase("-validate_only")) {
							validateOnly = true;
						}
						else {
							errMsg = "FATAL Error: unknown command argument: " + pArgs[i];
							break;
						}
					}
					
					if (errMsg == null) {
						// The file must be named and must exist before the import task is built;
						// otherwise a fatal error is reported instead of starting the import.
						if (filePath != null && filePath.length() > 0) {
							File conceptsFile = new File(filePath);
							if (conceptsFile.exists()) {
								BatchImportConcepts importTask = new BatchImportConcepts(conceptsFile,importIfErrors,validateOnly,objExistsAction);
								// The import task's return value becomes the process exit status.
								System.exit(importTask.run());
							}
							else
								errMsg = "FATAL Error: import file '" + filePath + "' not found!";
						}
						else
							errMsg = "FATAL Error: no import file path specified!";
					}
				}
				else if (pTask.equalsIgnoreCase(COMMIT_CONCEPTS)) {
					// The commit task takes no arguments, so any extra command-line arguments are
					// ignored.
					BatchCommitConcepts commitTask = new BatchCommitConcepts();
					System.exit(commitTask.run());
				}
				else
					errMsg = "FATAL Error: task '" + pTask + "' is unknown!  Enter '-t " + IMPORT_CONCEPTS + "'.";
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			errMsg = "FATAL Error: " + RenreviaException.toFullString(ex);
		}
		
		// Same framed report and exit status 1 as in main.
		if (errMsg != null) {
			System.err.println("******************************************************************************");
			System.err.println(errMsg);
			System.err.println("******************************************************************************");
			System.exit(1);
		}
	}
}
