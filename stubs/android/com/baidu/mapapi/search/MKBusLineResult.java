// Stand-in for the Baidu map SDK's MKBusLineResult: a bus line result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
