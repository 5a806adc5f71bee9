/*
 * Wraps a lower-level failure in a SpellCheckException that carries the fixed message key
 * SPELLCHECK_TRANSPORT_FAILED, keeping the original throwable as its cause.
 */
package com.renrevia.spellcheck;

/**
 * Thrown when the spell check transport fails.
 */
public class SpellCheckTransportException extends SpellCheckException
{
    static
    {
        String version = "$Id: SpellCheckTransportException.java 42649 2012-06-18 16:26:55Z dev.beta@vendor.example $";
    }

    private static final long serialVersionUID = 8100L;

    public SpellCheckTransportException(Throwable t)
    {
        super("SPELLCHECK_TRANSPORT_FAILED", t);
    }
}
