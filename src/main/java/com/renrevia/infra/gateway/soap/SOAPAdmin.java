/*
 * A command-line tool that loads the SOAP configuration through DeployHandler.getSOAPConfiguration
 * and runs each argument against it in order. For example, "-deploy -isDeployed" deploys the
 * service and then reports its state. With no arguments it prints usage and exits with status 1;
 * with no configuration it exits with status 1. An unrecognised argument prints a message and
 * exits at once. Arguments before it have already taken effect and those after it are never run,
 * so "-list -x -deploy" lists the services and stops before deploying.
 */
package com.renrevia.infra.gateway.soap;

import com.renrevia.infra.trnsp.soap.SOAPConfiguration;

public class SOAPAdmin implements IConfigConstants {
    static { new String("$Id: SOAPAdmin.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }

    /**
     * The private constructor allows no instances; every member is static.
     */
    private SOAPAdmin() {}

    public static final void main(String[] args) throws Exception {
        if ( args.length < 1 ) {
            usage();
        }
        else {
            // The configuration is looked up only once and reused for every argument.
            SOAPConfiguration  soap = DeployHandler.getSOAPConfiguration();

            if ( soap == null ) {
                System.err.println("No soap gateway configuration found. Stop!");
                System.exit(1);
            }

            for ( int i = 0; i < args.length; i++ ) {
                if ( args[i].equals("-deploy")) {
                    if ( soap.deploy() ) {
                        System.out.println("Soap service " + soap.getServiceID() + " deployed successfully.");
                    }
                    else {
                        System.out.println("Unable to deploy soap service " + soap.getServiceID());
                    }
                }
                else if ( args[i].equals("-undeploy")) {
                    if ( soap.undeploy() ) {
                        System.out.println("Soap service " + soap.getServiceID() + " undeployed successfully.");
                    }
                    else {
                        System.out.println("Unable to undeploy soap service " + soap.getServiceID());
                    }
                }
                else if ( args[i].equals("-isDeployed")) {
                    if ( soap.isDeployed() ) {
                        System.out.println("Soap service " + soap.getServiceID() + " is currently deployed.");
                    }
                    else {
                        System.out.println("Soap service " + soap.getServiceID() + " is not deployed.");
                    }
                }
                else if ( args[i].equals("-list")) {
                    String[] rc = soap.listServices();
                    // A null list and an empty list are reported the same way.
                    if ( rc == null || rc.length == 0 ) {
                        System.out.println("No soap services are currently deployed.");
                    }
                    else {
                        System.out.println("The following soap service are currently deployed:");
                        for ( int ix = 0; ix < rc.length; ix++ ) {
                            System.out.println("\t" + rc[ix]);
                        }
                    }
                }
                else {
                    // usage(String) ends the process, so this exits the loop and the program.
                    usage("Bad argument found " + args[i]);
                }
            }
        }
    }

    public static final void usage(String msg) {
        System.err.println(msg);
        usage();
    }

    /**
     * This always exits with status 1, including when it is called only because no arguments were
     * given.
     */
    public static final void usage() {
        System.err.println("usage: java " + SOAPAdmin.class.getName() + " [ -deploy | -undeploy | -isDeployed | -list ]");
        System.err.println("where ");
        System.err.println("\t-deploy      deploys the lucid soap service");
        System.err.println("\t-undeploy    undeploys the lucid soap service");
        System.err.println("\t-isDeployed  tests if the lucid soap service is currently deployed");
        System.err.println("\t-list        lists all deployed soap services");
        System.exit(1);
    }
}
