/*
 * Loads the country list from R.xml.collections once and keeps it in static state shared by all
 * callers. getCountries parses on first use. fillCountries walks pull-parser events: each start
 * tag stores its attributes, text events hold the latest text, and a country's end tag appends a
 * Country built from them. The same pass records the default country position for the running app,
 * so getDefaultCountryPosition is only meaningful after getCountries has run.
 */
package com.telvero.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.telvero.library.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Class that parse a collections.xml in res.xml dir
 * <p>for get list of countries and phones code
 *
 */

public class CountriesLoader {
	
        private static ArrayList <Country> countries = new ArrayList<Country>();
        /**
         * Stays 0 until a defaultFor attribute lists the current app name.
         */
        private static int defaultCountryPosition;
        public static int getDefaultCountryPosition() {
            return defaultCountryPosition;
        }
        public static ArrayList<Country> getCountries(Resources res) {
                // The list is loaded only while it is empty, so a file that yields no countries is
                // parsed again on every call.
                if (countries.size() == 0) {
                        fillCountries(res);
                }
                return countries;
        }
        private static void fillCountries(Resources res) {
                XmlResourceParser parser = res.getXml(R.xml.collections);
                try {
                 // Moves past the start-of-document event so that the loop begins on real content.
                 parser.next();
                 int eventType = parser.getEventType();
                 boolean isCountry=false;
                 int id=-1;
                 String co=null;
                 String pre=null;
                 int cur=-1;
                 String country=null;
                 String appName = IntegraApp.getAppName();
                 while (eventType != XmlPullParser.END_DOCUMENT) {
                         if (eventType == XmlPullParser.START_TAG) {
                                 // Any other start tag clears the flag, so a nested element inside
                                 // a country would stop that country from being added.
                                 if(parser.getName().compareTo("country")==0){
                                         isCountry=true;
                                 }else{
                                         isCountry=false;
                                 }
                                 // Attributes are read from every start tag. A missing id or cur
                                 // gives -1, and a missing co or pre gives null.
                                 id = parser.getAttributeIntValue(null, "id", -1);
                                 co = parser.getAttributeValue(null, "co");
                                 pre = parser.getAttributeValue(null, "pre");
                                 cur = parser.getAttributeIntValue(null, "cur", -1);
                                 String defaultFor = parser.getAttributeValue(null, "defaultFor");
                                 if (!TextUtils.isEmpty(defaultFor)) {
                                     // defaultFor holds a comma-separated list of app names. The
                                     // break stops at the first match in one tag, but a later
                                     // matching tag overwrites the position.
                                     String appNames[] = defaultFor.split(",");
                                     for (String item: appNames) {
                                         if (appName.equals(item)) {
                                             // Turns a 1-based id into a list index, e.g. id 5
                                             // gives position 4. This matches the list only when
                                             // ids run 1, 2, 3… in document order.
                                             defaultCountryPosition = id-1;
                                             break;
                                         }
                                     }
                                 }
                         } else if(eventType == XmlPullParser.END_TAG) {
                                 // Only a country's own end tag adds it. The name is the latest
                                 // text event.
                                 if(isCountry){
                                         Country countryObj = new Country(
                                                         id, co, pre, cur, country);
                                         countries.add(countryObj);
                                         // The reset keeps end tags of enclosing elements from
                                         // adding the same country again.
                                         isCountry=false;
                                 }
                         } else if(eventType == XmlPullParser.TEXT) {
                                 country = parser.getText();
                         }
                         eventType = parser.next();
                 }

                } catch (XmlPullParserException e1) {
						// Parse errors are printed and then ignored, leaving whatever countries
						// were added before the failure.
						e1.printStackTrace();
				} catch (IOException e1) {
						e1.printStackTrace();
				}
        }
        /**
         * A value built from one country element. Its setters are private and are not called here,
         * so instances do not change after construction.
         */
        public static class Country{
                private int id;
                private String co;
                private String pre;
                private int cur;
                private String country;
                private static String format = "%s - %s";


                public Country(int id, String co, String pre,
                                int cur, String country) { 
                        super();
                        this.id = id;
                        this.co = co;
                        this.pre = pre;
                        this.cur = cur;
                        this.country = country;
                }
                
                public int getId() {
        			return id;
        		}

        		private void setId(int id) {
        			this.id = id;
        		}

        		private String getCo() {
        			return co;
        		}

        		private void setCo(String co) {
        			this.co = co;
        		}

        		public String getPre() {
        			return pre;
        		}

        		private void setPre(String pre) {
        			this.pre = pre;
        		}

        		private int getCur() {
        			return cur;
        		}

        		private void setCur(int cur) {
        			this.cur = cur;
        		}

        		public String getCountry() {
        			return country;
        		}
        		
        		/**
        		 * Always prints both parts, e.g. co "ES" and name "Spain" give "ES - Spain". A
        		 * null co prints as "null".
        		 */
        		public String getFormattedCountry() {
        			return String.format(format, getCo(), getCountry());
        		}

        		private void setCountry(String country) {
        			this.country = country;
        		}

        		/**
        		 * Unlike getFormattedCountry, this drops the prefix when co is empty, e.g. a null
        		 * co with "Spain" gives "Spain".
        		 */
        		@Override
                public String toString() {
                        StringBuffer buffer= new StringBuffer();
                        if (!TextUtils.isEmpty(co)) {                       	
                        	buffer.append(co);
                        	buffer.append(" - ");
                        }
                        return  buffer.append(country).toString();
                }
        }
        

}
