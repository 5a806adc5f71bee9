package com.renrevia.util.net.protocol.datasource;

import com.renrevia.util.net.protocol.HandlerBase;

/**
 * Stream handler for "datasource" protocol.
 */

public class Handler extends HandlerBase { }
