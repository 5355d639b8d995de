/*
 * Runs a polling loop that carries commands from the EMV handler to the reader. Each Apdu_Send
 * from getApduCommand is hex-encoded and sent through settings.getDataWithAPDU, and the reply is
 * parsed into an Apdu_Resp passed to setApduResult. The loop runs while whileFlag is set,
 * cancelFlag is clear and isPowerOn holds. When a reply fails checkResponse, it sets status to
 * EMV_TIME_OUT, calls finishProcess and stops.
 */
package com.symevan;

import android.util.Log;

import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

public final class ApduRunner implements Runnable{
	public ApduRunner (EMVHandler handlers) {
		super();
		emvHandler = handlers;
	}

	@Override
	public final void run()
    {
		while (emvHandler.whileFlag && !emvHandler.cancelFlag && emvHandler.isPowerOn()) {
			Apdu_Send apduSend = emvHandler.getApduCommand();
            if (apduSend == null) {
		          try{     
	                  Thread.sleep(4);     
		           }catch(Exception e){}
                  continue;
            }
            short len = apduSend.getLC();
            byte[] sendBuff = apduSend.getCommand();
            // Commands whose first four bytes are all zero are skipped without being sent.
            if (sendBuff[0] == 0 && sendBuff[1] == 0 
            		&& sendBuff[2] == 0 && sendBuff[3] == 0) {
            	 continue;
            }
    		StringBuffer sb = new StringBuffer();
    		sb.append(StringUtils.convertBytesToHex(sendBuff));
    		// Lc is written as one byte: values up to 255 as themselves, larger ones as 0xFF. It
    		// is followed by the first len bytes of getDataIn.
    		if (len > 0) {
                if (len <= 255) {
    		       sb.append(StringUtils.convertBytesToHex(new byte[]{(byte)len}));
                } else {    	
    		       sb.append(StringUtils.convertBytesToHex(new byte[]{(byte)0xff}));
                }
    		    byte[] sd = new byte[len];
    		    System.arraycopy(apduSend.getDataIn(), 0, sd, 0, len);
                sb.append(StringUtils.convertBytesToHex(sd));
    		}
    		// A trailing 00 byte is added to every command except those starting 002000 while
    		// verfityFlag is set.
    		if (!emvHandler.verfityFlag || !sb.toString().startsWith("002000")) {
                sb.append("00");
    		}
            if (emvHandler.isShowAPDU()) {
        	    Log.d("EMVHandler", "Send => "+sb.toString());
            }
            String output = "";
		    emvHandler.sendFlag = true;
		    // Puts a space after each hex pair, so 00A40400 goes out as 00 A4 04 00 with a
		    // trailing space.
		    output = emvHandler.settings.getDataWithAPDU(sb.toString().replaceAll("..", "$0 "));
		    emvHandler.sendFlag = false;
            // An empty or null reply triggers one resend; if that second reply also fails
            // checkResponse, the run ends with EMV_TIME_OUT.
            if (output == null || "".equals(output.trim())) {
            	if (emvHandler.isShowAPDU()) {
                    Log.d("EMVHandler", "Response <= [null] (Timeout)");
            	}
        	    output = emvHandler.settings.getDataWithAPDU(sb.toString().replaceAll("..", "$0 "));
        	    if (!emvHandler.checkResponse(output)) {
                	if (emvHandler.isShowAPDU()) {
                        Log.d("EMVHandler", "Response <= [null] (Timeout) 2 times");
                	}
            		emvHandler.status = EMVConstants.EMV_TIME_OUT;
            		emvHandler.finishProcess();
            		break;
        	    }
            }
            output = output.replaceAll(" ", "");
            if (emvHandler.isShowAPDU()) {
                Log.d("EMVHandler", "Response <= "+output);
            }
            if (!emvHandler.checkResponse(output)) {
        		emvHandler.status = EMVConstants.EMV_TIME_OUT;
        		emvHandler.finishProcess();
        		break;
    	    }
            if (emvHandler.isBlueTooth || emvHandler.isUsbOTG) {
            	// ignore
            } else {
                // Over links other than Bluetooth and USB OTG, the last 16 hex characters (eight
                // bytes) are cut from the reply before parsing.
                output = output.substring(0, output.length() - 16);       	
            }
            byte[] respBuff = StringUtils.convertHexToBytes(output);
            Apdu_Resp apduResp = new Apdu_Resp();
            apduResp.setDataOut(new byte[512]);
            // A reply starting FF has a length of 255 plus its second byte, with data from index
            // 2. Other replies not starting 00 have a one-byte length with data from index 1. In
            // every case the last two bytes become SWA and SWB, so 03AABBCC9000 gives length 3,
            // data AABBCC, SWA 0x90 and SWB 0x00.
            if (output.toLowerCase().startsWith("ff")) {
            	apduResp.setLenOut((short) (255 + (short)(respBuff[1]&0xff)));
                for (int i = 0; i < respBuff.length - 4; i ++) {
                	apduResp.getDataOut()[i] = respBuff[i + 2];
                }
            } else if (!output.toLowerCase().startsWith("00")) {
            	apduResp.setLenOut((short)(respBuff[0]&0xff));
            	for (int i = 0; i < respBuff.length - 3; i ++) {
            		apduResp.getDataOut()[i] = respBuff[i + 1];
                }
            }
            apduResp.setSWA(respBuff[respBuff.length - 2]);
            apduResp.setSWB(respBuff[respBuff.length - 1]);
            emvHandler.setApduResult(apduResp);
		}
    }
    private EMVHandler emvHandler ;
}
