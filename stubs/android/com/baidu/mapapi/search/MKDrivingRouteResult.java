// Stand-in for the Baidu map SDK's MKDrivingRouteResult: a driving route result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
}
