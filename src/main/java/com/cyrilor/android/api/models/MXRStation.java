/*
 * Station model; toString returns the name.
 */
package com.cyrilor.android.api.models;

import java.io.Serializable;
import java.util.ArrayList;

public class MXRStation extends MXRApiObject implements Serializable {
	public String image_url;
	public String name;
	public String description;
	public String nav_url;
	public long owner_id;
    public ArrayList<String> tags;

    public String toString() {    	
    	return name;
    }
}
