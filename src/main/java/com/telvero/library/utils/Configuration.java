package com.telvero.library.utils;

import com.telvero.privatelib.api.saver.UserAccountSaver;

public class Configuration {

	/**
	 * get URL of place where api is
	 * @return url
	 */
	public static String getAPIURL() {
		// Nothing is cached here; every call asks UserAccountSaver again.
		return UserAccountSaver.getInstance().getApiUrl();
	}
	
}
