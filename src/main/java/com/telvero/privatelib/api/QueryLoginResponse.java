/*
 * Gson-mapped login reply that adds to the user data inherited from UserInfo a result code, a city
 * list, a market URL with its messages, and payment-gateway settings grouped by provider prefix.
 * Nested holder classes mirror the JSON nesting: messages sit under urlmarketmsg.msg and cities
 * under cities.city. The getters unwrap one level and return null when the outer object is missing
 * from the reply.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserInfo;

import java.util.List;

public class QueryLoginResponse extends UserInfo {

    /**
     * No SerializedName is given, so Gson matches this field and urlmarket by their Java names.
     */
    public UrlMarketMsg urlmarketmsg;

    public String urlmarket;

    @SerializedName("r")
    public int result;

    @SerializedName("cities")
    public Cities cities;

    @SerializedName("get_token_url")
    public String payment_gateway_get_token_url;

    @SerializedName("css_url")
    public String payment_gateway_css_url;

    @SerializedName("ccprovider")
    public String payment_gateway_ccprovider;

    @SerializedName("merchantname")
    public String payment_gateway_merchantname;

    @SerializedName("merchantcode")
    public String payment_gateway_merchantcode;

    @SerializedName("mac_key")
    public String payment_gateway_mac_key;

    @SerializedName("hash_key")
    public String payment_gateway_hash_key;

    @SerializedName("iecisa_token_url")
    public String iecisa_token_url;

    @SerializedName("iecisa_hash_seed_key")
    public String iecisa_hash_seed_key;

    @SerializedName("iecisa_guid")
    public String iecisa_guid;

    @SerializedName("stripe_token_url")
    public String stripe_token_url;

    @SerializedName("stripe_hash_seed_key")
    public String stripe_hash_seed_key;

    @SerializedName("stripe_guid")
    public String stripe_guid;

    @SerializedName("bsredsys_token_url")
    public String bsredsys_token_url;

    @SerializedName("bsredsys_hash_seed_key")
    public String bsredsys_hash_seed_key;

    @SerializedName("bsredsys_guid")
    public String bsredsys_guid;

    /**
     * Unwraps urlmarketmsg.msg, so callers get null both when the wrapper object is missing and
     * when its list is.
     */
    public List<String> getNewVersionMessages() {
        if (urlmarketmsg == null) {
            return null;
        } else {
            return urlmarketmsg.msg;
        }
    }


    // ------------------------- * Objects * ------------------------- //

    public class UrlMarketMsg {

        public List<String> msg;
    }

    public class Cities {

        @SerializedName("city")
        private List<City> cities;

        public List<City> getCities() {
            return cities;
        }
    }

    public Cities getCities() {
        return cities;
    }

    public static class City {

        @SerializedName("@id")
        private int id = -1;

        @SerializedName("#text")
        private String name = null;


        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Two City objects are equal when their ids match, whatever their names; for example id 5
         * named differently still compares equal. Any non-City argument falls back to Object
         * identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof City){
                return getId() == ((City) o).getId();
            }
            return super.equals(o);
        }
    }
}
