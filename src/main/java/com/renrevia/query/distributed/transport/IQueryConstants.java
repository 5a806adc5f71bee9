package com.renrevia.query.distributed.transport;

import com.renrevia.log.ILogConstants;

/**
 * Configuration keys and defaults for distributed query dispatching.
 */
public interface IQueryConstants extends ILogConstants {
    /** Service config key for the dispatcher properties */
    String PROPERTIES_KEY = "properties";
    /** Attribute name for GroupDispatcher class.  this attribute is optional. */
    String DISPATCHER_CLASS_KEY = "dispatcher";
    /** Prefix, assumed by framework, if short class name is supplied */
    String DEFAULT_DISPATCHER_CLASS_PREFIX = "com.renrevia.query.distributed.transport.";
    /** Default class for GroupDispatcher */
    String DEFAULT_DISPATCHER_CLASS = "PooledGroupDispatcherImpl";
    /** Attribute name for balancer class.  This attribute is optional. */
    String BALANCER_CLASS_KEY = "balancer";
    /** Prefix, assumed by framework, if short class name is supplied */
    String DEFAULT_BALANCER_CLASS_PREFIX = "com.renrevia.query.distributed.transport.";
    /** default class for Balancer */
    String DEFAULT_BALANCER_CLASS = "RoundRobinBalancer";
    /** attribute name for distribution factor for the cartridge. This attribute is optional. */
    String MAX_DISTRIBUTION_COUNT = "distributionCount";
    /** attribute name for maximum retry count for a defective query worker */
    String MAX_RETRY_COUNT = "retryCount";
}
