/*
 * Holds one record made of an int type, a current KSN string and a data string, filled through the
 * constructor or setters, with no other behavior.
 */
package com.symevan.emv;

public class EMV_WebData {
	private int type;
	private String curKSN;
	private String data;

	public EMV_WebData(){
		
	}
	public EMV_WebData(int type, String curKSN, String data) {
		super();
		this.type = type;
		this.curKSN = curKSN;
		this.data = data;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getCurKSN() {
		return curKSN;
	}
	public void setCurKSN(String curKSN) {
		this.curKSN = curKSN;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
}
