/*
 * Holds one street section's id together with the list of tariff strings attached to it.
 */
package com.telvero.library.db;

import java.util.ArrayList;
import java.util.List;

public class DBModelStreetSectionsTariffs
{
	public long streetSectionId;
	public List<String> tariffList = new ArrayList<String>();
}
