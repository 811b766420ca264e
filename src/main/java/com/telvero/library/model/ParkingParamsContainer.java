/*
 * Keeps the user's in-progress parking selections in one process-wide instance, so code that sets
 * a value and code that later reads it share state without passing it along. The private
 * constructor leaves get() as the only way in, and it builds the instance on first call. clean()
 * clears only part of the state, so some values outlive a reset.
 */
package com.telvero.library.model;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.library.utils.CLocation;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;

public class ParkingParamsContainer
{
	private static ParkingParamsContainer instance;

	private String cityCurrency;

	private CLocation location;

	/**
	 * Stays 0 until setPostpay is called, and clean() does not reset it.
	 */
	private int postpay;

	private String plateNumber;

	private QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep;

	private QueryCityResponse.Zone zone;
	private String streetSection;
	private QueryParkingTariffsResponse.Tariff tariff;
	private LatLng selectedStretSectionLatLng;

	private ParkingParamsContainer()
	{

	}

	public static ParkingParamsContainer get()
	{
		if (instance == null)
		{
			instance = new ParkingParamsContainer();
		}
		return instance;
	}

	public void setPlateNumber(String plateNumber)
	{
		this.plateNumber = plateNumber;
	}

	public String getPlateNumber()
	{
		return plateNumber;
	}

	public void setZone(QueryCityResponse.Zone zone)
	{
		this.zone = zone;
	}

	public QueryCityResponse.Zone getZone()
	{
		return zone;
	}

	public void setTariff(QueryParkingTariffsResponse.Tariff tariff)
	{
		this.tariff = tariff;
	}
	
	public void setStreetSection(String streetSection)
	{
		this.streetSection = streetSection;
	}

	public String getStreetSection()
	{
		return streetSection;
	}

	public QueryParkingTariffsResponse.Tariff getTariff()
	{
		return tariff;
	}

	public void setLocation(CLocation location)
	{
		this.location = location;
	}

	public CLocation getLocation()
	{
		return location;
	}

	public void setPostpay(int postpay)
	{
		this.postpay = postpay;
	}

	public int getPostpay()
	{
		return postpay;
	}

	public void setSelectedStretSectionLatLng(LatLng selectedStretSectionLatLng)
	{
		this.selectedStretSectionLatLng = selectedStretSectionLatLng;
	}

	public LatLng getSelectedStretSectionLatLng()
	{
		return selectedStretSectionLatLng;
	}

	/**
	 * Resets only plate, zone, tariff and street section; location, postpay, time step, city
	 * currency and the selected street-section LatLng keep their values for the next parking.
	 */
	public void clean()
	{
		this.plateNumber = null;
		this.zone = null;
		this.tariff = null;
		this.streetSection = null;
	}

	public void setParkingTimeStep(QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep)
	{
		this.parkingTimeStep = parkingTimeStep;
	}

	public QueryParkingOperationWithTimeStepsResponse.Step getParkingTimeStep()
	{
		return parkingTimeStep;
	}

	/**
	 * The value is read back through getCityCurrency, so the setter and getter names differ.
	 */
	public void setParkingCityCurrency(String cityCurrency)
	{
		this.cityCurrency = cityCurrency;
	}

	public String getCityCurrency()
	{
		return cityCurrency;
	}
}
