/*
 * Exception type for tokenizer failures; each constructor passes its key, optional arguments and
 * optional cause unchanged to the matching RenreviaException constructor.
 */
package com.renrevia.nlp.tokenize;

import com.renrevia.infra.RenreviaException;

/**
 * Parent class for tokenizer exceptions
 */
public class TokenizerException extends RenreviaException
{
    private static final long serialVersionUID = 8100L;

    public TokenizerException(String key, Throwable t)
    {
        super(key, t);
    }

    public TokenizerException(String key, Object[] args)
    {
        super(key, args);
    }

    public TokenizerException(String key, Object[] args, Throwable t)
    {
        super(key, args, t);
    }
}
