package com.quameto.android.pos.webservice.model;

/**
 * Boxed fields keep an unset coordinate, accuracy or fix time as null instead of zero.
 */
public class Location {
	/*

	"lat" : 12.983,
	"lon" : -12.334,
	"accuracy": 30.2,
	"utcTime" : 1434210662522
	
	accuracy
	+ : Double
	In meters \u2014 result accuracy within given number of meters of given coordinates.
	
	lat
	+ : Double
	Latitude
	
	lon
	+ : Double
	Longitude
	
	utcTime
	+ : Long
	Time of fix as the number of milliseconds since midnight, January 1, 1970 UTC.
	
	*/
	
	public Double lat;
	public Double lon;
	public Double accuracy;
	public Long utcTime;

}
