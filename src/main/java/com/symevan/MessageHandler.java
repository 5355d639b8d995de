/*
 * Shows timestamped messages in a TextView, newest first, trimming older lines to a limit.
 * sendMessage wraps a string in a Message and posts it to the Looper of the thread that built this
 * handler, so that thread needs a Looper. handleMessage builds the new text in a shared
 * StringBuffer, which is emptied after each update.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提示消息 管理类
 */
public final class MessageHandler extends Handler {
	@SuppressLint("SimpleDateFormat")
	private static DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");// 设置日期格式

	private TextView textView;
	private StringBuffer buffer = new StringBuffer();
	private int maxLines = 20;// 默认参数为20条 .
	
	public MessageHandler(TextView textView){
		super(Looper.myLooper());
		this.textView = textView;
	}
	
	public MessageHandler(TextView textView, int lines){
		super(Looper.myLooper());
		this.textView = textView;
		this.maxLines = lines;
	}
	
	public void sendMessage(String message){
		Message msg = Message.obtain();
		msg.obj = message;

		this.sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		Date date = new Date();
		buffer.append(dateFormat.format(date)).append(":");
		buffer.append(msg.obj);// 系统当前时间 + 传入参数

        // 最新的消息展示在上面.
		String temp = textView.getText().toString();
		if (temp != null && !"".equals(temp)) {
			String[] arr = temp.split("\r\n");
			if (arr != null) {
				// Keeps up to maxLines earlier lines below the new one, so with the default 20 and
				// 25 old lines the view ends up showing 21 lines.
				for (int i = 0; i < maxLines && i < arr.length; i++) {
					buffer.append("\r\n");
					buffer.append(arr[i]);
				}
			}
			arr = null;
		}

		textView.setText(buffer.toString());
		buffer.setLength(0);// 清空StringBuffer.
	}

	public StringBuffer getMsg() {
		return buffer;
	}
}
