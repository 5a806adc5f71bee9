package com.renrevia.log;

/**
 * A Log is an object-oriented interface for all Achitecture services.
 * It provides a basic mechanism for writing messages to a log.
 */
public interface Log extends LogService {

}
