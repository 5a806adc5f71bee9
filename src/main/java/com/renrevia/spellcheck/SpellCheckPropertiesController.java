/*
 * Declares a spell-check config controller subclass that adds no members of its own.
 */
package com.renrevia.spellcheck;

public class SpellCheckPropertiesController extends SpellCheckConfigController
{
    static
    {
        String version = "$Id: SpellCheckPropertiesController.java 42649 2012-06-18 16:26:55Z dev.beta@vendor.example $";
    }

}
