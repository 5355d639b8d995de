/*
 * Drives a card reader and printer over a serial port through one shared handler. The model is
 * picked from the build display string, and the model and speed set the device path and baud rate.
 * connect opens the port with reader and writer threads and, at high speed, probes for a version
 * reply, falling back to 115200. Commands go through getDataWithCipherCode: it frames the hex,
 * sends it, then polls a last-response value in SharedPreferences until onParseData stores the
 * reply or the timeout expires. onParseData also turns known frames into listener callbacks and
 * parses swipe replies into cached track fields. On the POS_Z91M model, once a tag has been
 * broadcast, IC and M1 commands are answered locally through IsoDep or MifareClassic.
 */
package com.symevan.mpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.util.Log;

import com.symevan.Constants;
import com.symevan.PrintPacket;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PosModel;
import com.symevan.enums.PrintStatus;
import com.symevan.serialport.SerialPort;
import com.symevan.ttl.SerialReader;
import com.symevan.ttl.SerialWriter;
import com.symevan.ttl.TTLHandler;
import com.symevan.utils.HCBoolean;
import com.symevan.utils.LogUtil;
import com.symevan.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kept as one shared instance from getInstance. The connect, print, image and last-response state
 * lives in SharedPreferences rather than in fields, so the reader thread and the command thread
 * share it through the same preferences object.
 */
public class MposHandler extends EMVHandler implements TTLHandler {

	private final static String TAG = "MposHandler";
	private SerialPort serialPort;
	private SerialReader inputReader;
	private SerialWriter outputWriter;
	private TransparentReader transparentReader;
	private boolean showLog = false;
	/**
	 * While true, writeCipherCode sends data unframed and getDataWithCipherCode returns null right
	 * after sending instead of waiting for a reply.
	 */
	private boolean printing = false;
	/**
	 * Set when the command sent is exactly "0204". onParseData then treats the next unclassified
	 * frame as swipe data and clears the flag.
	 */
	private boolean rawMode = false;
	/**
	 * When true, connect drops to 115200 for any model whose high speed is off; when false, only
	 * POS_Z90 does. The constructor also skips forcing low speed when it is true.
	 */
	private boolean legacyMode = false;

	/**
	 * Private preferences file named after TAG. Every status setter below commits to it
	 * synchronously.
	 */
	private SharedPreferences prefs = null;
	private String lastResponseKey = "lastResponse";

	private String devicePath;
	private int baudrate;
	/**
	 * Hex frames matched against incoming data in onParseData: inserted, removed and swiped must
	 * match exactly.
	 */
	private String insertedCode = "49";
	private String removedCode = "4f";

	/**
	 * Matching rules in onParseData: printExitCode by prefix, imageCode by suffix, lackPaperCode
	 * exactly, okCode and errCode by suffix.
	 */
	private String swipedCode = "4d";
	private String printExitCode = "45584954205052494e54";
	private String imageCode = "4249544d4150204f4b";
	private String lackPaperCode = "4e4f205041504552";
	private String okCode = "49434f4b";
	private String errCode = "4943455252";

	/**
	 * Created by getInstance and reset to null by onDestroy, so the next getInstance builds a
	 * fresh handler.
	 */
	private static MposHandler instance = null;
	/**
	 * Filled in the constructor with the hex of the bytes of "ESC". A frame equal to it sets the
	 * print exit status.
	 */
	private String escCode = "";
	private String posModel = "Z91";
	/**
	 * Loaded from preferences at the start of mPoscheckConfig on each call.
	 */
	private boolean checkState, modifyState;

	
	/**
	 * Set true by setTransparentMode once the device answers "00" to the mode command.
	 */
	public boolean transparentMode=false;

	
	/**
	 * mPos Plain text state
	 */
	public static String MPOS_PLAIN_STATE = "Mpos_Plain_state";

	/**
	 * mPos Dukpt state
	 */
	public static String MPOS_DUKPT_STATE = "Mpos_dukpt_state";

	/**
	 * mPos Bpos state
	 */
	public static String MPOS_BPOS_STATE = "Mpos_BPos_state";

	/**
	 * mPos UnionPay state
	 */
	public static String MPOS_UNIONPAY_STATE = "Mpos_UnionPay_state";

	private Settings settings;
	/**
	 * When true, connect opens the port at the current baud rate and skips both the speed checks
	 * and the version probe.
	 */
	private boolean autoReconnect = false;
	private String printStatusKey = "printStatus";
	private boolean inBoot = false;

	private String imageStatusKey = "imageStatus";

	private String connectStatusKey = "connectStatus";
	/**
	 * Returns the last tag delivered by the broadcast receiver, or null until one arrives.
	 */
	public Tag getTag() {
		return tag;
	}

