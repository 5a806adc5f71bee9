/*
 * Exposes a string key for a permission; StandardPermission uses its name as the key.
 */
package com.renrevia.infra.security;

public interface RenreviaPermission
{
    public String getKey();
}
