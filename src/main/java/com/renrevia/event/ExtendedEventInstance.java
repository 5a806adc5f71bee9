/*
 * Event instance that exposes its suspended child events for remapping.
 */
package com.renrevia.event;

import java.util.Collection;

interface ExtendedEventInstance extends EventInstance {

  Collection getSuspendedEvents();
}
