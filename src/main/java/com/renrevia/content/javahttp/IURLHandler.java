/*
 * Contract for turning an href string into a URL.
 */
package com.renrevia.content.javahttp;

import java.net.URL;

public interface IURLHandler {
    public abstract URL getURL(String href);
}
