/*
 * Carries the result of one smart-card APDU exchange: the returned data with its length, plus the
 * two status bytes. The empty constructor leaves the array null and the numbers zero; the other
 * stores the given array reference as is.
 */
package com.symevan.emv;

/**
 * bean
 */
public class Apdu_Resp {
	/**返回的数据长度*/
	private short lenOut;
	/**返回的完整数据*/
	private byte[] dataOut;
	
	private byte swA;
	private byte swB;
	
	public Apdu_Resp(){
	}
	
	public Apdu_Resp(short lenOut, byte[] dataOut, byte swA, byte swB){
		this.lenOut = lenOut;
		this.dataOut = dataOut;
		this.swA = swA;
		this.swB = swB;
	}

	public short getLenOut() {
		return lenOut;
	}

	public void setLenOut(short lenOut) {
		this.lenOut = lenOut;
	}

	public byte[] getDataOut() {
		return dataOut;
	}

	public void setDataOut(byte[] dataOut) {
		this.dataOut = dataOut;
	}

	public byte getSWA() {
		return swA;
	}

	public void setSWA(byte swA) {
		this.swA = swA;
	}

	public byte getSWB() {
		return swB;
	}

	public void setSWB(byte swB) {
		this.swB = swB;
	}

	
	
}
