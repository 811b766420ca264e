/*
 * Gson-mapped, Serializable tariff list for a zone. It holds a result code and Tariffs under ltar,
 * each Tariff with its description, id, zone ids and flags. Tariffs.getTariffById looks up one
 * entry, and Tariff.toString returns the description so the object can be shown directly as text.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QueryParkingTariffsResponse implements Serializable {

    @SerializedName("r")
    public int resultCode;

    @SerializedName("ltar")
    public Tariffs tariffs;

    /**
     * Has no SerializedName and is not set in this class; Gson fills it only if the reply has a
     * key named zoneId.
     */
    public int zoneId;

    public static class Tariff implements Serializable {

        @SerializedName("desc")
        public String desc;

        @SerializedName("id")
        public int id;

        @SerializedName("sel")
        public String sel;

        @SerializedName("szs")
        public Zones zones;

        @SerializedName("lit")
        public int lit;

        /**
         * Returns the primitive id boxed, so the result is never null.
         */
        public Integer getId() {
            return id;
        }

        public String getTariffDescription() {
            return desc;
        }

        /**
         * Converting a Tariff to text shows its description, which is null when desc is absent.
         */
        @Override
        public String toString() {
            return desc;
        }
    }

    public static class Tariffs implements Serializable {

        @SerializedName("ad")
        public List<Tariff> tariffsList;

        /**
         * Linear scan that returns the first tariff with a matching id. It returns null when the
         * list is missing or nothing matches, for example id 7 in a list holding only 3 and 5.
         */
        public Tariff getTariffById(int id) {
            if (tariffsList != null) {
                for (Tariff tariff : tariffsList) {
                    if (tariff.id == id) {
                        return tariff;
                    }
                }
            }

            return null;
        }
    }

    public class Zones implements Serializable {

        @SerializedName("sz")
        public List<Integer> sz;
    }
}
