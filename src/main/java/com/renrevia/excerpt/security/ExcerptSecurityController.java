package com.renrevia.excerpt.security;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * Class for configuring excerpt security.
 */
public class ExcerptSecurityController implements Controller{

    /**
     * Use security option.
     */
    private static final String _USESECURITY = "use-security";

    /**
     * Name of attribute indicating the security class to use.
     */
    private static final String _SECURITYCLASS = "security-class";

    /**
     * Constructor for ExcerptSecurityController.
     */
    public ExcerptSecurityController(){}

    /**
     * Controller method.
     * @param value Configuration values for the search component.
     * @return An instance of the security class.
     * @throws ConfigControllerException
     */
    @Override
    public Object get(Object value) throws ConfigControllerException {

        // A null return means security is off. A missing or empty configuration map is an error,
        // not "off".
        IExcerptSecurity security = null;
        try {
            Map values = (Map)value;
            if (values == null || values.size() == 0) {
                throw new IncompleteConfigurationException("NO_CONFIGURATION");
            }

            Boolean useSecurity = (Boolean)values.get(_USESECURITY);
            if (useSecurity == null || Boolean.FALSE.equals(useSecurity)) {
                return null;
            }

            // A configured security-class value is used as an instance as it stands. An
            // LDAPSecurity is built only when that value is absent, and its constructor may throw.
            security = (IExcerptSecurity)values.get(_SECURITYCLASS);
            if (security == null) {
                security = new LDAPSecurity();
            }

        } catch (ExcerptSecurityException e) {
            // This catch must stay ahead of the ConfigException one, since
            // ExcerptSecurityException is its subclass and the reverse order would not compile.
            throw new ConfigControllerException(value, e);
        } catch (ConfigException e) {
            throw new ConfigControllerException(value, e);
        }

        return security;
    }
}
