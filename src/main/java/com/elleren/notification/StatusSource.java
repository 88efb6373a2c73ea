package com.elleren.notification;

/**
 * Interface for classes that store 'status data' that can be changed, such that
 * any StatusListener of the status object can be notified when it changes.
 */
public interface StatusSource {

}
