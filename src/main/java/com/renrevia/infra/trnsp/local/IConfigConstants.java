/*
 * Adds no constants of its own and inherits the gateway configuration constants.
 */
package com.renrevia.infra.trnsp.local;

public interface IConfigConstants extends com.renrevia.infra.gateway.IConfigConstants {
}
