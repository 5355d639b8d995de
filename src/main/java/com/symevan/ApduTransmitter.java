/*
 * Runs as its own thread, taking queued APDU commands from the shared EMVHandler, encoding each as
 * hex, sending it through the handler's settings and passing the parsed reply back with
 * setApduResult. A second null reply, a failed checkResponse or a reply under two bytes sets
 * EMV_TIME_OUT and calls finishProcess before the thread returns.
 */
package com.symevan;

import android.util.Log;

import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

public final class ApduTransmitter implements Runnable {

	private EMVHandler handler;

	public ApduTransmitter(EMVHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		while ((this.handler.whileFlag)
				&& (!this.handler.cancelFlag)
				&& (this.handler.isPowerOn())) {
			Apdu_Send apduSend;
			// With nothing queued the thread sleeps 4 ms and polls again; an interrupt during the
			// sleep is ignored and polling goes on.
			if ((apduSend = this.handler.getApduCommand()) == null) {
				try {
					Thread.sleep(4L);
					continue;
				} catch (Exception e) {
					continue;
				}
			} else {
				short len = apduSend.getLC();
				byte[] cmd = apduSend.getCommand();
				// A command whose four header bytes are all zero is skipped without being sent.
				if ((cmd[0] == 0) && (cmd[1] == 0) && (cmd[2] == 0)
						&& (cmd[3] == 0)) {
					continue;
				} else {

					StringBuffer apduSb = new StringBuffer();
					String cmdHex = StringUtils.convertBytesToHex(cmd);

					apduSb.append(cmdHex);

					// 根据长度补充dataIn
					if (len > 0) {
						// Lc is a single byte, so a length above 255 is written as FF while all
						// len data bytes are still copied; len 300 gives the header, FF, then 300
						// bytes.
						if (len <= 255) {
							byte[] lenb = { (byte) len };
							apduSb.append(StringUtils
									.convertBytesToHex(lenb));
						} else {
							byte[] lenb = { (byte) 0xff };
							apduSb.append(StringUtils
									.convertBytesToHex(lenb));
						}
						byte[] dataIn = new byte[len];
						System.arraycopy(apduSend.getDataIn(), 0, dataIn, 0, len);
						apduSb.append(StringUtils
								.convertBytesToHex(dataIn));
					}
					// 校验命令(002000)不追加 Le
					if (this.handler.verfityFlag) {
						String verfity = "002000";
						if (!apduSb.toString().startsWith(verfity)) {
							apduSb.append("00");
						}
					} else {
						apduSb.append("00");
					}

					if (this.handler.isShowAPDU()) {
						String sendLog = apduSb.toString();
						// VERIFY 命令携带 PIN，只记录命令头
						if (sendLog.startsWith("0020")) {
							sendLog = sendLog.substring(0, 8) + "...";
						}
						Log.d("EMVHandler", "Send => "
								+ sendLog);
					}

					// sendFlag is true only while a send is in flight; hex pairs are
					// space-separated first, so 00A4 goes out as "00 A4 ".
					this.handler.sendFlag = true;
					String res = this.handler.settings
							.getDataWithAPDU(apduSb.toString()
									.replaceAll("..", "$0 "));
					this.handler.sendFlag = false;
					// A null reply gets exactly one retry with the same string.
					if (res == null) {
						if (this.handler.isShowAPDU()) {
							Log.d("EMVHandler", "Response <= [null] (Timeout)");
						}
						if ((res = this.handler.settings
								.getDataWithAPDU(apduSb.toString()
										.replaceAll("..", "$0 "))) == null) {
							if (this.handler.isShowAPDU()) {
								Log.d("EMVHandler", "Response <= [null] (Timeout) 2 times");
							}
							this.handler.status = EMVConstants.EMV_TIME_OUT;
							this.handler.finishProcess();
							return;
						}
					}
					res = res.replaceAll(" ", "");

					if (this.handler.isShowAPDU()) {
						Log.d("EMVHandler", "Response <= " + res);
					}

					if (!this.handler.checkResponse(res)) {
						this.handler.status = EMVConstants.EMV_TIME_OUT;
						this.handler.finishProcess();
						return;
					} else {
						if ((!this.handler.isBlueTooth)
								&& (!this.handler.isUsbOTG)) {
							// On links that are neither Bluetooth nor USB OTG the last 16 hex
							// digits, 8 bytes, are dropped before parsing.
							res = res.substring(0, Math.max(0, res.length() - 16));
						}
						byte[] resBytes = StringUtils.convertHexToBytes(res);
						if (resBytes == null || resBytes.length < 2) {
							this.handler.status = EMVConstants.EMV_TIME_OUT;
							this.handler.finishProcess();
							return;
						}

						Apdu_Resp apduResponse = new Apdu_Resp();
						apduResponse.setDataOut(new byte[512]);
						// A leading FF means length 255 plus the second byte, so FF 01 gives 256;
						// data starts at byte 2 and j leaves out two prefix and two status bytes.
						if (res.toLowerCase().startsWith("ff")) {
							int tempLen = (short) (resBytes[1] & 0xff);
							apduResponse.setLenOut((short) (255 + tempLen));
							int j = Math.min(resBytes.length - 4,
									apduResponse.getDataOut().length);
							for (int i = 0; i < j; i++) {
								apduResponse.getDataOut()[i] = resBytes[(i + 2)];
							}
						} else if (!res.toLowerCase().startsWith("00")) {
							// The first byte is the length and data starts at byte 1: 02 AA BB 90
							// 00 gives lenOut 2, j = 5 - 3 = 2, data AA BB. A reply starting 00
							// sets no lenOut here.
							int tempLen = (short) (resBytes[0] & 0xff);
							apduResponse.setLenOut((short) tempLen);
							int j = Math.min(resBytes.length - 3,
									apduResponse.getDataOut().length);
							for (int i = 0; i < j; i++) {
								apduResponse.getDataOut()[i] = resBytes[(i + 1)];
							}
						}

						// The last two bytes are always the status words, 90 and 00 in that
						// example.
						apduResponse.setSWA(resBytes[(resBytes.length - 2)]);
						apduResponse.setSWB(resBytes[(resBytes.length - 1)]);
						this.handler.setApduResult(apduResponse);
					}
				}
			}
		}
	}
}
