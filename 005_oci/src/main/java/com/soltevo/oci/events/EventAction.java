/*
 * Kinds of change an event reports, stored in the eventAction extension.
 */
package com.soltevo.oci.events;

public enum EventAction {
   CREATE, UPDATE, DELETE, REFRESH
}
