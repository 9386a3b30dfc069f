// Stand-in for the map SDK's PoiInfo, written for this project: one place (point of interest)
// with the name and address the app's list shows.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
    public String address;
}
