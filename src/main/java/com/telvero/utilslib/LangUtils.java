package com.telvero.utilslib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LangUtils {

	public static final int ES = 1;
	public static final int EN = 2;
	public static final int FR = 3;
	public static final int CA = 4;
	public static final int MX = 5;
	public static final int EU = 6;

	private static Map<String, Integer> languagesMap = new HashMap<String, Integer>();

	static {
		languagesMap.put("es_ES", ES);
		languagesMap.put("en_EN", EN);
		languagesMap.put("fr_CA", FR);
		languagesMap.put("fr_FR", FR);
		languagesMap.put("en_US", EN);
		languagesMap.put("en_GB", EN);
		languagesMap.put("ca_ES", CA);
		languagesMap.put("es_US", ES);
		languagesMap.put("es_MX", MX);
		languagesMap.put("eu_ES", EU);
	}

	/**
	 * Valor según el idioma actual del sistema; EN si no está en la lista.
	 */
	public static Integer getSystemLanguageId() {
		return getLanguangeId(Locale.getDefault().toString());
	}

	public static Integer getLanguangeId(String locale) {
		// Keys use the Locale.toString() form, so "en_US" maps to EN; null or unlisted values also
		// give EN.
		return languagesMap.containsKey(locale) ? languagesMap.get(locale) : EN;
	}

	/**
	 * Devuelve el locale pasado por parámetro si no es nulo. En caso contrario
	 * devuelve el locale del sistema si no está en la lista de languagecountry,
	 * y si lo está, el locale del primer valor de esa lista.
	 * @param locale
	 * Puede ser también null
	 * @return
	 * El locale resultante; puede ser nulo si el primer elemento de la lista no tiene locale.
	 */
	public static Locale getValidLocale(Locale locale) {
		ArrayList<LangUtils.LanguageCountry> languageCountries = getLanguageCountries();
		// A non-null locale is returned unchanged.
		if (locale==null){
			locale = !languageCountries.contains(Locale.getDefault().toString())?Locale.getDefault():languageCountries.get(0).getLocale();
		}
		return locale;
	}
	
	public static ArrayList<LanguageCountry> getLanguageCountries(){
		ArrayList<LangUtils.LanguageCountry> languageCountries = new ArrayList<LangUtils.LanguageCountry>();
		// Order matters: getValidLocale falls back to element 0. A new list is built on every
		// call, so callers may change it freely.
		languageCountries.add(0,new LanguageCountry("Castellano","es","ES"));
		languageCountries.add(1,new LanguageCountry("Euskera","eu","ES"));
		languageCountries.add(2,new LanguageCountry("English","en","US"));		
		languageCountries.add(3,new LanguageCountry("Français","fr","FR"));
		return languageCountries;
	}


	/**
	 * Clase para guardar un nombre de idioma con su idioma y país.
	 */
	public static class LanguageCountry {
		private String name;
		private String language;
		private String country;

		public String getName() {
			return name;
		}

		public LanguageCountry(String name, String language, String country) {
			this.name = name;
			this.language = language;
			this.country = country;
		}

		@Override
		public boolean equals(Object o) {
			// Only language and country are compared; the name is ignored, and a null field in
			// either object throws.
			if (o instanceof LanguageCountry) {
				return language.contentEquals(((LanguageCountry) o).language)
						&& country.contentEquals(((LanguageCountry) o).country);
			}
			return super.equals(o);
		}
		
		/**
		 * Obtiene el locale de los campos language y country si existen en caso 
		 * contrario devolverá nulo
		 */
		public Locale getLocale(){
			Locale locale = null;
			// The Android class is named in full because this package's own TextUtils would
			// otherwise be picked; a null or empty language or country yields null.
			if (!android.text.TextUtils.isEmpty(language)&&!android.text.TextUtils.isEmpty(country)){
				locale = new Locale(language,country);
			}
			return locale;
		}
	}

}
