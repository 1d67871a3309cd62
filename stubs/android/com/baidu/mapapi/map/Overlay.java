// Stand-in for the Baidu map SDK's Overlay: base class of map overlays, draws nothing; not the
// real library.
package com.baidu.mapapi.map;

public class Overlay {
}
