package com.quameto.android.pos.webservice.model;

/**
 * Bluetooth scan statistics sent under data.discovery of a code request.
 */
public class Discovery {

	public Long secondsSpentScanning;
	public Integer totalScans;
	public Integer devicesFound;

	public Discovery(Long secondsSpentScanning, Integer totalScans, Integer devicesFound) {
		this.secondsSpentScanning = secondsSpentScanning;
		this.totalScans = totalScans;
		this.devicesFound = devicesFound;
	}

}
