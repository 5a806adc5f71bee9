package com.renrevia.util.nlp;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;

import java.util.Comparator;

/**
 * This is a comparator for Intent objects, which might be handy if one wants to sort by
 * their scores.  Intents with the highest scores are sorted as greater than lower scores,
 * using the Java default by which a sort is by lowest to highest.  If a score cannot be
 * read, the pair is considered equal.
 */
public class IntentComparator implements Comparator {
    public IntentComparator() {
    }

    /**
     * Sorts ascending by score; when a score cannot be read, 0 is returned, which can make the
     * sort order inconsistent.
     */
    @Override
    public int compare(Object o1, Object o2) {
        int ret = 0;
        try{
            ret = Double.compare(((Intent)o1).getScore(), ((Intent)o2).getScore());
        }catch (IntentException ie){
            ie.printStackTrace();
        }
        return ret;
    }
}
