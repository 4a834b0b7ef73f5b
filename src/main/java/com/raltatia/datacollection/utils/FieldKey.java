/*
 * A column of a measurement table: its name, the Java class of its values (which gives the SQL
 * type) and the database version that added it.
 */
package com.raltatia.datacollection.utils;

public interface FieldKey {
    String getName();

    Class getValueClass();

    int getVersion();
}
