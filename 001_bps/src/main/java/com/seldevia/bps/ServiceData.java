package com.seldevia.bps;

/**
 * Per-call state of a service, made by AbstractService.initServiceData and handed to its other
 * hooks.
 */
public interface ServiceData {

}
