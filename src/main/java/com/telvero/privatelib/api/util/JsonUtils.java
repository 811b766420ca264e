/*
 * Provides a Gson adapter that turns Joda DateTime values into ISO-8601 strings and back, with an
 * empty string standing for null in both directions. It must be registered as a type adapter for
 * DateTime, and Gson then calls serialize and deserialize.
 */
package com.telvero.privatelib.api.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 *
 * We can add to gson serialization different Adapter, to serialise/deserialise other object
 */

public class JsonUtils {


    /**
     * Date time serialiser.
     */
    public static class DateTimeSerializer implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

        /**
         * The date format.
         */
        private final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.dateTime();

        /* (non-Javadoc)
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
         */
        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // A non-primitive element makes getAsString throw instead of returning text.
            final String strDateTime = json.getAsString();
            if (strDateTime.length() == 0) {
                return null;
            } else {
                // The DateTime string constructor parses ISO-8601 text and throws
                // IllegalArgumentException on malformed input. The result is in the default time
                // zone.
                return new DateTime(strDateTime);
            }
        }

        /* (non-Javadoc)
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
         */
        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {

            // Writing "" for null means a null DateTime reads back as null through deserialize.
            final String srcDateTime;
            if (src == null) {
                srcDateTime = "";
            } else {
                // ISODateTimeFormat.dateTime() prints the full date and time with milliseconds and
                // a zone offset, which the string constructor above can parse back.
                srcDateTime = DATE_FORMAT.print(src);
            }
            return new JsonPrimitive(srcDateTime);

        }
    }
}
