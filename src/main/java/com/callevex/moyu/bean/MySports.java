/*
 * Plain data holder for one MY_SPORTS row, read and written by MySportsDao through its getters,
 * setters and five-argument constructor.
 */
package com.callevex.moyu.bean;

public class MySports {
  /**
   * Null until the row is inserted; MySportsDao then stores the SQLite row id here.
   */
  public Long id;
  
  public String longitude;
  public String latitude;
  public String loction;
  /**
   * Primitive, so it defaults to 0 and maps to a NOT NULL column.
   */
  public long distance;
public MySports(Long id, String longitude, String latitude, String loction,
		long distance) {
	super();
	this.id = id;
	this.longitude = longitude;
	this.latitude = latitude;
	this.loction = loction;
	this.distance = distance;
}
public MySports() {
}
public long getDistance() {
	return distance;
}
public void setDistance(long distance) {
	this.distance = distance;
}
public Long getId() {
	return id;
}
public void setId(Long id) {
	this.id = id;
}
public String getLatitude() {
	return latitude;
}
public void setLatitude(String latitude) {
	this.latitude = latitude;
}
public String getLoction() {
	return loction;
}
public void setLoction(String loction) {
	this.loction = loction;
}
public String getLongitude() {
	return longitude;
}
public void setLongitude(String longitude) {
	this.longitude = longitude;
}

  
}
