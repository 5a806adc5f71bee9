package com.renrevia.dictionary.rules.bizrules;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;

/**
 * Helpers for business-condition profiles.
 */
public class ProfileUtil
{
    private ProfileUtil() {
    }

    /**
     * The business condition of the profile with the given name in the default domain list.
     * @throws BizRuleException if there is no such profile
     */
    public static String nameToCondition(String name) throws DictionaryException, BizRuleException {
        // Looks the profile up in the rules of the current execution context; null means no
        // profile has this name.
        Profile profile = Execution.context().rules().getProfileByName(name);
        if (profile == null) throw new BizRuleException("Unknown profile: " + name);
        return profile.getCondition();
    }
}
