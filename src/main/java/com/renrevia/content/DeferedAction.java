/*
 * Callback that DeferedIterator runs on each step, given the previous and the current element.
 */
package com.renrevia.content;

interface DeferedAction
{
    public Object fire(Object prev, Object next);

}