	private final String nfcAction = "com.ktesmart.send.tag";
	/**
	 * Registered only for POS_Z91M. It stores the broadcast tag, which getDataWithCipherCode then
	 * uses to decide whether to answer locally instead of over the serial line.
	 */
	private BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (nfcAction.equals(intent.getAction())) {
				Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
				MposHandler.this.tag = tag;
				String[] techList = tag.getTechList();
				LogUtil.d(TAG, "techList: " + Arrays.toString(techList));
				LogUtil.d(TAG, "uid: " + StringUtils.convertBytesToHex(tag.getId()));
			}
		}
	};

	/**
	 * Prefixes for the slot-NFC commands. They are compared with startsWith against the unspaced
	 * command in getDataWithCipherCode.
	 */
	private final String icResetCommand = Constants.IC_RESET + "0" + Settings.SLOT_NFC;
	private final String icApduCommand = Constants.IC_APDU_TW + "0" + Settings.SLOT_NFC;
	private final String m1RequestCommand = Constants.M1_REQUEST;
	private final String m1AuthCommand = Constants.M1_AUTH;
	private final String m1ReadCommand = Constants.M1_READ_BLOCK;
	private final String m1WriteCommand = Constants.M1_WRITE_BLOCK;
	private final String icCloseCommand = Constants.IC_CLOSE + "0" + Settings.SLOT_NFC;
	private final String mifareClassName = "android.nfc.tech.MifareClassic";
	private final String isoDepClassName = "android.nfc.tech.IsoDep";

	private Tag tag;
	/**
	 * Opened by the IC reset and M1 request commands and kept across calls, so APDU, auth, read
	 * and write must come after the matching open.
	 */
	private IsoDep isoDep;
	private MifareClassic mifareClassic;
	private int sector = 0;

	private void handleTag(Tag tag) {

	}

	/**
	 * Picks the model from Build.DISPLAY, in this order. "PS118…" gives POS_Z90 with high speed
	 * forced off, so 115200 on /dev/ttyS2. A display starting with "V" and containing "_" gives
	 * POS_Z91 on /dev/ttyHSL1 at 230400. A display starting with "Z91" gives POS_Z91M on
	 * /dev/ttyMT1 and registers the tag receiver. Anything else is POS_PHONE on /dev/ttyS2.
	 */
	public MposHandler(Context context) {
		super(context);
		String buildDisplay = Build.DISPLAY;
		if (buildDisplay.startsWith("PS118")) {
			setPosModel(Constants.POS_Z90);
			if (!legacyMode) {
				setHighSpeed(false); // force to low speed first
			}
		} else if (buildDisplay.startsWith("V") && buildDisplay.contains("_")) {
			setPosModel(Constants.POS_Z91);
		} else if(buildDisplay.startsWith("Z91")){
			setPosModel(Constants.POS_Z91M);
		}else {
			
			setPosModel(Constants.POS_PHONE);
		}

		Log.d(TAG, buildDisplay + "," + getPosModel());
		prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		escCode = StringUtils.convertBytesToHex("ESC".getBytes());
		if (getPosModel().equals(Constants.POS_Z91)) {
			devicePath = "/dev/ttyHSL1";
		} else if(getPosModel().equals(Constants.POS_Z91M)){
			devicePath = "/dev/ttyMT1";
		}else {
			devicePath = "/dev/ttyS2";
		}
		// Reads highSpeed after the model branch above may have cleared it. The field initializer
		// has already run, so the default is true.
		if (isHighSpeed()) {
			baudrate = 230400;
		} else {
			baudrate = 115200;
		}
		settings = Settings.getInstance(this);
		// The connect flag persists in preferences, so a value left from an earlier run is cleared
		// here.
		setConnected(false);

		if(getPosModel().equals(Constants.POS_Z91M)){
			IntentFilter intentFilter = new IntentFilter(nfcAction);
			context.registerReceiver(nfcReceiver, intentFilter);
		}
	}

	/**
	 * Takes the model from type.toString() and chooses the path from it before posModel is
	 * assigned. High speed is never cleared here, so the baud rate is 230400, and the persisted
	 * connect flag is left as it was.
	 */
	@Deprecated
	public MposHandler(Context context, PosModel type) {
		super(context);
		prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		escCode = StringUtils.convertBytesToHex("ESC".getBytes());
		if (type.toString().equals(Constants.POS_Z91)) {
			devicePath = "/dev/ttyHSL1";
		} else if(type.toString().equals(Constants.POS_Z91M)){
			devicePath = "/dev/ttyMT1";
		}else {
			devicePath = "/dev/ttyS2";
		}
		posModel = type.toString();
		if (isHighSpeed()) {
			baudrate = 230400;
		} else {
			baudrate = 115200;
		}
		settings = Settings.getInstance(this);
		
		
		if(getPosModel().equals(Constants.POS_Z91M)){
			IntentFilter intentFilter = new IntentFilter(nfcAction);
			context.registerReceiver(nfcReceiver, intentFilter);
		}
	}

	/**
	 * Total attempts per command are retryCount + 1. With the default 1 that gives two sends.
	 */
	private int retryCount = 1;
	/**
	 * Given in seconds; the wait loop compares it, times 1000, with a millisecond timer.
	 */
	private int timeout = 3;
	/**
	 * Milliseconds slept per poll of the last response; each sleep also counts toward the timeout.
	 */
	private int cmdTime = 3;
	/**
	 * Only read and written through its getter and setter. The command path uses getLast instead.
	 */
	private String lastResponse = null;

	/**
	 * Double-checked creation: the first caller's context and model decide the instance, and later
	 * calls get the same handler whatever they pass.
	 */
	@Deprecated
	public static MposHandler getInstance(Context context, PosModel type) {
		if (instance == null) {
			synchronized (MposHandler.class) {
				if (instance == null) {
					instance = new MposHandler(context, type);
				}
			}
		}
		return instance;
	}

	public static MposHandler getInstance(Context context) {
		if (instance == null) {
			synchronized (MposHandler.class) {
				if (instance == null) {
					instance = new MposHandler(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces any registered listeners with this one, so at most one listener is active. The list
	 * is static and shared with any other instance.
	 */
	@Override
	public void addSwipeListener(SwipeListener listener) {
		if (HCBoolean.isEmpty(swipeListeners)) {
			LogUtil.d(TAG, "addSwipeListener");
			swipeListeners = new ArrayList<SwipeListener>();
		}
		swipeListeners.clear();
		swipeListeners.add(listener);
		LogUtil.d(TAG, "addSwipeListener:" + swipeListeners.size());
	}

	@Override
	public void removeSwipeListener(SwipeListener listener) {
		if (HCBoolean.isEmpty(swipeListeners)) {
			LogUtil.d(TAG, "removeSwipeListener");
			swipeListeners = new ArrayList<SwipeListener>();
		}
		swipeListeners.remove(listener);
		LogUtil.d(TAG, "removeSwipeListener:" + swipeListeners.size());
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Thread sleep per times,default=3
	 */
	public int getCmdTime() {
		return cmdTime;
	}

	public void setCmdTime(int cmdTime) {
		this.cmdTime = cmdTime;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	public void setLastResponse(String lastResponse) {
		this.lastResponse = lastResponse;
	}

	/**
	 * Reads the persisted flag, so the value seen here can change from any thread that calls
	 * setConnected.
	 */
	@Override
	public boolean isConnected() {
		return getConnectStatus();
	}

	public void setConnected(boolean connected) {
		setConnectStatus(connected);
	}

	@Override
	public boolean isPrn() {
		return printing;
	}

	@Override
	public void setPrn(boolean printing) {
		this.printing = printing;
	}

	/**
	 * The "exit" state is the persisted print status. It is set true on the ESC frame, the print
	 * exit frame, lack of paper and every connect notification.
	 */
	@Override
	public boolean isExit() {
		return getPrintStatus();
	}

	@Override
	public void setExit(boolean isExit) {
		setPrintStatus(isExit);
	}

	@Override
	public void setShowLog(boolean showLog) {
		this.showLog = showLog;
		LogUtil.setDebug(showLog);
	}

	@Override
	public boolean isShowLog() {
		return showLog;
	}

	@Override
	public String getPosModel() {
		return posModel;
	}

	public void setPosModel(String posModel) {
		this.posModel = posModel;
	}

	public boolean isPrnText() {
		return printText;
	}

	@Override
	public void setPrnText(boolean text) {
		this.printText = text;
	}

	@Override
	public boolean isImageOK() {
		return getImageStatus();
	}

	@Override
	public void setImageOK(boolean example) {
		LogUtil.d(TAG, "setImageOK:" + example);
		setImageStatus(example);
	}

	/**
	 * Consulted only when the baud rate is chosen, in the constructor and in connect. Changing it
	 * later does not touch an open port.
	 */
	private boolean highSpeed = true; // 230400

	@Override
	public boolean isHighSpeed() {
		return highSpeed;
	}

	@Override
	public void setHighSpeed(boolean highSpeed) {
		this.highSpeed = highSpeed;
	}

	/**
	 * Takes effect on the next connect; an open port keeps its old path and speed.
	 */
	public void setParameters(String path, int baudrate) {
		this.devicePath = path;
		this.baudrate = baudrate;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	/**
	 * Filled by parseSwipeData and emptied at the start of every parse. cardHolder is null until
	 * the first parse.
	 */
	private String track1Data = "";
	private String track2Data = "";
	private String track3Data = "";
	private String magPan = "";
	private String magExpDate = "";
	private String trackServiceCode = "";
	private String trackRandom = "";
	private String cardHolder;

	/**
	 * Guards one outstanding command. It is taken inside a synchronized block, so two callers
	 * cannot both claim it, and released by plain writes on every exit path of the send loop.
	 */
	private boolean busy = false;
	public boolean isInBoot() {
		return inBoot;
	}

	public void setInBoot(boolean isInBoot) {
		this.inBoot = isInBoot;
	}
	
	
	/**
	 * Sends the fixed mode command unframed through getDataWithTransparentCode. On "00" it stops
	 * the SerialReader and starts a TransparentReader on the same input stream. A port must
	 * already be open, since serialPort is dereferenced. On any other reply it returns false and
	 * the normal reader keeps running.
	 */
	public boolean setTransparentMode()
	{
		String retData=getDataWithTransparentCode("02 00 03 25 05 00 23"); 
		
		if("00".equals(retData)){
			transparentMode=true;
			
			try {
				if (inputReader != null) {
					inputReader.stop();
				}
			} catch (Exception ex) {
			}
			transparentReader = new TransparentReader(MposHandler.this, serialPort.getInputStream());
			transparentReader.start();
			
			if (isShowLog() && isConnected()) {
				Log.d(TAG, "Enter transparent mode success");
			}
			return true;
		}
		else return false;
	}

	/**
	 * Checks in this order: auto-reconnect, low speed for the model allowed by legacyMode, then
	 * boot mode. Each of these opens the port directly through openSerialPort. Otherwise it opens
	 * at the current rate and starts a probe thread. It returns true before the probe finishes,
	 * and the outcome reaches listeners only through onConnected. Port failures are rethrown as
	 * IllegalArgumentException.
	 */
	public synchronized boolean connect() {
		Log.d(TAG, "SDK:" + settings.getSDKversion());
		if (autoReconnect) {
			openSerialPort();
			return true;
		}

		// open with lower speed when high speed is off
		if (!legacyMode) {
			if (!isHighSpeed() && getPosModel().equals(Constants.POS_Z90)) {
				baudrate = 115200;
				Log.d(TAG, "reConnect:start with 01speed");
				openSerialPort();
				return true;
			}
		} else {
			if (!isHighSpeed()) {
				baudrate = 115200;
				Log.d(TAG, "reConnect:start with 01speed");
				openSerialPort();
				return true;
			}
		}

		Log.d(TAG, "isInBoot:" + isInBoot());
		if (isInBoot()) {
			Log.d(TAG, "in boot now");
			openSerialPort();
			return true;
		}

		try {
			// The reader and writer start before the probe, so the version reply can be parsed and
			// stored.
			serialPort = new SerialPort(new File(devicePath), baudrate, 0);
			inputReader = new SerialReader(this, serialPort.getInputStream());
			inputReader.start();
			outputWriter = new SerialWriter(this, serialPort.getOutputStream());
			outputWriter.start();
			
			

			// probe the device at high speed, fall back to low speed when no version is read
			Thread checkForespaceThread = new Thread(new Runnable() {
				public void run() {
					try {
						Log.d(TAG, "start with 02speed");
						// After a 500 ms settle, the timeout drops to 1 s so a silent device fails
						// fast: with retryCount 1, a command waits about 2 s in all. The connect
						// flag is raised first because getDataWithCipherCode returns null while it
						// is false.
						Thread.sleep(500);
						setTimeout(1);
						setConnected(true);

						String ver = settings.readVersion();

						Log.d(TAG, "ver:" + ver);
						// No version at high speed: tear down the reader, writer and port, reopen
						// at 115200 through openSerialPort, which reports the connection itself,
						// then record low speed and restore the 3 s timeout.
						if (HCBoolean.isEmpty(ver)) {
							if (inputReader != null) {
								inputReader.stop();
								inputReader = null;
							}
							if (outputWriter != null) {
								outputWriter.stop();
								outputWriter = null;
							}

							if (serialPort != null) {
								serialPort.close();
								serialPort = null;
							}

							baudrate = 115200;
							Log.d(TAG, "start to 01speed");
							setConnected(false);
							openSerialPort();
							setHighSpeed(false);
							setTimeout(3);
						} else {
							setTimeout(3);
							notifyConnected();
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			});
			checkForespaceThread.start();

			return true;
		} catch (Exception e) {
			throw new IllegalArgumentException("TTL Connection Failed!", e);
		}
	}

	/**
	 * Opens the port and starts both threads. The connect notification runs 100 ms later on its
	 * own thread, so callers return before onConnected fires.
	 */
	private synchronized boolean openSerialPort() {
		try {
			serialPort = new SerialPort(new File(devicePath), baudrate, 0);
			inputReader = new SerialReader(this, serialPort.getInputStream());
			inputReader.start();
			outputWriter = new SerialWriter(this, serialPort.getOutputStream());
			outputWriter.start();

			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
						notifyConnected();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();

			return true;
		} catch (Exception e) {
			throw new IllegalArgumentException("TTL Connection Failed!", e);
		}
	}

	/**
	 * Raises the connect flag before the callbacks, so listeners can send commands at once. It
	 * also resets the print status to true.
	 */
	private void notifyConnected() {
		setConnected(true);
		for (SwipeListener listener : swipeListeners) {
			listener.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
		}
		setPrintStatus(true);
	}

	@Override
	public void onCardDected(CardDetected statu) {
		for (SwipeListener listener : swipeListeners) {
			listener.onCardDetect(statu);
		}
	}

	public boolean isPowerOn() { 
		return isConnected();
	}


	private void notifyDisconnected() {
		setConnected(false);
		for (SwipeListener listener : swipeListeners) {
			listener.onDisconnected(new SwipeEvent(this, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
		}
	}

	/**
	 * Dispatch order matters because each frame takes only the first matching branch. The order
	 * is: inserted, removed, swiped, print exit, image, lack of paper, then either the raw swipe
	 * reply or the EMV and generic events. A frame equal to an exact-match code is handled as that
	 * event, even in raw mode, and rawMode stays set.
	 */
	@Override
	public void onParseData(String data) {
		// Checked before the connect test, so the ESC frame sets the exit status even while
		// disconnected.
		if (data.equals(escCode)) {
			setExit(true);
		}
		// the swipe reply to 0204 is published once parsed, below
		if (!rawMode || !isConnected()) {
			setLast(data);
		}

		// While disconnected, frames are only stored as the last response; no listener events
		// fire. This lets the probe in connect read a reply.
		if (!isConnected()) {
			return;
		}

		if (data.equals(insertedCode)) {
			for (SwipeListener listener : swipeListeners) {
				listener.onCardDetect(CardDetected.INSERTED);
			}
		} else if (data.equals(removedCode)) {
			// An EMV run in progress is cancelled before listeners hear of the removal.
			if (isRunning()) {
				cancel(); // stop EMV...
			}

			for (SwipeListener listener : swipeListeners) {
				listener.onCardDetect(CardDetected.REMOVED);
			}
		} else if (data.equals(swipedCode)) {
			for (SwipeListener listener : swipeListeners) {
				listener.onCardDetect(CardDetected.SWIPED);
			}
		} else if (data.startsWith(printExitCode)) {
			setExit(true);
			LogUtil.d(TAG, "PRINT_EXIT listeners size:" + swipeListeners.size());
			if (getPosModel().equals(Constants.POS_Z91M)) {
				// Writes 4 to the printer control node when printing ends. This pairs with the
				// write of 3 made after a print command in the send loop.
				settings.writeDev("/sys/devices/platform/printer_pinctrl/printerpd", 4);
			}
			
			for (SwipeListener listener : swipeListeners) {
				LogUtil.d(TAG, "callback PrintStatus.EXIT");
				listener.onPrintStatus(PrintStatus.EXIT);
			}
		} else if (data.endsWith(imageCode)) {

			setImageOK(false);

			// The printing flag in Settings is cleared only when one of the print queues is
			// running.
			if (printQueueRunning || isOpenBitmapQueue()) {
				settings.setPrinting(false);
			}

			LogUtil.d(TAG, "PRINT_IMAG listeners size:" + swipeListeners.size());
			for (SwipeListener listener : swipeListeners) { // printimage
															// success
				LogUtil.d(TAG, "callback PrintStatus.IMAGES");
				listener.onPrintStatus(PrintStatus.IMAGES);
			}

		} else if (data.equals(lackPaperCode)) {
			// Lack of paper aborts the job: exit set, printing and image flags cleared, queued
			// bitmaps dropped, then listeners told LACK_PAPER.
			setExit(true); // abort printing

			settings.setPrinting(false);
			setImageOK(false);
			LogUtil.d(TAG, "PRINT_LACK_PAPER listeners size:" + swipeListeners.size());

			if (isOpenBitmapQueue()) {
				bitmapQueue.clear();
			}

			printStatusCallBack(PrintStatus.LACK_PAPER);
		} else {
			if (rawMode) {
				// one reply to 0204: frames after it are events again
				rawMode = false;
				// Track fields are filled before setLast, so a command waiting on "0204" only sees
				// the reply once getTrack2Data and the others are ready.
				parseSwipeData(data);
				setLast(data);
			} else {
				// EMV okCode or errCode
				if (data.endsWith(okCode)) {
					for (SwipeListener listener : swipeListeners) {
						listener.onEmvStatus(EmvStatus.OK);
					}
				} else if (data.endsWith(errCode)) {
					for (SwipeListener listener : swipeListeners) {
						listener.onEmvStatus(EmvStatus.ERR);
					}
				} else {
					for (SwipeListener listener : swipeListeners) {
						listener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
					}
				}
			}
		}
	}

	/**
	 * Drops any queued bitmaps, then passes the status to every listener.
	 */
	@Override
	public void printStatusCallBack(PrintStatus status) {
		if (isOpenBitmapQueue()) {
			bitmapQueue.clear();
		}
		
		LogUtil.d(TAG, "prntatus:" + swipeListeners.size() + "," + status.toString());

		if (status == PrintStatus.NO_PAPER || status == PrintStatus.LACK_PAPER) {
			for (SwipeListener listener : swipeListeners) {
				listener.onPrintStatus(status);
			}
		} else {
			for (SwipeListener listener : swipeListeners) {
				listener.onPrintStatus(status);
			}
		}
	}

	/**
	 * Frames as 02, two length bytes counting payload bytes, payload, and a one-byte XOR over the
	 * length and payload. For "02 04": payload "0204", length "0002", XOR 00^02^02^04 = 04, sent
	 * as "020002020404". Single-digit checksums are zero-padded, and hex is lowercase. Nothing is
	 * sent while disconnected or when no writer exists.
	 */
	@Override
	public void writeCipherCode(String data) {
		if (!isConnected()) {
			return;
		}
		if (outputWriter != null) {
			if (!isPrn()) { // not print task
				String src = data.replaceAll(" ", "");
				int orilen = src.length();
				StringBuffer sb = new StringBuffer();
				sb.append("02");
				String body = StringUtils.convertBytesToHex(new byte[] { (byte) (orilen / 2 / 256) })
						+ StringUtils.convertBytesToHex(new byte[] { (byte) (orilen / 2 % 256) }) + src;
				sb.append(body);
				int checksum = 0;
				// orilen + 4 is the body length in hex characters, so the loop covers the two
				// length bytes and every payload byte.
				for (int i = 0; i < orilen + 4; i = i + 2) {
					if (i == 0) {
						checksum = Integer.parseInt(body.substring(i, i + 2), 16);
					} else {
						checksum = checksum ^ Integer.parseInt(body.substring(i, i + 2), 16);
					}
				}
				if (Integer.toHexString(checksum).length() != 1) {
					outputWriter.send(sb.toString() + Integer.toHexString(checksum));
				} else {
					outputWriter.send(sb.toString() + "0" + Integer.toHexString(checksum));
				}
			} else {
				outputWriter.send(data.replaceAll(" ", ""));
			}
		}
	}
	
	
	/**
	 * Sends the hex with spaces removed and no framing. It is used by getDataWithTransparentCode.
	 */
	public void write(String data) {
		if (!isConnected()) {
			return;
		}
		if (outputWriter != null) {	
				String src = data.replaceAll(" ", "");				
				outputWriter.send(src);
		}
	}

	/**
	 * It provides a remote layer to access serial port.
	 *
	 * @param data
	 *            send hex
	 */
	@Override
	public String getDataWithCipherCode(String data) {
		if (getPosModel().equals(Constants.POS_Z91M) && tag != null) {
			// Settings and M1Helper send spaced commands behind a length byte (one byte, or ff
			// and one more); the checks below read them bare
			String sent = data;
			// Spaced input is treated as framed. Unspaced input is read as the bare command from
			// its first character.
			boolean framed = data.contains(" ");
			if (framed) {
				data = data.replace(" ", "");
				data = data.substring(data.startsWith("ff") ? 4 : 2);
			}
			try {
				// Opens IsoDep with a 10 s timeout and answers "00" followed by the tag UID in
				// hex. It returns null when the tag does not support IsoDep or the connection did
				// not hold.
				if (data.startsWith(icResetCommand)) {
					isoDep = IsoDep.get(tag);
					if (isoDep == null) {
						return null;
					}
					isoDep.setTimeout(10000);
					isoDep.connect();
					String SN = StringUtils.convertBytesToHex(tag.getId());
					if (SN == null) {
						SN = "";
					}
					if (isoDep.isConnected()) {
						return "00" + SN;
					}
					return null;
				} else if (data.startsWith(icApduCommand)) {
					if (isoDep == null) {
						return null;
					}
					// the APDU's length: two bytes in the bare form, one in the framed form
					String apduCommand = data.substring(icApduCommand.length() + (framed ? 2 : 4));
					// The reply carries the response length in bytes as a high part and a low
					// part, /256 and %256. A two-byte status reply gives 0 and 2 before the
					// response hex.
					String response = StringUtils.convertBytesToHex(isoDep.transceive(StringUtils.convertHexToBytes(
							apduCommand)));
					if (response == null) {
						return null;
					}
					// the framed form is answered as the serial reader answers: length and reply
					return (framed ? "" : "00") + Settings.getHexString(response.length() / 2 / 256)
							+ Settings.getHexString(response.length() / 2 % 256) + response;
				} else if (data.startsWith(icCloseCommand)) {
					// Closes IsoDep if one was opened, otherwise MifareClassic. The references
					// stay set after closing.
					if (isoDep != null) {
						isoDep.close();
						return "00";
					} else if (mifareClassic != null) {
						mifareClassic.close();
						return "00";
					}
					return null;
				} else if (data.startsWith(m1RequestCommand)) {
					// MifareClassic.get returns null for tags that are not MIFARE Classic, and the
					// caller then gets null.
					mifareClassic = MifareClassic.get(tag);
					if (mifareClassic == null) {
						return null;
					}
					mifareClassic.setTimeout(10000);
					mifareClassic.connect();
					String SN = StringUtils.convertBytesToHex(tag.getId());
					if (SN == null) {
						SN = "";
					}
					if (mifareClassic == null) {
						return null;
					}
					return "00" + SN;
				} else if (data.startsWith(m1AuthCommand)) {
					if (mifareClassic == null) {
						return null;
					}
					// Fixed offsets: characters 4–6 hold the key type, 6–8 the block number in
					// hex, and 8–20 a six-byte key. Block "08" maps to sector 2 through
					// blockToSector. The answer is "00" on success and "fe" on rejection; an
					// unknown key type also gives "fe".
					String keyType = data.substring(4, 6);
					sector = mifareClassic.blockToSector(Integer.parseInt(data.substring(6, 8), 16));
					byte[] key = StringUtils.convertHexToBytes(data.substring(8, 20));
					boolean result = false;
					if (keyType.equals(Settings.M1_KEY_A)) {
						result = mifareClassic.authenticateSectorWithKeyA(sector, key);
					} else if (keyType.equals(Settings.M1_KEY_B)) {
						result = mifareClassic.authenticateSectorWithKeyB(sector, key);
					}
					if (result) {
						return "00";
					} else {
						return "fe";
					}
				} else if (data.startsWith(m1ReadCommand)) {
					if (mifareClassic == null) {
						return null;
					}
					int block = Integer.parseInt(data.substring(4, 6), 16);
					// The block number is in characters 4–6. The reply is the block contents in
					// hex.
					byte[] response = mifareClassic.readBlock(block);
					if (response == null) {
						return "fe";
					}
					// the framed form gets the block alone, as M1Helper reads it
					return (framed ? "" : "00") + StringUtils.convertBytesToHex(response);
				} else if (data.startsWith(m1WriteCommand)) {
					if (mifareClassic == null) {
						return null;
					}
					int block = Integer.parseInt(data.substring(4, 6), 16);
					// Everything after character 6 is written as the block contents.
					byte[] content = StringUtils.convertHexToBytes(data.substring(6));
					mifareClassic.writeBlock(block, content);
					return "00";
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
				return null;
			}
			// No NFC prefix matched, so the original spaced string goes out over the serial line.
			data = sent;
		}

		// one command at a time: taking the line is one step
		synchronized (this) {
			if (busy)
				return null;
			busy = true;
		}

		// Each attempt resends the command and waits up to timeout × 1000 ms. With the defaults
		// that is up to two attempts of about 3 s each. If the connection drops mid-wait, the
		// command returns null at once.
		for (int counter = retryCount + 1; counter > 0; counter--) {
			if (!isConnected()) {
				busy = false;
				return null;
			}
			int timer = 0;

			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}

			// Clears the previous reply so that polling sees only the answer to this send.
			setLast(null);

			// Only the exact string "0204" enables swipe parsing of the reply; a spaced form does
			// not.
			if (data.equals("0204"))
				rawMode = true;
			else
				rawMode = false;

			writeCipherCode(data);

			if (printing) {
				busy = false;
				return null;
			}

			// Polls the persisted last response every cmdTime ms; the reader thread fills it
			// through onParseData.
			while (isConnected() && getLast() == null && (timer < timeout * 1000)) {
				try {
					Thread.sleep(cmdTime);
				} catch (InterruptedException ignored) {
				}
				timer += cmdTime;
			}
			if (getLast() != null) {
				busy = false;
				// For the print command on POS_Z91M, any reply other than "fa" writes 3 to the
				// printer control node.
				if (getPosModel().equals(Constants.POS_Z91M) && data.equals(Constants.POS_PRINT)){
					if(!getLast().equals("fa")){
						settings.writeDev("/sys/devices/platform/printer_pinctrl/printerpd", 3);
					}
				}
				return getLast();
			}
		}
		// All attempts timed out. The stored value is returned, normally null.
		busy = false;
		return getLast();
	}

	/**
	 * Same busy, retry and poll loop as getDataWithCipherCode, but it skips the NFC path and sends
	 * the hex unframed through write.
	 */
	public String getDataWithTransparentCode(String data) {

		// one command at a time: taking the line is one step
		synchronized (this) {
			if (busy)
				return null;
			busy = true;
		}

		for (int counter = retryCount + 1; counter > 0; counter--) {
			if (!isConnected()) {
				busy = false;
				return null;
			}
			int timer = 0;

			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}

			setLast(null);

			if (data.equals("0204"))
				rawMode = true;
			else
				rawMode = false;

			write(data);

			if (printing) {
				busy = false;
				return null;
			}

			while (isConnected() && getLast() == null && (timer < timeout * 1000)) {
				try {
					Thread.sleep(cmdTime);
				} catch (InterruptedException ignored) {
				}
				timer += cmdTime;
			}
			if (getLast() != null) {
				busy = false;
				if (getPosModel().equals(Constants.POS_Z91M) && data.equals(Constants.POS_PRINT)){
					if(!getLast().equals("fa")){
						settings.writeDev("/sys/devices/platform/printer_pinctrl/printerpd", 3);
					}
				}
				return getLast();
			}
		}
		busy = false;
		return getLast();
	}

	
	/**
	 * Teardown order: stop EMV, stop the readers and writer, close the port, stop both print
	 * queues, then tell listeners. Each stop swallows its own exception so the later steps still
	 * run.
	 */
	@Override
	public synchronized void close() {

		if (isRunning()) {
			cancel();
		}

		releaseEmv();

		try {
			if (inputReader != null) {
				inputReader.stop();
			}
		} catch (Exception ignore) {
		}
		inputReader = null;

		try {
			if (transparentReader != null) {
				transparentReader.stop();
			}
		} catch (Exception ignore) {
		}
		transparentReader = null;		
		
		try {
			if (outputWriter != null) {
				outputWriter.stop();
			}
		} catch (Exception ignore) {
		}
		outputWriter = null;
		try {
			if (serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
		} catch (Exception e) {
		}

		printQueueStop();
		prnQueueStop();
		
		notifyDisconnected();
	}

	/**
	 * close runs first so listeners receive onDisconnected before the list is cleared.
	 */
	public void onDestroy() {
		LogUtil.d(TAG, "call onDestroy");
		close();
		// the tag receiver lives as long as the handler that registered it
		if(getPosModel().equals(Constants.POS_Z91M)){
			_context.unregisterReceiver(nfcReceiver);
		}
		// the next getInstance() builds a new handler with no listeners
		swipeListeners.clear();
		instance = null;
		super.onDestroy();
	}

	/**
	 * commit writes synchronously. Every reply, and every clear before a send, goes to storage,
	 * and polling reads the in-memory copy.
	 */
	public void setLast(String last) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(lastResponseKey, last);
		editor.commit();
	}

	public String getLast() {
		return prefs.getString(lastResponseKey, null);
	}

	public void setPrintStatus(boolean status) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(printStatusKey, status);
		editor.commit();
		if (isShowLog()) {
			Log.d(TAG, "setPrintStatus:" + status);
		}
	}

	/**
	 * Defaults to true when never written, so the exit status reads true on first use.
	 */
	public boolean getPrintStatus() {
		return prefs.getBoolean(printStatusKey, true);
	}

	public void setImageStatus(boolean status) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(imageStatusKey, status);
		editor.commit();
		LogUtil.d(TAG, "setImageStatus:" + status);
	}

	public boolean getImageStatus() {
		return prefs.getBoolean(imageStatusKey, false);
	}

	public void setConnectStatus(boolean status) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(connectStatusKey, status);
		editor.commit();
		LogUtil.d(TAG, "setConnectStatus:" + status);
	}

	public boolean getConnectStatus() {
		return prefs.getBoolean(connectStatusKey, false);
	}

	/**
	 * parse the original swipe card data(hex).
	 * 
	 * @param data
	 *            string
	 */
	private void parseSwipeData(String data) {
		clearTrackData();

		try {
			if (null == data) {
				clearTrackData();
				onCardDected(CardDetected.MAGERR);
			} else if (data.endsWith("4d414745")) {
				String flag = data.substring(0, 2);
				trackRandom = data.substring(2, 18);
				track2Data = data.substring(18, 66);

				// Fixed layout, flag 06: random chars 2–18, track 2 chars 18–66, track 3 chars
				// 66–178, info length at 178–180. With info length 8, the PAN is chars 180–196 as
				// ASCII, the service code is the next 6 hex chars, and the expiry is 8 hex chars
				// after a 2-char gap.
				if (flag.equals("06") || flag.equals("07")) // for magnetic
															// track2,3
				{
					track3Data = data.substring(66, 178);
					int infoLen = Integer.parseInt(data.substring(178, 180), 16);
					magPan = StringUtils.covertHexToASCII(data.substring(180, 180 + infoLen * 2));
					trackServiceCode = StringUtils.covertHexToASCII(data.substring(180 + infoLen * 2, 180 + infoLen * 2 + 6));
					magExpDate = StringUtils.covertHexToASCII(data.substring(180 + infoLen * 2 + 6 + 2, 180 + infoLen * 2 + 6 + 10));

					checkIcCard();
				} else if (flag.equals("03") || flag.equals("02")) // for
																	// magnetic
																	// track1
				{
					int infoLen = Integer.parseInt(data.substring(66, 68), 16);
					magPan = StringUtils.covertHexToASCII(data.substring(68, 68 + infoLen * 2));
					trackServiceCode = StringUtils.covertHexToASCII(data.substring(68 + infoLen * 2, 68 + infoLen * 2 + 6));
					magExpDate = StringUtils.covertHexToASCII(data.substring(68 + infoLen * 2 + 6 + 2, 68 + infoLen * 2 + 6 + 10));

					checkIcCard();
				}
			} else if (data.endsWith("4d414752")) {
				String flag = data.substring(0, 2);

				if (flag.equals("06") || flag.equals("07")) { // for magnetic
																// track2&3
					int tk2Len = Integer.parseInt(data.substring(2, 4), 16);
					// tk2Len counts hex digits, not bytes. When it is odd, one pad digit follows
					// the track and every later offset shifts by 1. For example, tk2Len 37 puts
					// track 2 at chars 4–41 and tk3Len at 42–44. Track 3 adds a second such shift
					// when its own length is odd.
					track2Data = data.substring(4, 4 + tk2Len);
					if (tk2Len % 2 == 0) { // track 2 EVEN
						int tk3Len = Integer.parseInt(data.substring(4 + tk2Len, 4 + tk2Len + 2), 16);
						track3Data = data.substring(4 + tk2Len + 2, 4 + tk2Len + 2 + tk3Len);
						if (tk3Len % 2 == 0) {
							int infoLen = Integer.parseInt(data.substring(4 + tk2Len + 2 + tk3Len,
									4 + tk2Len + 2 + tk3Len + 2), 16);
							magPan = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2,
									4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2));
							trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2
									+ infoLen * 2, 4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2 + 6));
							magExpDate = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2
									+ infoLen * 2 + 6 + 2,
									4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2 + 6 + 2 + 8));
							checkIcCard();
						} else {
							int infoLen = Integer.parseInt(data.substring(4 + tk2Len + 2 + tk3Len + 1,
									4 + tk2Len + 2 + tk3Len + 2 + 1), 16);
							magPan = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1,
									4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2 + 1));
							trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1
									+ infoLen * 2, 4 + tk2Len + 2 + tk3Len + 2 + 1 + infoLen * 2 + 6));
							magExpDate = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2
									+ infoLen * 2 + 6 + 2 + 1,
									4 + tk2Len + 2 + tk3Len + 2 + 1 + infoLen * 2 + 6 + 2 + 8));
							checkIcCard();
						}
					} else { // track 2 ODD
						int tk3Len = Integer.parseInt(data.substring(4 + tk2Len + 1, 4 + tk2Len + 2 + 1), 16);
						track3Data = data.substring(4 + tk2Len + 2 + 1, 4 + tk2Len + 2 + tk3Len + 1);
						if (tk3Len % 2 == 0) {
							int infoLen = Integer.parseInt(data.substring(4 + tk2Len + 2 + tk3Len + 1,
									4 + tk2Len + 2 + tk3Len + 2 + 1), 16);
							magPan = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1,
									4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2 + 1));
							trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1
									+ infoLen * 2, 4 + tk2Len + 2 + tk3Len + 2 + 1 + infoLen * 2 + 6));
							magExpDate = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1
									+ infoLen * 2 + 6 + 2,
									4 + tk2Len + 2 + tk3Len + 2 + 1 + infoLen * 2 + 6 + 2 + 8));
							checkIcCard();
						} else {
							int infoLen = Integer.parseInt(data.substring(4 + tk2Len + 2 + tk3Len + 1 + 1,
									4 + tk2Len + 2 + tk3Len + 2 + 1 + 1), 16);
							magPan = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1 + 1,
									4 + tk2Len + 2 + tk3Len + 2 + infoLen * 2 + 1 + 1));
							trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1 + 1
									+ infoLen * 2, 4 + tk2Len + 2 + tk3Len + 2 + 1 + 1 + infoLen * 2 + 6));
							magExpDate = StringUtils.covertHexToASCII(data.substring(4 + tk2Len + 2 + tk3Len + 2 + 1 + 1
									+ infoLen * 2 + 6 + 2,
									4 + tk2Len + 2 + tk3Len + 2 + 1 + 1 + infoLen * 2 + 6 + 2 + 8));
							checkIcCard();
						}
					}
				} else if (flag.equals("03") || flag.equals("02")) {
					// Same scheme for track 1 frames: a length in digits, an optional pad digit,
					// then the info length, PAN, service code, 2-char gap and 8-char expiry.
					int trackLen = Integer.parseInt(data.substring(2, 4), 16);
					track2Data = data.substring(4, 4 + trackLen);
					if (trackLen % 2 == 0) {
						int infoLen = Integer.parseInt(data.substring(4 + trackLen, 4 + trackLen + 2), 16);
						magPan = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2,
								4 + trackLen + 2 + infoLen * 2));
						trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2 + infoLen * 2,
								4 + trackLen + 2 + infoLen * 2 + 6));
						magExpDate = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2 + infoLen * 2 + 6 + 2,
								4 + trackLen + 2 + infoLen * 2 + 6 + 2 + 8));
						checkIcCard();
					} else {
						int infoLen = Integer.parseInt(data.substring(4 + trackLen + 1, 4 + trackLen + 2 + 1), 16);
						magPan = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2 + 1,
								4 + trackLen + 2 + infoLen * 2 + 1));
						trackServiceCode = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2 + infoLen * 2 + 1,
								4 + trackLen + 2 + infoLen * 2 + 6 + 1));
						magExpDate = StringUtils.covertHexToASCII(data.substring(4 + trackLen + 2 + infoLen * 2 + 6 + 2
								+ 1, 4 + trackLen + 2 + infoLen * 2 + 6 + 2 + 8 + 1));
						checkIcCard();
					}
				}
			} else {
				// The whole frame is converted to ASCII. Track 1 runs from "B" to the next "?",
				// the PAN sits between "B" and the first "^", and the holder name lies between the
				// two carets. The expiry is the 4 characters after the second caret, read only
				// when at least 4 characters follow it.
				if ((data.startsWith("01") || data.startsWith("02") || data.startsWith("03") || data.startsWith("04") || data.startsWith("05") || data
						.startsWith("06") || data.startsWith("07")) && !data.endsWith("4d414745") && !data.endsWith("4d414752")) {
					String barcode = StringUtils.covertHexToASCII(data); // convert
																			// into
																			// ASCII
					int index1 = barcode.indexOf("B"); // track1 start flag
					int index2 = 0;
					int index3 = 0;
					if (index1 >= 0) {
						index2 = barcode.indexOf("?"); // track1 end flag
						index2 = barcode.indexOf("?", index1);
						int index4 = barcode.indexOf("^");
						track1Data = barcode.substring(index1, index2);
						magPan = barcode.substring(index1 + 1, index4);
						int index5 = barcode.indexOf("^", index4 + 1);
						if (index5 > 0 && index5 < barcode.length() - 4) { // additional
																			// test
																			// is
																			// for
																			// Track1
																			// contain
																			// Pan
																			// data
																			// only
							cardHolder = barcode.substring(index4 + 1, index5);
							magExpDate = barcode.substring(index5 + 1, index5 + 1 + 4);
						}
					}
					// When no "B" was found, index2 is still 0, so the search for track 2 starts
					// at the beginning.
					index1 = barcode.indexOf(";", index2); // track2 start flag
					index3 = barcode.indexOf(";99"); // track3 start flag
					if (index1 >= 0 && index1 != index3) { // two track2
															// delimiters is same
															// symbol if
															// track3 exists
						track2Data = barcode.substring(index1 + 1, barcode.indexOf("?", index1)); // track2
																																	// end
																																	// flag
						if (magPan.equals("")) {
							magPan = barcode.substring(index1 + 1, barcode.indexOf("="));
						}
					}
					index1 = index3;
					if (index1 >= 0) {
						// Track 3 starts after ";" and ends one character before the last "?".
						track3Data = barcode.substring(index1 + 1, barcode.lastIndexOf("?") - 1);
					}

					if (!track2Data.equals("")) {
						if (track2Data != null && track2Data.contains("=")) {
							// The expiry and service code from track 2 overwrite any taken from
							// track 1. ";123=2512101?" gives expiry "2512" and service code "101".
							int tmp = track2Data.indexOf("=") + 1;
							magExpDate = track2Data.substring(tmp, tmp + 4);
							trackServiceCode = track2Data.substring(tmp + 4, tmp + 4 + 3);
							checkIcCard();
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * let the listener know the deired IC card
	 */
	private void checkIcCard() {
		if (trackServiceCode.startsWith("2") || trackServiceCode.startsWith("6")) {
			onCardDected(CardDetected.ICCHIP);
		}
	}

	/**
	 * clear all track cached data
	 */
	private void clearTrackData() {
		cardHolder = "";
		track1Data = "";
		track2Data = "";
		track3Data = "";
		magPan = "";
		magExpDate = "";
		trackServiceCode = "";
		trackRandom = "";
	}

	public String getMagPan() {
		return magPan;
	}

	/**
	 * get the cached track1 data
	 */
	public String getTrack1Data() {
		return track1Data;
	}

	/**
	 * get the cached track2 data
	 */
	public String getTrack2Data() {
		return track2Data;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	/**
	 * get the random number of track 1~3 data
	 */
	public String getTrackRandom() {
		return trackRandom;
	}

	/**
	 * get the cached track3 data
	 */
	public String getTrack3Data() {
		return track3Data;
	}

	public String getTrackServiceCode() {
		return trackServiceCode;
	}

	/**
	 * An empty expiry is returned as null rather than "".
	 */
	public String getMagExpDate() {
		if (!HCBoolean.isEmpty(magExpDate)) {
			return magExpDate;
		}
		return null;
	}

	/**
	 * mPos configration
	 * 
	 */
	public String mPosmodifyConfig(String state) {
		String rtnData = "", cmd = "";

		if (state.equals(MPOS_PLAIN_STATE)) {

			cmd = "230100";
			rtnData = getDataWithCipherCode(cmd);
			cmd = "09020000";
			String rtnData2 = getDataWithCipherCode(cmd);
			if (rtnData != null && rtnData2 != null) {
				setConfigState(4);
				return rtnData + rtnData2;
			}
		} else if (state.equals(MPOS_DUKPT_STATE)) {
			cmd = "230102";
			rtnData = getDataWithCipherCode(cmd);
			if (rtnData != null) {
				setConfigState(4);
				return rtnData;
			}
		} else if (state.equals(MPOS_BPOS_STATE)) {
			cmd = "230103";
			rtnData = getDataWithCipherCode(cmd);
			cmd = "09020003";
			String rtnData2 = getDataWithCipherCode(cmd);
			if (rtnData != null && rtnData2 != null) {
				setConfigState(4);
				return rtnData + rtnData2;
			}
		} else if (state.equals(MPOS_UNIONPAY_STATE)) {
			cmd = "230104";
			rtnData = getDataWithCipherCode(cmd);
			cmd = "09020001";
			String rtnData2 = getDataWithCipherCode(cmd);
			if (rtnData != null && rtnData2 != null) {
				setConfigState(4);
				return rtnData + rtnData2;
			}
		}

		return "";
	}

	/**
	 * Returns the saved reply without touching the device when a check has run and nothing was
	 * modified since. Otherwise it sends "0903", saves the reply, marks the check done and clears
	 * the modified flag. On no reply it returns "".
	 */
	@Override
	public String mPoscheckConfig() {

		String rtnData = "", cmd = "";

		checkState = prefs.getBoolean("checkState", false);
		modifyState = prefs.getBoolean("modifyState", false);

		if (!modifyState && checkState) {
			rtnData = prefs.getString("plainState", "");
			return rtnData;
		} else {
			cmd = "0903";
			rtnData = getDataWithCipherCode(cmd);

			if (rtnData != null) {
				checkState = true;
				setConfigState(1);
				setConfigState(5);
				savePlainState(rtnData);
				return rtnData;
			}
		}

		return "";
	}

	/**
	 * save the plain state data
	 *
	 * @param plainState
	 */
	private void savePlainState(String plainState) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("plainState", plainState);
		editor.commit();
	}

	// 1: check done, 4: modified, 5: modify state reset
	private void setConfigState(int status) {
		SharedPreferences.Editor editor = prefs.edit();
		switch (status) {
		case 1:
			editor.putBoolean("checkState", true);
			break;
		case 4:
			editor.putBoolean("modifyState", true);
			break;
		case 5:
			editor.putBoolean("modifyState", false);
			break;
		}
		editor.commit();
	}

	private boolean printText = false;
	private PrintQueue printQueue;
	private boolean printQueueRunning = false; // for printText
	private BitmapPrintQueue bitmapQueue;
	/**
	 * Static, so this flag and the listener list are shared across instances and outlive a
	 * destroyed handler until onDestroy clears the list.
	 */
	private static volatile boolean openBitmapQueue = false;
	private static volatile List<SwipeListener> swipeListeners = new ArrayList<>();

	/**
	 * The packet is dropped without notice unless printQueueStart has been called and the queue is
	 * running.
	 */
	@Override
	public void printCipherCode(PrintPacket printPacket) {
		if (printQueue != null && printQueue.isRunning()) {
			printQueue.add(printPacket);
		}
	}

	/**
	 * stop printq runnable for printText
	 */
	public void printQueueStop() {
		try {
			if (printQueue != null) {
				printQueue.stop();
				printQueue = null;
				printQueueRunning = false;
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * start printat runnable for printText
	 */
	public void printQueueStart() {

		// Does nothing while a queue is already running, so repeated calls do not start a second
		// one.
		if (printQueue != null && printQueue.isRunning()) {
			return;
		}

		printQueue = new PrintQueue(this, settings);
		printQueue.start();
		printQueueRunning = true;
	}

	/**
	 * start printat runnable for bitmap printing
	 */
	public void prnQueueStart() {

		// Same guard for the bitmap queue. The static open flag is set only once a new queue has
		// started.
		if (bitmapQueue != null && bitmapQueue.isRunning()) {
			return;
		}

		bitmapQueue = new BitmapPrintQueue(this, settings);
		bitmapQueue.start();
		setOpenBitmapQueue(true);
	}

	/**
	 * stop printat runnable for bitmap printing
	 */
	public void prnQueueStop() {
		try {
			if (bitmapQueue != null) {
				bitmapQueue.stop();
				bitmapQueue = null;
				setOpenBitmapQueue(false);
			}

		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	public static boolean isOpenBitmapQueue() {
		return openBitmapQueue;
	}

	public static void setOpenBitmapQueue(boolean open) {
		MposHandler.openBitmapQueue = open;
	}

	/**
	 * With no running bitmap queue, this returns true and the bitmap is not queued. Otherwise it
	 * returns the queue's own add result.
	 */
	@Override
	public boolean printCipherCode(Bitmap bitmap) { 

		if (bitmapQueue != null && bitmapQueue.isRunning()) {
			return bitmapQueue.add(bitmap);
		} else {
			return true;
		}
	}
}
