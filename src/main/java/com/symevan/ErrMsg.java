/*
 * Pairs an error code with its text, the type passed to BluetoothListener.errMsg, and declares the
 * numeric codes and message strings used with it. Each code is a public static int equal to its
 * name's suffix, and none is final.
 */
package com.symevan;

/**
 * 错误码
 */
public class ErrMsg {
	//错误代码
	private int code;
	//错误描述
	private String msg;
	
	/**
	 * Leaves code at 0 and msg null, unlike the two-argument constructor.
	 */
	public ErrMsg() {
		
	}
	
	/**
	 * 构造函数
	 * @param code 错误代码
	 * @param msg 错误描述
	 */
	public ErrMsg(int code, String msg) {
		this.code = code;
		// A null message is stored as the four-letter text "null", so objects built this way never
		// return null from getMsg; setMsg does not apply this rule.
		if(msg == null) {
			msg = "null";
		}
		this.msg = msg;
	}

	/**
	 * 获取错误代码
	 * @return 错误代码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 设置错误代码
	 * @param 错误代码
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 获取错误描述
	 * @return 错误描述
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * 配置错误描述
	 * @param 错误描述
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	//ERROR CODE定义
	public static int ERR_1001 = 1001;
	public static int ERR_1002 = 1002;
	public static int ERR_1003 = 1003;
	public static int ERR_1004 = 1004;
	public static int ERR_1005 = 1005;
	public static int ERR_1006 = 1006;
	public static int ERR_1007 = 1007;
	public static int ERR_1008 = 1008;
	public static int ERR_1009 = 1009;
	public static int ERR_1010 = 1010;
	public static int ERR_1011 = 1011;
	public static int ERR_1012 = 1012;
	public static int ERR_1013 = 1013;
	public static int ERR_1014 = 1014;
	public static int ERR_1015 = 1015;
	
	public static String MSG_323F = "323f";
	public static String MSG_333F = "333f";
	public static String MSG_NULL = "NULL";
	/**
	 * These two read "device not connected!" and "parameter format error!".
	 */
	public static String MSG_DIS = "设备未连接!";
	public static String MSG_FORMAT = "参数格式错误!";
}
