package com.renrevia.infra.gateway;

/**
 * The response an agent receives for an AgentRequest and transforms into a page.
 * request.Response implements it; agents cast it to the concrete response they work with.
 */
public interface AgentResponse
{
}
