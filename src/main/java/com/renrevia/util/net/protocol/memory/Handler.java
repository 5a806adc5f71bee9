package com.renrevia.util.net.protocol.memory;

import com.renrevia.util.net.protocol.HandlerBase;

/**
 * Stream handler for "memory" protocol.
 */

public class Handler extends HandlerBase { }
