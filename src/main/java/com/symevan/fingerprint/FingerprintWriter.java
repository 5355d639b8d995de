/*
 * Sends batches of hex command packets to the fingerprint sensor on a new thread per call and
 * hands each reply to a FingerprintHandler. Batches run one at a time on the writer's lock; each
 * command is sent, its reply is received into a 20- or 2350-byte buffer, and onCallBackData gets
 * the command byte with the reply hex.
 */
package com.symevan.fingerprint;

import android.util.Log;

import com.symevan.utils.StringUtils;
import com.fentavel.base.SmartPosJni;

public class FingerprintWriter {
    private SmartPosJni sdk;
    private FingerprintHandler handler;
    private String logTag = "FingerprintWriter";
    /**
     * Shared by every batch of this writer; cleared before each receive.
     */
    private StringBuffer responseBuffer = new StringBuffer();

    public FingerprintWriter(FingerprintHandler handler, SmartPosJni sdk) {
        this.sdk = sdk;
        this.handler = handler;
    }

    public void sendCommandsInBackground(final String[] commands, final boolean largeBuffer) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // one batch at a time: the device and the reply buffer are shared
                synchronized (FingerprintWriter.this) {
                    try {
                        // Recv Buffer
                        byte[] recvBuffer = largeBuffer ? new byte[2350] : new byte[20];
                        int i = 0;
                        for (String cmdStr : commands) {
                            i++;

                            if (handler.isShowLog()) {
                                Log.d(logTag, "sdkFingerSend cmd=" + cmdStr);
                            }

                            // Send data
                            byte[] sendBuffer = StringUtils.convertHexToBytes(cmdStr);
                            int iRet = sdk.sdkFingerSend(sendBuffer, sendBuffer.length);
                            if (handler.isShowLog()) {
                                Log.d(logTag, "sdkFingerSend iRet=" + iRet);
                            }

                            // Receive data
                            responseBuffer.setLength(0);
                            // A return of zero or less counts as a failed receive.
                            iRet = sdk.sdkFingerRecv(recvBuffer, recvBuffer.length, 3000);
                            if (handler.isShowLog()) {
                                Log.d(logTag, "sdkFingerRecv iRet[" + i + "]=" + iRet);
                            }
                            if (iRet > 0) {
                                byte[] sourceRecv = new byte[iRet];
                                System.arraycopy(recvBuffer, 0, sourceRecv, 0, iRet);
                                responseBuffer.append(StringUtils.convertBytesToHex(sourceRecv));
                            } else {
                                // mark the command as failed
                                sendBuffer[9] = (byte) 0xFF;
                            }

                            // Response
                            handler.onCallBackData(sendBuffer[9], responseBuffer.toString());
                        }
                    } catch (Exception e) {
                        // An exception ends the batch; the handler gets no call for the remaining
                        // commands.
                        System.out.println("Write data fail! " + e.getMessage());
                    }
                }
            }
        }).start();
    }

}
