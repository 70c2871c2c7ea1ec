// Stand-in for the Baidu search SDK (not served here): a named place.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
}
