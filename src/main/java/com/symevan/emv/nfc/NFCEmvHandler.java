package com.symevan.emv.nfc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.citic.lib.utils.ISOUtil;
import com.android.citic.lib.utils.StringUtil;
import com.symevan.emv.Apdu_Send;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.emv.TransConstants;
import com.symevan.emv.TransListener;
import com.symevan.utils.EmptyUtils;
import com.symevan.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.android.emvl2test.activity.EmvCoreJNI;
import mobile.android.emvl2test.activity.TransAPDU;

@SuppressLint("DefaultLocale")
public class NFCEmvHandler extends SwipeHandler  {

	private static NFCEmvHandler instance = null;
	private static String logTag = "NFCEmvHandler";
	private List<TransListener> transListeners = new ArrayList<TransListener>();
	private Settings settings;
	/** The EMV core */
	private EmvCoreJNI emvCore;
	private String transAmt = "0";
	private int transResult = TransConstants.NFC_INIT;




	public NFCEmvHandler(Context context) {
		super(context);
		settings = Settings.getInstance(this);
		emvCore = new EmvCoreJNI();
	}

	/**
	 * Gets the single instance of NFCEmvHandler.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return single instance of NFCEmvHandler
	 */
	public static NFCEmvHandler getInstance(Context ctx) {
		// Later calls ignore ctx and return the existing handler, so the first Context passed is
		// the one kept until onDestroy clears the instance.
		if (instance == null) {
			synchronized (NFCEmvHandler.class) {
				if (instance == null) {
					instance = new NFCEmvHandler(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * Gets the trans amt.
	 * 
	 * @return the trans amt
	 */
	public String getTransAmt() {
		return transAmt;
	}

	/**
	 * Sets the trans amt.
	 * 
	 * @param transAmt
	 *            the new trans amt
	 */
	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}

	/**
	 * Adds the trans listener.
	 * 
	 * @param transListener
	 *            the trans listener
	 */
	public void addTransListener(TransListener transListener) {
		transListeners.add(transListener);
	}

	/**
	 * Removes the trans listener.
	 * 
	 * @param transListener
	 *            the trans listener
	 */
	public void removeTransListener(TransListener transListener) {
		transListeners.remove(transListener);
	}

	/**
	 * Gets the trans result.
	 * 
	 * @return the trans result
	 */
	public int getTransResult() {
		return transResult;
	}

	/**
	 * Sets the trans result.
	 * 
	 * @param transResult
	 *            the new trans result
	 */
	public void setTransResult(int transResult) {
		this.transResult = transResult;
	}

	/**
	 * Initialize the EMV Kernel.
	 * 
	 * @param transAmount
	 *            the transaction amount
	 */
	public void kernelInit(String transAmount) {

		// The amount is stored as given. process pads it with zeros to 12 characters before
		// handing it to the kernel.
		setTransAmt(transAmount);
		final String path = emvCore.exists();
		emvCore.addTransMethod(new TransAPDU() {

			@Override
			public byte[] onTransmitApdu(byte[] capdu) {
				Apdu_Send apduSend = getCapdu(capdu);
				String respdu = settings.getDataWithAPDU(Settings.SLOT_NFC,
						apduSend);
				if (respdu == null) {
					return null;
				}
				// The response is hex text. Its first four characters (two bytes) are dropped and
				// the rest is decoded, so "ABCD0102" gives {0x01, 0x02}. A null response goes back
				// to the kernel as null.
				byte rapdu[] = new byte[respdu.substring(4).length() / 2];
				System.arraycopy(HexUtils.hexToBytes(respdu.substring(4)), 0, rapdu, 0,
						respdu.substring(4).length() / 2);
				return rapdu;
			}

			@Override
			public String onGetDataPath() {
				return path;
			}

		});
		try {
			// An interrupt here only prints the stack trace, and the callback is already
			// registered.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public int process() {
		// This is reset first so that a failing EmvQTrans leaves NFC_INIT as the result.
		setTransResult(TransConstants.NFC_INIT);

		emvCore.EmvQTransParamInit(ISOUtil.zeropad(getTransAmt(), 12));
		byte status[] = new byte[1];
		byte errMsg[] = new byte[1];
		byte phnBalance[] = new byte[6];
		int ret = emvCore.EmvQTrans(phnBalance, status, errMsg);
		Map<String, Object> cardData = new HashMap<String, Object>();
		if (ret == 0) {
			// EMV tags collected for field 55
			int[] tags = new int[] { 0x9F26, 0x9F27, 0x9F10, 0x9F37,
					0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82,
					0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E,
					0x84, 0x9F09, 0x9F41, 0x9F63 };
			String sTLV = emvCore.getIcField(tags).toUpperCase();
			cardData.put(TransConstants.CARD_55FIELD, sTLV);
			// status is a signed byte, so 0x80 is stored as -128.
			setTransResult(status[0]);
			cardData.put(TransConstants.TRANS_RESULT, status[0]);
			cardData.put(TransConstants.CARD_TYPE, TransConstants.SWIPE_NFC);
			// Only these two statuses read track data. Rejected (0) and all other statuses still
			// report success with the field 55 data.
			if (status[0] == (byte) 0x80
					|| status[0] == 0x40) {
				String string;
				if (status[0] == 0x40) {
					string = "Transaction approval\navailable balance:"
							+ StringUtil.TwoWei(ISOUtil.hexString(phnBalance));
					Log.d(logTag, string);
					cardData.put(
							TransConstants.CARD_BALANCE,
							StringUtil.TwoWei(ISOUtil.hexString(phnBalance)));
				} else {
					Log.d(logTag, "Please take the card, online consumption.");
				}
				int[] trackTag = new int[] { 0x57 };
				String tlv_track = emvCore.getIcField(trackTag);
				// Drops the four-character tag and length prefix. The first D splits the PAN from
				// the next four characters, which are taken as expiry: "1234D5678..." gives "1234"
				// and "5678". A D at index 0, or no D at all, skips both. At least four characters
				// must follow the D.
				if (tlv_track != null && tlv_track.length()>4) {
					tlv_track = tlv_track.substring(4);
					cardData.put(TransConstants.CARD_TRACK2LEN,
							tlv_track.length());
					cardData.put(TransConstants.CARD_TRACK2, tlv_track);
					if (tlv_track.indexOf("D") > 0) {
						int dLocation = tlv_track.indexOf("D");
						String pan = tlv_track.substring(0, dLocation);
						String expirydate = tlv_track.substring(dLocation + 1,
								dLocation + 4 + 1);
						cardData.put(TransConstants.CARD_MASKEDPAN, pan);
						cardData.put(TransConstants.CARD_EXPIRYDATE,
								expirydate);
					}
				}
			} else if (status[0] == 0) {
				Log.d(logTag, "The transaction is rejected");
			}
			// Listeners get true whenever EmvQTrans returns 0, whatever the status.
			for (TransListener transListener : transListeners) {
				transListener.onTransCompleted(true, cardData);
			}
			return TransConstants.TRANS_OK;
		} else {
			// On failure cardData is empty.
			for (TransListener transListener : transListeners) {
				transListener.onTransCompleted(false, cardData);
			}
			return TransConstants.TRANS_ERROR;
		}
	}

	/**
	 * Gets the emv data by tag.
	 * 
	 * @param tag
	 *            the tag
	 * @return the emv data by tag
	 */
	public String getEmvDataByTag(int tag) {
		return emvCore.EmvGetTLVData(tag);
	}

	/**
	 * Gets the ic field.
	 * 
	 * @param tags
	 *            the tags
	 * @return the ic field
	 */
	public String getIcField(int tags[]) {
		String cardInfo = emvCore.getIcField(tags);
		if(EmptyUtils.isEmpty(cardInfo)){
			return null;
		}
		return cardInfo.toUpperCase().toUpperCase();
	}

	/**
	 * Gets the masked pan.
	 * 
	 * @return the masked pan
	 */
	public String getMaskedPAN() {
		
		// Expects a D at or after index 4. Returns the characters between the four-character
		// prefix and the D, unmasked.
		String track2 = emvCore.getIcField(new int[] { 0x57 });
		if(EmptyUtils.isEmpty(track2)){
			return null;
		}
		int dLocation = track2.toUpperCase().indexOf("D", 4);
		return track2.substring(4, dLocation);
	}

	/**
	 * Gets the expiry date.
	 * 
	 * @return the expiry date
	 */
	public String getExpiryDate() {
		String track2 = emvCore.getIcField(new int[] { 0x57 });
		if(EmptyUtils.isEmpty(track2)){
			return null;
		}
		// The index counts from the start of the whole TLV string, so the prefix need not be
		// stripped here.
		int dLocation = track2.toUpperCase().indexOf("D", 4) + 1;
		return track2.substring(dLocation, dLocation + 4);
	}

	/**
	 * Gets the track2.
	 * 
	 * @return the track2
	 */
	public String getTrack2() {
		String track2Info = null;
		track2Info = emvCore.getIcField(new int[] { 0x57 });
		if(EmptyUtils.isEmpty(track2Info)){
			return null;
		}
		return track2Info.substring(4).toUpperCase();
	}

	/**
	 * On destroy.
	 */
	public void onDestroy() {
		// This clears the singleton and releases what the base handler holds. The old handler's
		// listeners and kernel object are not touched here.
		instance = null;
		super.onDestroy();
	}
	public static Apdu_Send getCapdu(byte[] capdu) {
		// Parses header, Lc, data and Le. For 00 A4 04 00 07 followed by seven data bytes and 00,
		// cmd is 00A40400, lc is 7, and le is read at index 12.
		int cmdLen = 4, lc = 0, le = 0, currIndex = 0;
		byte dataIn[] = null;
		byte cmd[] = new byte[cmdLen];
		System.arraycopy(capdu, 0, cmd, 0, cmdLen);
		currIndex += cmdLen;
		// Byte 4 is always read as Lc. When it is 0, no data is copied and Le stays 0. With a
		// non-zero Lc, the array must hold Lc data bytes plus one Le byte.
		lc = capdu.length > currIndex ? capdu[currIndex] & 0xff : 0;
		currIndex += 1;
		if (lc != 0) {
			dataIn = new byte[lc];
			System.arraycopy(capdu, currIndex, dataIn, 0, lc);
			le = capdu.length > currIndex + lc ? capdu[currIndex + lc] & 0xff : 0;
		}
		Apdu_Send apduSend = new Apdu_Send();
		apduSend.setCommand(cmd);
		apduSend.setLC((short)lc);
		if (dataIn != null) {
			apduSend.setDataIn(dataIn);
		}
		apduSend.setLE((short) le);
		return apduSend;
	}
}
