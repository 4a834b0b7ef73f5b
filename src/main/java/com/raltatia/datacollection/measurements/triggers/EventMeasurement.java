/*
 * Marker interface that extends LocalStore and adds no members of its own.
 */
package com.raltatia.datacollection.measurements.triggers;

import com.raltatia.datacollection.utils.LocalStore;

public interface EventMeasurement extends LocalStore {}
