/*
 * Rewrites every string value held in a VILData in place, using a mock accent chosen by the
 * required language argument. evaluateSelf compares that argument without regard to case and
 * passes the data to chefTranslate or to pirateTranslate. chefTranslate runs each value through
 * the letter-substitution rules of encheferizeWord. pirateTranslate swaps whole values found in a
 * fixed alias table, trims a trailing "ing" to "in" and sometimes adds one of a few fixed phrases.
 * Any other language value leaves the data untouched, and any exception raised along the way
 * reaches the caller as a VILException.
 */
package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import java.util.List;

/**
 * Translates variable content into a novelty "language" (currently "chef" or "pirate").
 * Example use:
 *   &lt;set name="Household Size (Users Speak)" col="collect"&gt;
        &lt;translate language="pirate"/&gt;
        &lt;listfield ref="Household Size"/&gt;
    &lt;/set&gt;
 */
public class TranslateExpression extends VILExpression
{
    private static final String _DEFAULT_NAME = "translate";

    private static final String _LANGUAGE = "language";

    /** The value for converting to Chefspeak. */
    private static final String _CHEF = "chef";

    private static final String _PIRATE = "pirate";

    private static final String[] _VALIDKEYS = new String[] { _LANGUAGE };

    private static final String[] _REQUIREDKEYS = new String[] { _LANGUAGE };

    /**
     * No defaults are supplied, so language always comes from the expression itself; it is also
     * the only valid key and the only required one.
     */
    private static final String[][] _DEFAULTS = null;

    @Override
    protected String[] getValidKeys()
    {
        return _VALIDKEYS;
    }

    @Override
    protected String[] getRequiredKeys()
    {
        return _REQUIREDKEYS;
    }

    @Override
    protected String[][] getDefaultSettings()
    {
        return _DEFAULTS;
    }

    /**
      * Default Constructor.
      */
    public TranslateExpression()
    {
        super(_DEFAULT_NAME);
    }

    @Override
    protected void evaluateSelf(VILData data,
                                boolean  onlyAdditive) throws VILException
    {
        try
        {
            // Both comparisons ignore case, so "Pirate" or "CHEF" also select a mode; a language
            // matching neither falls through both branches and the values stay as they are.
            String language = getArgument("language");
            if (language.equalsIgnoreCase(_CHEF))
            {
                chefTranslate(data);
            }
            else if (language.equalsIgnoreCase(_PIRATE))
            {
                pirateTranslate(data);
            }

        }
        catch (Exception e)
        {
            // Because every exception is wrapped here, a non-String element (ClassCastException)
            // or a null element (NullPointerException) in the data also reaches the caller as a
            // TRANSLATIONERROR.
            throw new VILException("TRANSLATIONERROR", getName(), e);
        }
    }

    /**
     * Walks every value list of the data and overwrites each element with its chef form through
     * List.set, so the lists the data returns are changed in place; a null list is skipped.
     */
    private static void chefTranslate(VILData data)
    {
        int len = data.size();

        for (int i = 0; i < len; i++)
        {
            List values = data.getValue(i);

            if (values != null)
            {
                for (int j = 0; j < values.size(); j++)
                {
                    String value = (String) values.get(j);
                    String translation = encheferizeWord(value);

                    values.set(j, translation);
                }
            }
        }
    }

