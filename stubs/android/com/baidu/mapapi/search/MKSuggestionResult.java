// Stand-in for the Baidu map SDK's MKSuggestionResult: a suggestion result, empty; not the real library.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
