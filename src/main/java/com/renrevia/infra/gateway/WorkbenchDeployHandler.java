/*
 * Deploy handler named "Workbench Deployer" that starts the scheduler when the current instance
 * allows it, and otherwise runs the inherited deployment.
 */
package com.renrevia.infra.gateway;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.gateway.soap.DeployHandler;
import com.renrevia.infra.trnsp.NamedDeployHandler;
import com.renrevia.log.ILogConstants;

public class WorkbenchDeployHandler extends DeployHandler implements
        NamedDeployHandler, IConfigConstants, ILogConstants {

  static {
    new String("$Id: WorkbenchDeployHandler.java 42649 2012-06-18 16:26:55Z developer@company.example $");
  }

  public WorkbenchDeployHandler() {
    super();
  }

  @Override
  public String getName() {
    return "Workbench Deployer";
  }

  @Override
  public void deploy() {
    ArchExecution context = ArchExecution.assureContext();
    // The branches are exclusive, so the parent deploy is skipped whenever scheduler
    // initialization is allowed.
    if (context.getInstance().isOperationAllowed(Instance.INITIALIZE_SCHEDULER)) {
      try {
        System.out.println("Initializing scheduler services.");
        context.scheduler();
     } catch(Exception e) {
       // Any scheduler start failure is logged as fatal and swallowed, so deploy still returns
       // normally.
       context.log().event(LOG_FATAL,"SCHEDULER_ONSTART_FAILURE", "An error occurred trying to automatically start the scheduler");
     }
    } else {
      super.deploy();
    }
  }
}