    /**
     * Converts a single word into mock chef-speak by simple letter substitutions.
     */
    private static String encheferizeWord(String word)
    {
        // A value equal to "bork" in any case is returned as is. Every other value is scanned left
        // to right. Each rule appends its replacement and moves count past the letters it
        // consumed, so the first matching rule wins and later rules never see those letters. For
        // example "with" becomes "veet": w becomes v, the first medial i becomes ee, and the final
        // "th" becomes t.
        if (word.toLowerCase().equals("bork"))
        {
            return word;
        }

        int count = 0;
        int len = word.length();
        StringBuffer buff = new StringBuffer();
        // Set by the first medial i that becomes "ee", so any later medial i is copied unchanged;
        // an "ir" pair becomes "ur" without setting it.
        boolean i_seen = false;

        char letter;

        while (count < len)
        {
            boolean isLast = (count == len - 1);
            letter = word.charAt(count);

            // Only a leading e, E, o or O gets first-letter treatment; any other first letter
            // still falls through to the position-independent rules below, so a leading "an"
            // becomes "un".
            if (count == 0)
            {
                if (letter == 'e')
                {
                    buff.append("i");
                    count++;

                    continue;
                }
                if (letter == 'E')
                {
                    buff.append("I");
                    count++;

                    continue;
                }

                if (letter == 'o')
                {
                    buff.append("oo");
                    count++;

                    continue;
                }
                if (letter == 'O')
                {
                    buff.append("Oo");
                    count++;

                    continue;
                }
            }

            else   // medial/or final letter
            {
                // A medial e that is neither before w nor last skips these cases and can still
                // reach the final "en" rule further down.
                if (letter == 'e')
                {
                    if ((! isLast) && word.charAt(count + 1) == 'w')
                    {
                        // 'new', 'crew'
                        buff.append("oo");
                        count += 2;

                        continue;
                    }
                    // For example "like" gives l, then the i as ee, then k, then the final e as
                    // "e-a", producing "leeke-a".
                    if (isLast)
                    {
                        buff.append("e-a");
                        count++;

                        continue;
                    }
                }

                if (letter == 'f')
                {
                    buff.append("ff");
                    count++;

                    continue;
                }

                if (letter == 'i')
                {
                    if ((! isLast) && word.charAt(count + 1) == 'r')
                    {
                        buff.append("ur");
                        count += 2;

                        continue;
                    }

                    if (! i_seen)
                    {
                        buff.append("ee");
                        count++;
                        i_seen = true;

                        continue;
                    }
                }

                // Every medial lowercase o is consumed here: it becomes "oo" before w ("how" gives
                // "hoo") and "u" otherwise, so no later rule sees it.
                if (letter == 'o')
                {
                    if ((! isLast) && word.charAt(count + 1) == 'w')
                    {
                        buff.append("oo");
                        count += 2;

                        continue;
                    }
                    else
                    {
                        buff.append("u");
                        count++;

                        continue;
                    }
                }

                // The bounds test comes first so the three look-ahead charAt calls stay inside the
                // word; in "nation" the t at index 2 passes 2 <= 6 - 4, and the word becomes
                // "neshun".
                if ((count <= (len - 4)) && (letter == 't') && (word.charAt(count + 1) == 'i') && (word.charAt(count + 2) == 'o') && (word.charAt(count + 3) == 'n'))
                {
                    buff.append("shun");
                    count += 4;

                    continue;
                }

                if (letter == 'u')
                {
                    buff.append("oo");
                    count++;

                    continue;
                }
                if (letter == 'U')
                {
                    buff.append("Oo");
                    count++;

                    continue;
                }
            }

            // The following are mostly independent of position

            if (letter == 'A')
            {
                // The capital A rules apply at any position; a final A matches none of them and is
                // copied as is.
                if ((! isLast) && word.charAt(count + 1) == 'n')    // occasionally you run into something like "ANT"
                {
                    buff.append("Un");
                    count += 2;

                    continue;
                }
                if ((! isLast) && word.charAt(count + 1) == 'u')
                {
                    buff.append("Oo");
                    count += 2;

                    continue;
                }

                if (! isLast)
                {
                    buff.append("E");
                    count++;

                    continue;
                }
            }

            // These mirror the capital rules: "an" becomes "un", "au" becomes "oo", any other
            // non-final a becomes e, and a final a is kept.
            if (letter == 'a')
            {
                if ((! isLast) && word.charAt(count + 1) == 'n')
                {
                    buff.append("un");
                    count += 2;

                    continue;
                }
                if ((! isLast) && word.charAt(count + 1) == 'u')
                {
                    buff.append("oo");
                    count += 2;

                    continue;
                }

                if (! isLast)
                {
                    buff.append("e");
                    count++;

                    continue;
                }
            }

            if (letter == 'e')
            {
                if ((! isLast) && word.charAt(count + 1) == 'n')
                {
                    // Only a word-final "en" becomes "ee", so "chicken" ends up as "cheeckee",
                    // with its first medial i also turned into ee.
                    if (count == (len - 2))   // plural
                    {
                        buff.append("ee");
                        count += 2;

                        continue;
                    }
                }
            }

            if (letter == 't')
            {
                // note that this also takes care of the final "the"

                if ((count == (len - 2)) && (word.charAt(count + 1) == 'h'))
                {
                    buff.append("t");
                    count += 2;

                    continue;
                }

                // Needs two more characters after the t, so "the" becomes "zee", as does a "the"
                // inside a word: "other" becomes "oozeer".
                if ((count <= (len - 3)) && (word.charAt(count + 1) == 'h') && (word.charAt(count + 2) == 'e'))
                {
                    buff.append("zee");
                    count += 3;

                    continue;
                }
            }

            if (letter == 'T')
            {
                if ((count <= (len - 3)) && (word.charAt(count + 1) == 'h') && (word.charAt(count + 2) == 'e'))
                {
                    buff.append("Zee");
                    count += 3;

                    continue;
                }
            }

            if (letter == 'v')
            {
                buff.append("f");
                count++;

                continue;
            }
            if (letter == 'V')
            {
                buff.append("F");
                count++;

                continue;
            }

            if (letter == 'w')
            {
                buff.append("v");
                count++;

                continue;
            }
            if (letter == 'W')
            {
                buff.append("V");
                count++;

                continue;
            }

            // final case where we just write the letter..
            buff.append(letter);
            count++;
        }

        return buff.toString();
    }

