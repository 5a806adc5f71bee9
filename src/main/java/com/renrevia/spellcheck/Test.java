/*
 * Runs a command-line check of the SpellCheck service obtained from the execution context. It
 * corrects two fixed sample words and then, for each argument, prints a word correction for EN_US
 * at threshold 0, a string correction in the service's default language and the candidate list.
 * Any exception goes to the context log rather than the console.
 */
package com.renrevia.spellcheck;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.util.Containers;
import com.renrevia.util.i18n.Language;

import java.util.Collection;

public class Test implements ISpellCheckLogConstants
{
    public static void main(String[] args)
    {
        // With no arguments it prints usage to stderr and exits with status 1 before touching the
        // service.
        if (args.length == 0)
        {
            System.err.println();
            System.err.println("Usage java " + Test.class.getName() + " <word...>");
            System.err.println();
            System.exit(1);
        }

        try
        {
            SpellCheck ss = Execution.context().spellcheck();
            System.out.println("Got SpellCheckService: " + ss);
            java.lang.String word = ss.spellWord("tehy");
            java.lang.String str = ss.spellString("tehy");
            System.out.println("Corrected tehy to " + word);
            System.out.println("Corrected string tehy to " + str);

            java.lang.String word1 = ss.spellWord("bob");
            System.out.println("Corrected bob to " + word1);

            for (int i = 0; i < args.length; i++)
            {
                System.out.println();
                System.out.println();
                System.out.println(" WORD [" + args[i] + "]");
                // Unlike the surrounding calls, this one passes the language and a threshold of 0
                // explicitly, while spellString and getCandidates use the service's defaults.
                word = ss.getCorrection(Language.EN_US(), args[i], 0).getCorrection();
                str = ss.spellString(args[i]);
                System.out.println(" * Corrected " + args[i] + " to " + word + " * ");
                System.out.println(" * Corrected string " + args[i] + " to " + str + " * ");
                Collection candidates = ss.getCandidates(args[i]);
                // A null candidate list is printed as text rather than passed to
                // Containers.stringify.
                if (candidates == null)
                    System.out.println("Candidates = null.");
                else
                    System.out.println("Candidates = " + Containers.stringify(candidates));
            }
        }
        catch (Exception ex)
        {
            // main returns normally after logging, so unlike the usage case no nonzero exit status
            // is set on this path.
            Execution.context().log().event(LOG_EVENT, "SPELLCHECK_EXCEPTION", ex);
        }
    }
}
