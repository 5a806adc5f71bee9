/*
 * Gate for an action; Action.evaluate passes its purpose name here.
 */
package com.renrevia.evaluator;

public interface Condition {
    boolean isTrue(String purpose);
}
