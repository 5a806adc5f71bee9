/*
 * Checks that setActualRating(null) keeps the rating set before, here 3.5, instead of clearing it.
 */
package com.renrevia.content.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Ratings of an IM discussion post.
 */
public class IMPostTest {

    @Test
    public void aMissingRatingKeepsThePreviousRating() {
        IMPost post = new IMPost(new IMDiscussionCrawlerConfig(null, "repo", "board", null, 1, 0), null, "m1", "getPost?id=m1");
        post.setActualRating("3.5");
        post.setActualRating(null);
        assertEquals(3.5f, post.getActualRating(), 0f);
    }
}
