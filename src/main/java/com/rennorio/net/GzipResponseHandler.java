/*
 * Reads a whole HTTP response body into a UTF-8 string. If a content-encoding header says gzip,
 * the bytes pass through a GZIP decoder first. HttpTask passes it to every execute call, so all
 * three request kinds decode bodies the same way.
 */
package com.rennorio.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class GzipResponseHandler implements ResponseHandler<String> {
	@Override
	public String handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		
		Header[] headers = response.getHeaders("content-encoding");
		boolean compressed = false;
		for (int i = 0; i < headers.length; i++) {
			// The match is exact and case-sensitive, so a value such as "GZIP" is read as plain
			// bytes.
			if (headers[i].getValue().equals("gzip")) {
				compressed = true;
				break;
			}
		}
		
		InputStream is = response.getEntity().getContent();
		byte[] buffer=new byte[1024];
		int temp;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		if (compressed) {
			GZIPInputStream gzin = new GZIPInputStream(is);
			while((temp=gzin.read(buffer))!=-1){
				baos.write(buffer, 0, temp);
			}
			gzin.close();
		} else {
			while((temp=is.read(buffer))!=-1){
				baos.write(buffer, 0, temp);
			}
			is.close();
		}
		// An empty body gives an empty string, which unpackageData then reports as an empty
		// response.
		return baos.toString("UTF-8");
	}

}
