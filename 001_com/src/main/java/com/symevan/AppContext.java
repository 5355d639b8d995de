package com.symevan;

import android.content.Context;

import com.symevan.utils.DeviceUtils;
import com.symevan.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the phone's identity and the swipe handler's signal settings, and reports both to the
 * environment endpoint over HTTPS.
 */
public final class AppContext {
	private String host = "203.0.113.10";
	
	private int port = 443;
			
	private String mobileId = null;
	
	private String model = null;
	
	private String manufacturer = null;
	
	private String releaseVersion = null;
	
	private SwipeHandler swipeHandler;
	
	/**
	 * Device fields are read once here, and the setters can override them later. swipeHandler must
	 * not be null, because commitServer, buildEnvParams and getStatus all call it.
	 */
	public AppContext(Context context, SwipeHandler swipeHandler) {
		mobileId = DeviceUtils.getDeviceId(context);
		model = DeviceUtils.getModel();
		manufacturer = DeviceUtils.getManufacturer();
		releaseVersion = DeviceUtils.getReleaseVersion();
		
		this.swipeHandler = swipeHandler;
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
	 * Returns the response text, or null when host is empty or the request throws.
	 */
	public final String downloadServer() {
		return postEnvRequest(buildEnvParams("genv", 1));
	}
	
	public final void commitServer(int signalType) {
		// Reporting is skipped when the reader is neither writable nor readable. Type 2 is always
		// reported.
		if(!swipeHandler.isWritable() && !swipeHandler.isReadable() && signalType != 2) {
			return;
		}
		
		List<NameValuePair> pairsList = buildEnvParams("senv", signalType);
		// For type 2 the handler's values are not read, and all five fields are sent as "0".
		if(signalType == 2) {
			pairsList.add(new BasicNameValuePair("powerFreq", Integer.toString(0)));
			pairsList.add(new BasicNameValuePair("powerChannel", Integer.toString(0)));
			pairsList.add(new BasicNameValuePair("defaultSignal", Short.toString((short) 0)));
			pairsList.add(new BasicNameValuePair("otherSignal", Short.toString((short) 0)));
			pairsList.add(new BasicNameValuePair("sampleRate", Integer.toString(0)));
		}
		else {
			pairsList.add(new BasicNameValuePair("powerFreq", Integer.toString(swipeHandler.getPowerFrequency())));
			pairsList.add(new BasicNameValuePair("powerChannel", Integer.toString(swipeHandler.getPowerChannel())));
			pairsList.add(new BasicNameValuePair("defaultSignal", Short.toString(swipeHandler.getDefaultCommandSignal())));
			pairsList.add(new BasicNameValuePair("otherSignal", Short.toString(swipeHandler.getOtherCommandSignal())));
			pairsList.add(new BasicNameValuePair("sampleRate", Integer.toString(swipeHandler.getSampleRate())));
		}
		
		postEnvRequest(pairsList);
	}
	
	private String postEnvRequest(List<NameValuePair> pairsList) {
		try {
			// A null or empty host turns every request off. Callers get null instead of an
			// exception.
			if(host == null || "".equals(host)) {
				return null;
			}
			
			return NetUtils.getString("https", host, port, "/symevan/common/envapi.jsp", pairsList);
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	private List<NameValuePair> buildEnvParams(String type, int signalType) {
		List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
		pairsList.add(new BasicNameValuePair("type", type));
		pairsList.add(new BasicNameValuePair("mobileId", mobileId));
		
		// Type 2 prefixes model and manufacturer with "." and adds "(BLE)" to the version.
		// Otherwise the suffix depends on writability; for example, version "4.4" is sent as
		// "4.4(R/W)" or "4.4(R)".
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

	/**
	 * The fields are comma separated in a fixed order: model, manufacturer, version, power
	 * frequency, power channel, default signal, other signal, sample rate and a readable flag of 1
	 * or 0. The two signals are sent as 0 when not writable.
	 */
	public final String getStatus() {
		StringBuffer status = new StringBuffer();
		status.append(getModel());
		status.append(",").append(getManufacturer());
		status.append(",").append(getReleaseVersion());
		
		status.append(",").append(swipeHandler.getPowerFrequency());
		status.append(",").append(swipeHandler.getPowerChannel());
		if(swipeHandler.isWritable()) {
			status.append(",").append(swipeHandler.getDefaultCommandSignal());
			status.append(",").append(swipeHandler.getOtherCommandSignal());
		}
		else {
			status.append(",").append("0");
			status.append(",").append("0");
		}
		status.append(",").append(swipeHandler.getSampleRate());
		
		if(swipeHandler.isReadable()) {
			status.append(",").append("1");
		}
		else {
			status.append(",").append("0");
		}
		return status.toString();
	}

}
