package com.renrevia.nlp.tokenize;

/**
 * Interface that defines external tokenizers.
 */
public interface ThirdPartyTokenizer extends Tokenizer
{
    /**
     * Prepare input for tokenizing (pre-processing layer). May be a noop.
     */
    String prep(String aText);

}
