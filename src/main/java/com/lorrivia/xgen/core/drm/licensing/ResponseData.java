/*
 * Holds the six fields of the store's signed answer. parse fills them, and a wrong field count or
 * a non-numeric number field fails with IllegalArgumentException.
 */
package com.lorrivia.xgen.core.drm.licensing;

/**
 * The store's signed data: responseCode|nonce|packageName|versionCode|userId|timestamp.
 */
public class ResponseData {

	public int responseCode;
	public long nonce;
	public String packageName;
	public String versionCode;
	public String userId;
	public long timestamp;

	/**
	 * @throws IllegalArgumentException when the data are not of that shape
	 */
	public static ResponseData parse(String responseData) {
		// The limit -1 keeps empty fields. For example, "1|42|com.example.app|3||5" gives six
		// fields with an empty userId.
		String[] fields = responseData.split("\\|", -1);
		if ( fields.length != 6 ) {
			throw new IllegalArgumentException("Wrong number of fields: " + responseData);
		}
		ResponseData data = new ResponseData();
		data.responseCode = Integer.parseInt(fields[0]);
		data.nonce = Long.parseLong(fields[1]);
		data.packageName = fields[2];
		data.versionCode = fields[3];
		data.userId = fields[4];
		data.timestamp = Long.parseLong(fields[5]);
		return data;
	}
}
