/*
 * Contract for a log follower: tail runs the following loop, and stopTail ends it.
 */
package com.renrevia.log.store;

public interface TailLog {
    public void tail();
    public void stopTail();
}
