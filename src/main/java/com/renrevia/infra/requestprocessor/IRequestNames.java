package com.renrevia.infra.requestprocessor;

/**
 * Marker for the handlers and agents that work with request types by name (AnswerQuestion,
 * Navigate, ...). It declares no constants: the request types are named in config
 * (requestprocessor.requests[]) and in the classes that send them.
 */
public interface IRequestNames
{
}
