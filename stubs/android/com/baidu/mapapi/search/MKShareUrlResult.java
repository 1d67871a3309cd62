// Stand-in for the Baidu map SDK's MKShareUrlResult: a share-URL result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
