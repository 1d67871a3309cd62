// Stand-in for the Baidu map SDK's MKWalkingRouteResult: a walking route result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
