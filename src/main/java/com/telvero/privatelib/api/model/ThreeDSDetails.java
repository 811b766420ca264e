/*
 * Plain holder of four strings; no field carries a SerializedName annotation.
 */
package com.telvero.privatelib.api.model;

public class ThreeDSDetails {
    public String bsredsysPares;
    public String bsredsysCres;
    public String bsredsysMethodData;
    public String bsredsysTransId;
}
