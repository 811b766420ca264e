/*
 * Plain holder for one integer map-data version.
 */
package com.telvero.library.db;

public class DBModelMapDataVersion {
    public int version;
}
