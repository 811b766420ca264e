package com.telvero.library.utils;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a physical and a selected position, each with its own time.
 */
public class CLocation implements Serializable
{

	/**
	 * Physical position longitude
	 */
	private double _phyPositionLongitude = 0;
	/**
	 * Physical position latitude
	 */
	private double _phyPositionLatitude = 0;
	
	
	/**
	 * Set only through setPhyLocationTime; setPhyLocation leaves it unchanged.
	 */
	private long _phyPositionTime =0;
		
	
	/**
	 * Selected position latitude
	 */
	private double _selPositionLatitude = 0;
	/**
	 * Selected position longitude
	 */
	private double _selPositionLongitude = 0;
	
	
	private long _selPositionTime =0;
	
	
	/**
	 * Changed only by its setter; setting a selected location does not set this flag.
	 */
	private boolean _IsselPositionSet=false;
	
	public CLocation()
	{
	
	}
	
	
	/**
	 * sets the physical location values
	 * @param loc
	 */
	public void setPhyLocation(Location loc)
	{
		// Only latitude and longitude are kept; loc's time, accuracy and provider are dropped, and
		// loc must not be null.
		_phyPositionLatitude = loc.getLatitude();
		_phyPositionLongitude = loc.getLongitude(); 
	}
	
	
	public void setPhyLocationTime(long timeInMillsec)
	{
		_phyPositionTime = timeInMillsec;
	}
	
	
	/**
	 * sets the selected location values
	 * @param loc
	 */
	public void setSelLocation(Location loc)
	{
		_selPositionLatitude = loc.getLatitude();
		_selPositionLongitude = loc.getLongitude(); 
	}
	
	/**
	 * sets the selected position time
	 * @param timeInMillsec
	 */
	public void setSelLocationTime(long timeInMillsec)
	{
		_selPositionTime = timeInMillsec;
	}
	/**
	 * returns an android.location.Location from the values set
	 * @return Location
	 */
	public Location getPhyLocation() 
	{
		// A new Location is built on each call, so changing it does not change this object.
		Location loc = new Location("phyLocation");
		 
		loc.setLatitude(_phyPositionLatitude);
		loc.setLongitude(_phyPositionLongitude);
		
		return loc;
	}
	
	public long getPhyLocationTime() 
	{
		return _phyPositionTime;
	}
	/**
	 * returns an android.location.Location from the values set
	 * @return Location
	 */
	public Location getSelLocation() 
	{
		Location loc = new Location("selLocation");
		 
		loc.setLatitude(_selPositionLatitude);
		loc.setLongitude(_selPositionLongitude);
		
		return loc;
	}
	/**
	 * the selected location time
	 * @return long
	 */
	public long getSelLocationTime() 
	{
		return _selPositionTime;
	}
	
	public void setIsselPositionSet(boolean IsPosSet)
	{
		_IsselPositionSet =IsPosSet;
	}
	
	public boolean getIsselPositionSet()
	{
		return _IsselPositionSet;
	}
	
	/**
	 * Throws NotSerializableException, an IOException, if o or anything it refers to is not
	 * Serializable.
	 */
	public static byte[] object2Bytes( Object o ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		return baos.toByteArray(); 
	}

	public static CLocation bytes2Object( byte[] raw )
	       throws IOException, ClassNotFoundException
	{
	        ByteArrayInputStream bais = new ByteArrayInputStream( raw );
	        ObjectInputStream ois = new ObjectInputStream(bais);
	        // Throws ClassCastException if raw holds some other serialized type.
	        CLocation o = (CLocation)ois.readObject();
	        return o;
	}
	
}
