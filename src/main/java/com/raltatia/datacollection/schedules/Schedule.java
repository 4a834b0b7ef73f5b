/*
 * Something that watches for a schedule event: start begins watching, stop ends it.
 */
package com.raltatia.datacollection.schedules;

public interface Schedule {
    void start();

    void stop();
}
