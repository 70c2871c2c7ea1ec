// Stand-in for the Baidu search SDK (not served here): the answer to a forward geocode, which no
// caller asks for.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
