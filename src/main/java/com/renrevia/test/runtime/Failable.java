package com.renrevia.test.runtime;

/**
 * Any test elements (test, step, etc) that can either succeed or fail
 */
interface Failable { 
    /**
     * @return true if the comparison represented by this node failed
     */
    boolean failed(); 
}
