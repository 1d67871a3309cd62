// Stand-in for the Baidu map SDK's MKPoiResult: a POI search result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKPoiResult {
}
