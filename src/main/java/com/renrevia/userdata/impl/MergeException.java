package com.renrevia.userdata.impl;

/**
 * Carries no message or cause of its own. It only marks a merge failure by its type.
 */
public class MergeException extends Exception {
  // just an extension of Exception
  // used to flag merge error conditions
}
