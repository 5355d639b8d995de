/*
 * Describes one APDU command sent to a smart card: the command bytes, the data field with its
 * length lc, and the expected response length le.
 */
package com.symevan.emv;

/**
 * bean
 */
public class Apdu_Send {
	/** 命令字节*/
	private byte[] command;
	/** 长度 - 数据域内数据长度*/
	private short lc = 0;
	/** 主数据内容,数据域*/
	private byte[] dataIn = new byte[512];
	/** 长度 - 预期返回数据总长度*/
	private short le = 0;
	
	/**
	 * Keeps the zero-filled 512-byte data buffer, lc and le at 0, and a null command.
	 */
	public Apdu_Send(){
	}
	
	/**
	 * Swaps in the given array for the data buffer; lc is not checked against its length.
	 */
	public Apdu_Send(byte[] command, short lc, byte[] dataIn, short le){
		this.command = command;
		this.lc = lc;
		this.dataIn = dataIn;
		this.le = le;
	}

	public byte[] getCommand() {
		return command;
	}

	public void setCommand(byte[] command) {
		this.command = command;
	}

	public short getLC() {
		return lc;
	}

	public void setLC(short lc) {
		this.lc = lc;
	}

	public byte[] getDataIn() {
		return dataIn;
	}

	public void setDataIn(byte[] dataIn) {
		this.dataIn = dataIn;
	}

	public short getLE() {
		return le;
	}

	public void setLE(short le) {
		this.le = le;
	}

	
	
}
