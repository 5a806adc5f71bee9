package com.renrevia.request;

/**
 * Marker for classes that work with request and response item names. It declares no constants:
 * the names themselves live in the classes that read them.
 */
public interface INameConstants
{
}
