/*
 * Collects the device's identity once at construction and sends it, with readings from the
 * SwipeHandler, to a fixed endpoint on the configured host and port. The commit methods build a
 * "senv" parameter list and discard the reply, while downloadServer builds a "genv" list and
 * returns the reply. Every request goes through sendRequest, which turns a missing host or any
 * exception into null. getStatus flattens the same data into one comma-separated string, which
 * each request also carries. The handler given to the constructor is dereferenced without null
 * checks, so it must be non-null before any commit, download or status call.
 */
package com.symevan;

import android.content.Context;

import com.symevan.utils.DeviceUtils;
import com.symevan.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class AppContext {

	/**
	 * Default server address, read by sendRequest on each call; setting it to null or an empty
	 * string stops all requests.
	 */
	private String host = "203.0.113.10";
	private int port = 443;

	private String mobileId = null;
	private String model = null;
	private String manufacturer = null;
	private String releaseVersion = null;

	private SwipeHandler swipeHandler = null;

	/**
	 * Reads the device values only here; later changes come only through the setters.
	 */
	public AppContext(Context con, SwipeHandler handler) {
		mobileId = DeviceUtils.getDeviceId(con);
		model = DeviceUtils.getModel();
		manufacturer = DeviceUtils.getManufacturer();
		releaseVersion = DeviceUtils.getReleaseVersion();
		this.swipeHandler = handler;
	}



	public final String getHost() {
		return host;
	}



	public final void setHost(String host) {
		this.host = host;
	}



	public final int getPort() {
		return port;
	}



	public final void setPort(int port) {
		this.port = port;
	}



	public final String getMobileId() {
		return mobileId;
	}



	public final void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}



	public final String getModel() {
		return model;
	}



	public final void setModel(String model) {
		this.model = model;
	}



	public final String getManufacturer() {
		return manufacturer;
	}



	public final void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}



	public final String getReleaseVersion() {
		return releaseVersion;
	}



	public final void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

	/**
	 * Does nothing when the handler is neither writable nor readable. Otherwise it always sends
	 * the live audio parameters, even if only one of the two flags is set.
	 */
	public final void commitServer() {
		if(!swipeHandler.isWritable() &&
				!swipeHandler.isReadable()) {
			return;
		}
		String type = "senv";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("mobileId",mobileId));
		params.add(new BasicNameValuePair("model",model));
		params.add(new BasicNameValuePair("manufacturer",manufacturer));
		params.add(new BasicNameValuePair("releaseVersion",releaseVersion));
		params.add(new BasicNameValuePair("status",getStatus()));
		params.add(new BasicNameValuePair("powerFreq", Integer.toString(swipeHandler.getPowerFrequency())));
		params.add(new BasicNameValuePair("powerChannel", Integer.toString(swipeHandler.getPowerChannel())));
		params.add(new BasicNameValuePair("defaultSignal", Short.toString(swipeHandler.getDefaultCommandSignal())));
		params.add(new BasicNameValuePair("otherSignal", Short.toString(swipeHandler.getOtherCommandSignal())));
		params.add(new BasicNameValuePair("sampleRate", Integer.toString(swipeHandler.getSampleRate())));

		// The reply is ignored, so a failed request leaves no trace for the caller.
		sendRequest(params);
	}

	/**
	 * Returns the response text from NetUtils.getString, or null when the host is unset or
	 * anything throws.
	 */
	private String sendRequest(List<NameValuePair> params) {
		try {
			String url = null;
			String end = "/symevan/common/envapi.jsp";

			if( this.host == null
					|| "".equals(this.host) ) {
				return null;
			} else {
				// Only the scheme is held in url; NetUtils joins it with host, port, path and the
				// parameters.
				url = "https";
			}

			return NetUtils.getString(url, host, port, end, params);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Builds nine fields in a fixed order. For example, model "A", manufacturer "B", version "9",
	 * frequency 2000, channel 1, signals 5 and 6, rate 44100, writable and readable gives
	 * "A,B,9,2000,1,5,6,44100,1". A null model or manufacturer is appended as "null".
	 */
	public final String getStatus() {
		StringBuffer sb = new StringBuffer();
		sb.append(getModel());
		sb.append(",").append(getManufacturer());
		sb.append(",").append( getReleaseVersion() );
		sb.append(",").append( swipeHandler.getPowerFrequency() );
		sb.append(",").append( swipeHandler.getPowerChannel() );
		// When not writable, both signal slots become 0, so the field count stays at nine.
		if(swipeHandler.isWritable()) {
			sb.append(",").append(swipeHandler.getDefaultCommandSignal());
			sb.append(",").append(swipeHandler.getOtherCommandSignal());
		} else {
			sb.append(",0");
			sb.append(",0");
		}
		sb.append(",").append(swipeHandler.getSampleRate());
		// The last field is 1 or 0 for the readable flag.
		if(swipeHandler.isReadable()) {
			sb.append(",1");
		} else {
			sb.append(",0");
		}
		return sb.toString();
	}

	/**
	 * Skips the readable/writable guard that the commit methods apply, and always uses the non-BLE
	 * branch of buildEnvParams.
	 */
	public final String downloadServer() {
		return sendRequest(buildEnvParams("genv", 1));
	}

	private List<NameValuePair> buildEnvParams(String type, int signalType) {
		List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
		pairsList.add(new BasicNameValuePair("type", type));
		pairsList.add(new BasicNameValuePair("mobileId", mobileId));
		
		// Mirrors the labelling in commitServer(int): a dot prefix plus "(BLE)" for type 2,
		// otherwise "(R/W)" or "(R)" depending on writability.
		if(signalType == 2) {
			pairsList.add(new BasicNameValuePair("model", "." + model));
			pairsList.add(new BasicNameValuePair("manufacturer", "." + manufacturer));
			pairsList.add(new BasicNameValuePair("releaseVersion", releaseVersion + "(BLE)"));
		}
		else {
			pairsList.add(new BasicNameValuePair("model", model));
	        pairsList.add(new BasicNameValuePair("manufacturer", manufacturer));
			if(swipeHandler.isWritable()) {
				pairsList.add(new BasicNameValuePair("releaseVersion", releaseVersion + "(R/W)"));
			}
			else {
				pairsList.add(new BasicNameValuePair("releaseVersion", releaseVersion + "(R)"));
			}
		}
		
		pairsList.add(new BasicNameValuePair("status", getStatus()));
		return pairsList;
	}

	// type 2 reports a BLE connection without audio-jack parameters
	public final void commitServer(int type) {
		// Type 2 bypasses the flag check, so a BLE report is sent even when the handler is neither
		// readable nor writable.
		if(!swipeHandler.isWritable() &&
				!swipeHandler.isReadable() &&
				type != 2) {
			return;
		}
		String rtype = "senv";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", rtype));
		params.add(new BasicNameValuePair("mobileId",mobileId));
		if(type == 2) {
			params.add(new BasicNameValuePair("model","." + model));
			params.add(new BasicNameValuePair("manufacturer","." + manufacturer));
			params.add(new BasicNameValuePair("releaseVersion", releaseVersion + "(BLE)"));
		} else {
			params.add(new BasicNameValuePair("model",model));
			params.add(new BasicNameValuePair("manufacturer",manufacturer));
			if(swipeHandler.isWritable()) {
				params.add(new BasicNameValuePair("releaseVersion",
						releaseVersion + "(R/W)"));
			} else {
				params.add(new BasicNameValuePair("releaseVersion",
						releaseVersion + "(R)"));
			}
		}
		// The status string still reads live handler values here, even for type 2.
		params.add(new BasicNameValuePair("status",getStatus()));
		// For type 2, the five audio parameters are sent as zeros instead of handler readings.
		if(type == 2) {
			params.add(new BasicNameValuePair("powerFreq", Integer.toString(0) ));
			params.add(new BasicNameValuePair("powerChannel", Integer.toString(0) ));
			params.add(new BasicNameValuePair("defaultSignal", Short.toString((short)0)));
			params.add(new BasicNameValuePair("otherSignal", Short.toString((short)0)));
			params.add(new BasicNameValuePair("sampleRate", Integer.toString(0)));
		} else {
			params.add(new BasicNameValuePair("powerFreq", Integer.toString(swipeHandler.getPowerFrequency()) ));
			params.add(new BasicNameValuePair("powerChannel", Integer.toString(swipeHandler.getPowerChannel()) ));
			params.add(new BasicNameValuePair("defaultSignal", Short.toString(swipeHandler.getDefaultCommandSignal())));
			params.add(new BasicNameValuePair("otherSignal", Short.toString(swipeHandler.getOtherCommandSignal())));
			params.add(new BasicNameValuePair("sampleRate", Integer.toString(swipeHandler.getSampleRate())));
		}
		sendRequest(params);
	}

}
