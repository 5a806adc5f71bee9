/*
 * Commits three kinds of ontology objects (CONCEPT, CLUSTER, SYNSET) to version control in turn,
 * all with the same timestamped message. It then runs down the execution context. It returns 0 on
 * success and 2 on any exception, which fits use as a process exit code.
 */
package com.renrevia.workbench.language.versioning;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;

import java.util.Date;

public class BatchCommitConcepts {

	public int run() {
        try {
            System.out.println("\n*** Commit Concepts -- Started ***\n");
            // The current time, as given by Date.toString, makes each batch message distinct.
            String commitMsg = "Batch concept commit "+new java.util.Date();
            (Execution.context()).ontologyDomainDataService().vcCommit("CONCEPT",commitMsg);
            (Execution.context()).ontologyDomainDataService().vcCommit("CLUSTER",commitMsg);
            (Execution.context()).ontologyDomainDataService().vcCommit("SYNSET",commitMsg);
            (Execution.context()).rundown();
            System.out.println("\n*** Commit Concepts -- Completed ***\n");
        } catch (Exception ex) {
            System.err.println("******************************************************************************");
            System.err.println("FATAL Error: " + RenreviaException.toFullString(ex));
            System.err.println("******************************************************************************");
            // A failure in any commit skips the remaining commits and the rundown call.
            return 2;
        }
        return 0;
	}

}
