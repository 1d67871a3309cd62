// Stand-in for the Baidu map SDK's MKTransitRouteResult: a transit route result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
