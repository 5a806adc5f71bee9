/*
 * Finds the SOAP gateway configuration for the running instance and deploys it.
 * getSOAPConfiguration tries a list of configuration keys from most to least specific and returns
 * the first one present. SOAPAdmin also uses it. deploy() logs startup information, looks up the
 * configuration and calls its deploy method. It turns a lookup failure, a missing configuration or
 * a transport failure into an Error.
 */
package com.renrevia.infra.gateway.soap;

import com.renrevia.analytics.Department;
import com.renrevia.analytics.RatingAnswer;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.NamedDeployHandler;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.soap.SOAPConfiguration;
import com.renrevia.preference.PreferenceController;

public class DeployHandler 
    implements
        NamedDeployHandler,
        IConfigConstants, com.renrevia.log.ILogConstants {
    static { new String("$Id: DeployHandler.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }

    public static SOAPConfiguration getSOAPConfiguration() throws ConfigException {
        SOAPConfiguration conf  = null;
        Key               key   = null;
        
        ArchExecution     context = ArchExecution.context();
        String            options[];

        // The names are tried from the most specific to the least. For an environment named "PROD"
        // the order is the instance raw name, "PROD", "prod", then "default". If the name is
        // already lower case, the same key is simply checked twice.
        options = new String[] {
            context.getInstance().getRawName(),
            context.getInstance().getEnvironment().getName(),
            context.getInstance().getEnvironment().getName().toLowerCase(),
            "default"
        };

        Config config   = context.config();

        for ( int i = 0; i < options.length; i++ ) {
            String name  = options[i];

            key = new Key(SOAP_CONFIG_KEY_NAME, name);
            if ( config.exists(key) ) {
                // The break makes the first existing key win, so a per-instance entry shadows
                // every environment or default entry.
                conf = (SOAPConfiguration)config.get(key);
                break;
            }
        }

        // The result is null when none of the keys exists, so callers must check for null.
        return conf;
    }

    public DeployHandler() { }

    @Override
    public String getName() { return "SOAP Deployer"; }

    @Override
    public void deploy() {
        System.out.println("Attempting to deploy SOAP gateway...");
        Instance.getInstance();
        // These logging calls run before the configuration lookup, so their output appears even
        // when deployment later fails.
        Department.logDepartmentInfo();
        RatingAnswer.logRatingAnswerInfo();
        PreferenceController.logContextVariableName();
        SOAPConfiguration conf = null;
        try {
            conf = getSOAPConfiguration();
        }
        catch( ConfigException ex ) {
            // An Error is thrown rather than a checked exception, so a lookup failure aborts
            // deployment instead of being handled by the caller.
            throw new Error("Unable to find SOAP gateway configuration!", ex);
        }

        if ( conf == null ) {
            throw new Error("No SOAP gateway configured!");
        }

        System.out.println("Using gateway configuration " + conf.ident());

        try {
            conf.deploy();
        }
        catch( TransportException ex ) {
            throw new Error("Unable to deploy SOAP gateway!", ex);
        }

        System.out.println("SOAP gateway with service id " + conf.getServiceID() + " deployed.");
    }
}