    /**
     * pirateTranslate picks one of these phrases at random at its end, about a third of the time.
     */
    private static final String[] _pirateAddOns = { "Ahoy Maties",
            "Arrrr",
            "Gar",
            "Shiver me timbers",
            "Yo ho ho and a bottle of rum" };

    /**
     * Pairs of whole value and replacement. Lookup compares the entire value without regard to
     * case, so only a value that is exactly that word is replaced, and the first matching pair
     * wins. Some replacements are empty strings, which leave an empty value in the list.
     */
    private static final String[][] _pirateAliases = new String[][] { { "you", "you swabbie" },
            { "will", "'ill" },
            { "have", "'ave" },
            { "the", "thar" },
            { "please", "" },
            { "hi", "Yo ho ho" },
            { "hello", "Yo ho ho" },
            { "thanks", "Garr" },
            { "ever", "'ver" },
            { "never", "ne'er" },
            { "any", "" },
            { "your", "yarr" },
            { "there", "thar" },
            { "this", "'em" },
            { "them", "'em" },
            { "and", "an'" },
            { "not", "ne'er" },
            { "bad", "shark meat" },
            { "of", "o'" },
            { "lots", "buckets" },
            { "moron", "squiffy" },
            { "stupid", "squiffy" },
            { "jerk", "squiffy" },
            { "idiot", "squiffy" },
            { "morons", "scurvy dogs" },
            { "stupids", "scurvy dogs" },
            { "jerks", "scurvy dogs" },
            { "idiots", "scurvy dogs" },
            { "car", "bumboat" },
            { "small", "cutter" },
            { "fine", "great, grand" },
            { "nice", "great, grand" },
            { "good", "great, grand" },
            { "big", "great, grand" },
            { "large", "great, grand" },
            { "huge", "frigate" },
            { "ceo", "cap'ain" },
            { "president", "cap'ain" },
            { "cfo", "jack o'coins" },
            { "vice-president", "jack o'cups" },
            { "employee", "jack" },
            { "engineer", "swabbie" },
            { "rope", "rigging" },
            { "device", "rigging" },
            { "machine", " rigging" },
            { "computer", " rigging" },
            { "money", "bootey" },
            { "novice", "landluber" },
            { "fired", "walk the plank" },
            { "am", "be" },
            { "is", "be" },
            { "were", "be" },
            { "was", "be" },
            { "are", "be" },
            { "my", "me" },
            { "his", "thar" } };

    /**
     * Returns a uniformly random index into array; with the five add-ons, a draw of 0.99 gives
     * (int) 4.95 = 4.
     */
    private static int randomindex(Object[] array)
    {
        int len = array.length;

        return (int) (Math.random() * len);   // Math.random() is below 1, so the index stays below len
    }

    /**
     * Does pirate translation.
     */
    private static void pirateTranslate(VILData data)
    {
        int len = data.size();

        for (int i = 0; i < len; i++)
        {
            List values = data.getValue(i);

            if (values != null)
            {
                for (int j = 0; j < values.size(); j++)
                {
                    String value = (String) values.get(j);
                    boolean translated = false;

                    // A value that matches an alias is replaced and skips the "ing" rule below.
                    for (int k = 0; k < _pirateAliases.length; k++)
                    {
                        if (value.equalsIgnoreCase(_pirateAliases[k][0]))
                        {
                            String translation = _pirateAliases[k][1];
                            values.set(j, translation);
                            translated = true;

                            break;
                        }
                    }

                    if (! translated)
                    {
                        // The suffix test is case-sensitive, and dropping the final character
                        // turns "sailing" into "sailin"; values that match neither rule are left
                        // untouched.
                        if (value.endsWith("ing"))
                        {
                            value = value.substring(0, value.length() - 1);
                            translated = true;
                        }

                        if (translated)
                        {
                            values.set(j, value);
                        }
                    }
                }
            }
        }

        // Math.random() is below 1, so this holds with probability about 0.34 regardless of the
        // data. The phrase is added even when the data has no values, so repeated evaluations of
        // the same data can give different results.
        if (Math.random() > 0.66)
        {
            data.addValue(0, _pirateAddOns[randomindex(_pirateAddOns)], -1);
        }
    }
}
