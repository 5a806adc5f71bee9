package com.renrevia.userdata;

/**
 * Conflict interface. An interface that describes the contract of a
 * conflict resolution class.
 */
public interface Conflict {}
