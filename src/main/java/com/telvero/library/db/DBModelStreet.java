/*
 * Street read by DAOStreets; toString returns just its name.
 */
package com.telvero.library.db;

public class DBModelStreet {

    public int id;
    public String externalId;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
