/*
 * Holds one node's id, its latitude and longitude as text, and its tag map; there are only
 * getters, and getAttribute returns the same map the constructor got, so changes to it show
 * through.
 */
package main;

import java.util.HashMap;

// Ein Knoten mit Koordinaten und seinen Tags (Schlüssel -> Wert).
public class Node {

	private long id;
	private String lat;
	private String lon;
	private HashMap<String, String> attribute;

	public Node(long id, String lat, String lon, HashMap<String, String> attribute) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.attribute = attribute;
	}

	public long getId() {
		return id;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public HashMap<String, String> getAttribute() {
		return attribute;
	}
}
