package com.renrevia.util.net.protocol.index;

import com.renrevia.util.net.protocol.HandlerBase;

/**
 * Stream handler for "index" protocol.
 */

public class Handler extends HandlerBase { }
