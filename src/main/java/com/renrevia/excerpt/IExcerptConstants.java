/*
 * Shared name strings, the algorithms config key, a buffer size of 8*1024 = 8192 and a shared
 * ellipsis snippet.
 */
package com.renrevia.excerpt;

import com.renrevia.response.Snippet;

public interface IExcerptConstants extends IExcerptLogConstants
{
   String TOKEN_OFFSET_NAME = "token-offset";
   String SENTENCE_OFFSET_NAME = "sentence-offset";
   String BREAK_NAME = "break";
   String URL_OFFSET_NAME = "url-offset";
   String EMBEDDED_NAME = "embedded";
   /**
    * One shared instance, so every user holds the same object.
    */
   Snippet ELIPSES_SNIPPET = new Snippet( null,0.0,"..." );
   String ALGORITHMS_KEY = "algorithms";
   int BUFFER_SIZE = 8*1024;
}
