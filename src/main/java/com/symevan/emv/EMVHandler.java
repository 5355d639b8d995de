/*
 * Runs an EMV chip-card transaction on a native kernel, calling its steps in order: application
 * selection, final selection, processing options, record reading, CAPK and revocation loading,
 * card authentication, cardholder verification, action analysis and the online step. During
 * process(), a background thread takes each command the kernel queues, sends it to the reader
 * through Settings and returns the parsed reply with setApduResult. The shared status field holds
 * each step's outcome, and cancelFlag ends the flow at its next check. whileFlag marks a
 * transaction owning the kernel until finishProcess clears it. EMVListener objects choose
 * applications, supply PINs and handle host messages unless auto-read is on.
 */
package com.symevan.emv;

import android.content.Context;
import android.util.Log;

import com.symevan.ApduTransmitter;
import com.symevan.Constants;
import com.symevan.JsonMapper;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class EMVHandler extends SwipeHandler {
	private static final String TAG = "EMVHandler";
	/**
	 * Listeners are asked in the order they were added, and for a choice the first usable answer
	 * wins.
	 */
	private List<EMVListener> _listeners = new ArrayList<EMVListener>();

	/**
	 * Carries the reader-side commands for the count read, each card APDU and the IC-off request.
	 */
	public Settings settings;
	/**
	 * Set by emvProcess or kernelInit. The flow reads the slot, CAPKs, revocation entries and
	 * read-only flag from it, so it must be set before process() runs.
	 */
	private EMVParam param;
	/**
	 * Loaded from the reader by setEmvMode or icReset, or bumped by one when no count comes back.
	 * Its last four decimal digits are written into tag 0x9F41.
	 */
	private long counter = 0L;
	/**
	 * True from the claim at the start of a transaction until finishProcess. The exchange thread
	 * loops on it and icOff waits for it to drop.
	 */
	public volatile boolean whileFlag = false;
	/**
	 * True only while the exchange thread waits on the reader's reply to one APDU, so icOff can
	 * hold back its own command.
	 */
	public volatile boolean sendFlag = false;
	/**
	 * Set by cancel() and cleared at the start of each run. It is checked after every kernel step.
	 */
	public volatile boolean cancelFlag = false;
	/** Held while a transaction waits for the kernel and takes it, so only one caller takes it. */
	private final Object kernelLock = new Object();
	private boolean showFlag = false;
	/**
	 * True only for the duration of pinEntryProcess.
	 */
	public boolean verfityFlag = false;
	public boolean isBlueTooth = false;
	public boolean isUsbOTG = false;
	/**
	 * When true no listener is asked anything. The first sorted application is taken, display
	 * passes, no PIN is read and no host message is sent, so the online step sees no response.
	 */
	private boolean isAutoRead = true;

	public EMVHandler(Context context) {
		super(context);
		this.settings = new Settings(this);
	}

	/**
	 * A listener equal to one already registered is ignored, so it is not called twice for one
	 * event.
	 */
	public void addEMVListener(EMVListener listener) {
		if (this._listeners.contains(listener)) {
			return;
		}
		this._listeners.add(listener);
	}

	public void removeEMVListener(EMVListener listener) {
		this._listeners.remove(listener);
	}

	public void setShowAPDU(boolean flag) {
		this.showFlag = flag;
	}

	public boolean isBlueTooth() {
		return this.isBlueTooth;
	}

	public void setBlueTooth(boolean flag) {
		this.isBlueTooth = flag;
	}

	public boolean isUsbOTG() {
		return this.isUsbOTG;
	}

	public void setUsbOTG(boolean flag) {
		this.isUsbOTG = flag;
	}

	public boolean isShowAPDU() {
		return this.showFlag;
	}

	public boolean isRunning() {
		return this.whileFlag;
	}

	public boolean isAutoRead() {
		return this.isAutoRead;
	}

	public void setAutoRead(boolean flag) {
		this.isAutoRead = flag;
	}

	/**
	 * Safe from a listener callback and from the reader's own thread: it only flags the
	 * transaction and closes the APDU exchange, and the transaction ends at its next step.
	 */
	public void cancel() {
		this.cancelFlag = true;

		finishExchangeAPDU();
	}

	/**
	 * Outcome of the last kernel step, or a value set by the exchange thread. See the status
	 * field.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Text outcome such as "Trans Approved!" left by the last run.
	 */
	public String getMessage() {
		return this.msg;
	}

	public String getTLVData(int tag) {
		return getTLVDataByTag(tag);
	}

	/**
	 * Loads this transaction's parameters and applications into the kernel, puts the reader into
	 * EMV mode and runs the full flow. A nonzero result from setEmvMode, such as
	 * EMV_READER_DISCONN, is returned before the card is touched.
	 */
	public int emvProcess(EMVParam param) {
		this.param = param;

		kernelInit(param.getEmvParam(), param.getTransData());

		for (EMVApp app : (List<EMVApp>) param.getApps()) {
			addApp(app);
		}

		this.msg = "";
		this.cancelFlag = false;
		int result = setEmvMode();
		if (result != 0) {
			return result;
		}

		return runTransaction();
	}

	/**
	 * Sends two reader commands. The first must get a reply or the method returns -1, and the
	 * second's reply seeds counter.
	 */
	private int setEmvMode() {
		if (!isConnected()) {
			return EMVConstants.EMV_READER_DISCONN;
		}

		this.msg = "";
		this.cancelFlag = false;

		if (isShowAPDU()) {
			Log.d(TAG, "SET EMV");
		}

		String sendApdu = "03 07 0b 00";
		String rsp = getDataWithCipherCode(sendApdu);

		if (isShowAPDU()) {
			Log.d(TAG, "Response <= " + rsp);
		}

		if (rsp == null) {
			Log.d(TAG, "EMV model set Error...");
			return -1;
		}

		int length = 0;
		if (isShowAPDU()) {
			Log.d(TAG, "GET COUNT");
		}

		sendApdu = "03 07 0d 00";
		rsp = getDataWithCipherCode(sendApdu);

		if (isShowAPDU()) {
			Log.d(TAG, "Response <= " + rsp);
		}

		// no usable count from the reader: just advance the local counter
		if ((rsp == null) || (!rsp.startsWith("38 ")) || (rsp.length() <= 14)) {
			this.counter += 1L;
			return 0;
		}

		// The four bytes after the leading "38" token are little-endian: a reply "38 10 27 00 00
		// …" gives 0x10 + 0x27·0x100 = 10000. The top byte is scaled by a long so a value of 0x80
		// or more does not overflow int.
		String[] counts = rsp.split(" ");
		this.counter = (Integer.parseInt(counts[(length + 1)], 16)
				+ Integer.parseInt(counts[(length + 2)], 16) * 0x100
				+ Integer.parseInt(counts[(length + 3)], 16) * 0x10000 + Integer
				.parseInt(counts[(length + 4)], 16) * 0x1000000L);

		return 0;
	}

	/**
	 * Runs one transaction after setup and returns STATUS_OK, EMV_USER_CANCEL or the failing
	 * step's status, with a text outcome left in msg. Every return after the claim below calls
	 * finishProcess first, so whileFlag is released.
	 */
	private int runTransaction() {
		List appList2 = null;
		// The spin runs while holding kernelLock. Later callers queue on the monitor, so only one
		// waiting caller sees whileFlag drop and claims it.
		synchronized (kernelLock) {
			while (this.whileFlag)
				;
			this.whileFlag = true;
		}
		this.msg = "";
		this.cancelFlag = false;
		this.verfityFlag = false;

		exchangeAPDU();

		if (isShowAPDU()) {
			Log.d(TAG, "App Slt...");
		}

		int select = param.getSlot();

		// Candidates come back as JSON text, each parsed below. A null or empty list ends the run
		// with the kernel's status.
		List appList = appSelect(select);

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");

			}

			finishProcess();

			this.msg = "Trans Terminated!";

			return EMVConstants.EMV_USER_CANCEL;

		}

		if ((this.status != EMVConstants.STATUS_OK) || (appList == null)
				|| (appList.isEmpty())) {
			if (isShowAPDU()) {
				Log.d(TAG, "App Slt Fail!");
			}

			finishProcess();
			this.msg = "Trans Terminated!";
			return this.status;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "App Slt Ok!");
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Final Slt...");
		}

		// Each pass picks one candidate, final-selects it and runs GPO. A rejected candidate is
		// removed and the loop repeats, and the loop is left only when GPO succeeds.
		while (true) {
			int idx = -1;

			// A lone candidate is taken directly unless it has a priority with bit 0x80 set. A
			// parse failure leaves idx at -1, so the candidate goes through the choice below.
			if (appList.size() == 1) {
				try {
					if (isShowAPDU()) {
						Log.d(TAG, "App: "
								+ ((String) appList.get(0)).toString());
					}
					JSONObject jObject = new JSONObject((String) appList.get(0));
					if (jObject.getInt("priorityExistFlg") == 0) {
						idx = 0;
					} else {
						if ((jObject.getInt("priority") & 0x80) == 0) {
							idx = 0;
						}
					}
				} catch (Exception e) {
					if (isShowAPDU()) {
						Log.d(TAG, "Final Slt Fail["
								+ e.getLocalizedMessage() + "]");
					}
				}
			}

			if ((idx < 0) && (appList.size() > 0)) {
				// The sorted list is built once and kept in step with appList on removals.
				// AppBean's ordering decides what listeners see and which entry auto-read takes.
				if (appList2 == null) {
					JsonMapper jm = new JsonMapper();
					List appCandidateList = new ArrayList();
					for (String app : (List<String>) appList) {
						if (isShowAPDU()) {
							Log.d(TAG, "App: " + app);
						}
						AppBean appCandidate = (AppBean) jm
								.fromJson(app, AppBean.class);
						appCandidate.content = app;
						appCandidateList.add(appCandidate);
					}
					Collections.sort(appCandidateList);

					appList2 = new ArrayList();
					for (AppBean appCandidate : (List<AppBean>) appCandidateList) {
						appList2.add(appCandidate.content);
					}
					appCandidateList.clear();
				}

				if (!this.isAutoRead) {
					// A negative answer passes the question to the next listener. An answer at or
					// beyond the list size is ignored too and leaves idx as it was.
					for (EMVListener listener : (List<EMVListener>) this._listeners) {

						int selectIdx = listener.onSelectApp(appList2);

						if (selectIdx < 0) {
							continue;
						}
						if (selectIdx < appList2.size()) {
							idx = selectIdx;
							break;
						}

					}

				} else {
					// Auto-read takes the first sorted entry.
					idx = 0;
				}

				if ((idx >= 0) && (idx < appList2.size())) {
					// finalSelect indexes the kernel's original order, so the chosen sorted entry
					// is mapped back. With appList [A, B] sorted as [B, A], choosing 0 yields
					// indexOf(B) = 1.
					idx = appList.indexOf(appList2.get(idx));
				} else {
					idx = -1;
				}

				if (isShowAPDU()) {
					Log.d(TAG, "Sel Idx " + idx);
				}

			}

			if (this.cancelFlag) {
				if (isShowAPDU()) {
					Log.d(TAG, "Cancel the process");
				}

				finishProcess();

				this.msg = "Trans Terminated!";

				return EMVConstants.EMV_USER_CANCEL;
			}

			String app = null;

			// No valid choice ends the run as a user cancel. This includes a list emptied after
			// every candidate was rejected.
			if ((idx < 0) || (idx >= appList.size())) {
				if (isShowAPDU()) {
					Log.d(TAG, "Final Slt Cancel");
				}

				finishProcess();
				this.msg = "Trans Terminated!";
				return EMVConstants.EMV_USER_CANCEL;
			}

			finalSelect(idx);

			if (this.cancelFlag) {
				if (isShowAPDU()) {
					Log.d(TAG, "Cancel the process");
				}

				finishProcess();

				this.msg = "Trans Terminated!";

				return EMVConstants.EMV_USER_CANCEL;
			}

			// The kernel asks for another application, so this candidate is dropped from both
			// lists and selection starts over.
			if (this.status == EMVConstants.EMV_RESELECT_APP) {
				if (isShowAPDU()) {
					Log.d(TAG, "ReSel App");
				}
				app = (String) appList.remove(idx);
				if (appList2 == null) {
					continue;
				}
				appList2.remove(app);
			} else {
				if (this.status != EMVConstants.STATUS_OK) {
					if (isShowAPDU()) {
						Log.d(TAG, "Final Slt Fail");
					}

					finishProcess();
					this.msg = "Trans Terminated!";

					return this.status;
				}

				if (isShowAPDU()) {
					Log.d(TAG, "Get Final Slt");
				}

				getFinalApp();

				if (this.cancelFlag) {
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}

					finishProcess();

					this.msg = "Trans Terminated!";

					return EMVConstants.EMV_USER_CANCEL;
				}

				if (this.status != EMVConstants.STATUS_OK) {
					if (isShowAPDU()) {
						Log.d(TAG, "GetFinalApp Fail!");
					}

					finishProcess();

					this.msg = "Trans Terminated!";

					return this.status;
				}

				if (isShowAPDU()) {
					Log.d(TAG, "Account Slt...");
				}

				if (isShowAPDU()) {
					Log.d(TAG, "GPO Proccess...");
				}

				// Takes the last four decimal digits of counter, padded to eight characters (12345
				// gives "00002345"). It is stored as tag 40769 (0x9F41), with tag 40761 (0x9F39)
				// set to "05", before GPO.
				StringBuffer sb = new StringBuffer();
				sb.append(Long.toString(this.counter % 10000L));
				int len = 8 - sb.length();
				for (int i = 0; i < len; i++) {
					sb.insert(0, "0");
				}

				setTLVData(40769, sb.toString());

				setTLVData(40761, "05");
				getProcessOption();

				if (this.cancelFlag) {
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}

					finishProcess();

					this.msg = "Trans Terminated!";

					return EMVConstants.EMV_USER_CANCEL;
				}

				if (this.status == EMVConstants.STATUS_OK)
					break;
				// GPO answers of ICC_RSP_6985 or EMV_RSP_ERR drop this candidate and retry with
				// the rest. Any other failure ends the run.
				if ((this.status != EMVConstants.ICC_RSP_6985)
						&& (this.status != EMVConstants.EMV_RSP_ERR)) {
					if (isShowAPDU()) {
						Log.d(TAG, "GPO Proc Fail!");
					}

					finishProcess();

					this.msg = "Trans Terminated!";

					return this.status;
				}

				if (isShowAPDU()) {
					Log.d(TAG, "ReSel App");
				}
				app = (String) appList.remove(idx);
				if (appList2 == null) {
					continue;
				}
				appList2.remove(app);
			}
		}

		// Past this point selection is final, so the display list is no longer needed.
		if (appList2 != null) {
			appList2.clear();
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Read Data...");
		}

		readAppData();

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";

			return EMVConstants.EMV_USER_CANCEL;
		}

		if (this.status != EMVConstants.STATUS_OK) {
			if (isShowAPDU()) {
				Log.d(TAG, "Read Data Fail!");
			}

			finishProcess();

			this.msg = "Trans Terminated!";

			return this.status;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Read Data OK!");

			Log.d(TAG,
					"Terminal Capabilities: "
							+ getTLVDataByTag(40755));

			Log.d(TAG,
					"Additional Terminal Capabilities: "
							+ getTLVDataByTag(40768));

			Log.d(TAG, "Card No: " + getTLVDataByTag(90));

			String cardName1 = getTLVDataByTag(24352);

			if ((cardName1 != null) && (!"".equals(cardName1))) {
				byte[] cardName = StringUtils.convertHexToBytes(cardName1);
				Log.d(TAG, "Card Holder: " + new String(cardName));
			} else {
				Log.d(TAG, "Card Holder: ");
			}

			Log.d(TAG, "Expiration Date: " + getTLVDataByTag(24356));
			Log.d(TAG, "Service Code: " + getTLVDataByTag(24368));
		}

		// A read-only run returns OK once the card data is read, skipping authentication and the
		// decision steps.
		if (this.param.isReadOnly()) {
			finishProcess();

			return EMVConstants.STATUS_OK;
		}

		// display lets listeners stop the run after reading, and a refusal counts as a user
		// cancel.
		if (!display()) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Add CAPK...");
		}

		// Tag 143 (0x8F) gives the card's CA key index and 40710 (0x9F06) the value matched
		// against CAPK RIDs. A value that is not read, or a non-OK status, skips CAPK and
		// revocation loading and the run goes on.
		String keyId = getTLVDataByTag(143);

		if (isShowAPDU()) {
			Log.d(TAG, "keyId:" + keyId);
		}

		String rid = null;
		if ((this.status == EMVConstants.STATUS_OK) && (keyId != null)) {
			rid = getTLVDataByTag(40710);

			if ((this.status != EMVConstants.STATUS_OK) || (rid == null)) {
				keyId = null;
			}

		} else {
			keyId = null;
		}
		// A CAPK or revocation load that leaves a non-OK status ends the run with a specific
		// message.
		if (keyId != null) {
			addCapk(keyId, rid);

			if (this.status != EMVConstants.STATUS_OK) {
				if (isShowAPDU()) {
					Log.d(TAG, "Add CAPK Fail!");
				}

				finishProcess();

				this.msg = "Add CAPK Fail, Trans Terminated!";

				return this.status;
			}

			if (isShowAPDU()) {
				Log.d(TAG, "Add Revoc...");
			}

			addRevoc(keyId, rid);

			if (this.status != EMVConstants.STATUS_OK) {
				if (isShowAPDU()) {
					Log.d(TAG, "Add Revoc Fail!");
				}

				finishProcess();

				this.msg = "Add Revoc Fail, Trans Terminated!";

				return this.status;
			}
		}

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";

			return EMVConstants.EMV_USER_CANCEL;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Card Auth...");
		}

		cardAuth();

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}

		if (this.status != EMVConstants.STATUS_OK) {
			if (isShowAPDU()) {
				Log.d(TAG, "Card Auth Fail!");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return this.status;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "TransProcess...");
		}

		// transProcess returns the PIN try count used below. A status above zero names the PIN
		// method the kernel wants.
		int cvmType = transProcess();

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";

			return EMVConstants.EMV_USER_CANCEL;
		}

		if (this.status < EMVConstants.STATUS_OK) {
			if (isShowAPDU()) {
				Log.d(TAG, "TransProcess Fail!");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return this.status;
		}

		// Offline PIN is entered only with tries left, while online PIN is entered even at zero.
		// Status 2 with 3 tries enters PIN; status 2 with 0 tries goes straight to action
		// analysis.
		if ((this.status > EMVConstants.STATUS_OK)
				&& (((this.status == EMVConstants.EMV_CVM_OFF_PLAIN_PIN) || (this.status == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN))
						&& (cvmType > 0) || (this.status == EMVConstants.EMV_CVM_ONLINE_PIN)
						&& (cvmType >= 0))) {
			if (isShowAPDU()) {
				Log.d(TAG, "PINEntryProc...");
			}

			this.verfityFlag = true;
			pinEntryProcess(cvmType);

			this.verfityFlag = false;
			if (this.cancelFlag) {
				if (isShowAPDU()) {
					Log.d(TAG, "Cancel the process");
				}

				finishProcess();

				this.msg = "Trans Terminated!";
				return EMVConstants.EMV_USER_CANCEL;
			}

			// A kernel EMV_USER_CANCEL from PIN entry goes on to action analysis, since only
			// cancelFlag stops the run. Any other non-OK status ends it, including an offline PIN
			// request still pending after the tries run out.
			if ((this.status != EMVConstants.STATUS_OK)
					&& (this.status != EMVConstants.EMV_USER_CANCEL)) {
				if (isShowAPDU()) {
					Log.d(TAG, "PINEntryProc Fail!");
				}

				finishProcess();

				this.msg = "Trans Terminated!";
				return this.status;
			}

		}

		if (isShowAPDU()) {
			Log.d(TAG, "ActionAnalyse...");
		}

		// actionAnalyse returns the AC type. EMV_AC_TC is approved offline and confirmed; any
		// other type goes online.
		int transType = actionAnalyse();
		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}

		if (this.status == EMVConstants.EMV_DENIAL) {
			if (isShowAPDU()) {
				Log.d(TAG, "Trans Declined!");
			}

			finishProcess();
			this.msg = "Trans Declined!";
			return this.status;
		}

		if (this.status == EMVConstants.EMV_NOT_ACCEPT) {
			if (isShowAPDU()) {
				Log.d(TAG, "Not Accept!");
			}

			finishProcess();
			this.msg = "Not Accept!";
			return this.status;
		}
		if (this.status != EMVConstants.STATUS_OK) {
			if (isShowAPDU()) {
				Log.d(TAG, "Trans Terminated!");
			}

			finishProcess();
			this.msg = "Trans Terminated!";
			return this.status;
		}

		if (transType == EMVConstants.EMV_AC_TC) {
			if (isShowAPDU()) {
				Log.d(TAG, "Trans Approved!");
			}

			confirmMsgProcess();

			finishProcess();
			this.msg = "Trans Approved!";
			return EMVConstants.STATUS_OK;
		}

		if (isShowAPDU()) {
			Log.d(TAG, "Trans Online...");
		}

		// Returns the first non-null host response from the listeners, or null in auto-read mode.
		EMVResponse onResponse = onlineMsgProcess();
		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}

		// flag marks a host approval, and isReject marks an ARC that is null or not four
		// characters after trimming. isNotResp marks no response at all. Together they decide
		// below whether a reversal is sent.
		int flag = 0;
		int isNotResp = 0;
		int isReject = 0;
		int rspStatus = EMVConstants.ONLINE_DENIAL;
		if (onResponse != null) {
			if (onResponse.getStatus() == EMVConstants.ONLINE_APPROVE) {
				flag = 1;
				rspStatus = EMVConstants.ONLINE_APPROVE;
			}

			// A bad ARC overrides a host approval. Status ONLINE_APPROVE with ARC "00" still
			// reports ONLINE_FAILED to the kernel and clears flag.
			if ((onResponse.getARC() == null)
					|| (onResponse.getARC().trim().length() != 4)) {
				flag = 0;
				isReject = 1;
				rspStatus = EMVConstants.ONLINE_FAILED;
			} else {
				// The ARC goes to tag 138 (0x8A). Issuer authentication data of 16 to 32
				// characters goes to tag 145 (0x91); IAD outside that range is not stored.
				setTLVData(138, onResponse.getARC().trim());
			}

			if ((onResponse.getIAD() != null)
					&& (onResponse.getIAD().trim().length() >= 16)
					&& (onResponse.getIAD().trim().length() <= 32)) {
				setTLVData(145, onResponse.getIAD().trim());
			}

			// A null script becomes an empty string, so the kernel always gets a non-null script
			// argument.
			String script = onResponse.getScript();
			if (script == null) {
				script = "";
			} else {
				script = script.trim();
			}
			onlineDataProcess(script, transType, rspStatus);
		} else {
			isNotResp = 1;

			onlineDataProcess("", transType, EMVConstants.ONLINE_FAILED);
		}

		// Issuer script results, when the kernel has any, are stored as tag 57137 (0xDF31).
		String script = getScriptResult();

		if (script != null) {
			setTLVData(57137, script);
		}

		if (this.cancelFlag) {
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}

			finishProcess();

			this.msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}

		// The kernel's final status and the host flags decide the ending. A kernel approval
		// without a host approval sends a reversal and still confirms. A host approval followed by
		// kernel EMV_DENIAL also sends a reversal.
		if (this.status == EMVConstants.STATUS_OK) {
			if (flag != 0) {
				if (isShowAPDU()) {
					Log.d(TAG, "Txn Online Approved!");
				}

				this.msg = "Txn Online Approved!";
			} else {
				reversalMsgProcess();

				if (isShowAPDU()) {
					Log.d(TAG, "Trans Approved!");
				}

				this.msg = "Trans Approved!";
			}

			confirmMsgProcess();
		} else if (this.status == EMVConstants.EMV_DENIAL) {
			if (isShowAPDU()) {
				Log.d(TAG, "Txn Online Declined!");
			}

			if ((flag != 0) || (isNotResp != 0) || (isReject != 0)) {
				reversalMsgProcess();
			}

			this.msg = "Txn Online Declined!";
		} else if (this.status == EMVConstants.EMV_NOT_ACCEPT) {
			if (isShowAPDU()) {
				Log.d(TAG, "Not Accept!");
			}

			this.msg = "Not Accept!";

			if ((flag != 0) || (isNotResp != 0)) {
				reversalMsgProcess();
			}
		} else {
			if (isShowAPDU()) {
				Log.d(TAG, "Trans Terminated!");
			}

			this.msg = "Trans Terminated!";

			if ((flag != 0) || (isNotResp != 0)) {
				reversalMsgProcess();
			}
		}

		finishProcess();

		return this.status;
	}

	/**
	 * @Description initialize EMV kernel
	 * @param	param	EMV parameters
	 */
	@Override
	public void kernelInit(EMVParam param) {
		// Reconciles the handshake value with the reader first. It then stores param and registers
		// each application as emvProcess does, but runs nothing; process() relies on the param set
		// here.
		restoreShakeHand();
		this.param = param;

		kernelInit(param.getEmvParam(), param.getTransData());
		for (EMVApp emvApp : param.getApps()) {
			addApp(emvApp);
		}

		msg = "";
		cancelFlag = false;
	}

	/**
	 * @Description IC reset
	 * @return count data read from the device
	 */
	@Override
	public String icReset() {
		this.msg = "";
		this.cancelFlag = false;
		
		String data = null;
		
		if (isShowAPDU()) {
			Log.d(TAG, "GET COUNT");
		}
		// The reply's first two characters are skipped and the next four bytes read little-endian.
		// So "0010270000" gives 0x10 + 0x27·0x100 = 10000. A reply of eight characters or fewer
		// just increments counter.
		data = settings.tposGetCount();
		if (data != null && data.length() > 8) {
			String dataByte = data.substring(2).replaceAll("..", "$0 ").trim();
			String [] strByte = dataByte.split(" ");

			counter = Integer.parseInt(strByte[0], 16) + 
					Integer.parseInt(strByte[1], 16) * 0x100 +
							Integer.parseInt(strByte[2], 16) * 0x10000 +
									Integer.parseInt(strByte[3], 16) * 0x1000000L;
		} else {
			counter ++;
		}

		return data;
	}

	/**
	 * @Description get IC data and process
	 * @return status
	 */
	@Override
	public int process() {
		// A signature check of 0 refuses the run before the claim, so whileFlag is left as it was.
		if (checkSignatureStatus() == 0) {
			Log.d(TAG, "EMV Kernel Signature error...");
			return EMVConstants.EMV_SIG_ERR;
		}
		// Same claim as runTransaction: the spin holds kernelLock, so only one waiting caller
		// takes whileFlag when finishProcess clears it.
		synchronized (kernelLock) {
			while (whileFlag){}
			whileFlag = true;
		}
		this.msg = "";
		this.cancelFlag = false;
		this.verfityFlag = false;
		// The exchange thread must be running before appSelect, because it carries the reader's
		// replies for every kernel command.
		startApduExchange();
		//Application Selection
		if (isShowAPDU()) {
			Log.d(TAG, "App Slt...");
		}
		// Each returned candidate is JSON text naming its priority fields. A null or empty list
		// skips to the failure ending at the bottom.
		List<String> appList = appSelect(param.getSlot());
		if (cancelFlag) {	//user terminated the session
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}
			finishProcess();
			msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}
		if (status == EMVConstants.STATUS_OK && appList != null && !appList.isEmpty()){
			if (isShowAPDU()) {
				Log.d(TAG, "App Slt Ok!");
			}
			// interface to choose application if more than one
			if (isShowAPDU()) {
				Log.d(TAG, "Final Slt...");
			}
			List<String> appNameList = null;
			while(true){
				int index = -1;
				if(appList.size() == 1){
					try {
						if (isShowAPDU()) {
							Log.d(TAG, "App: " + appList.get(0));
						}
						JSONObject obj = new JSONObject(appList.get(0));
						// A lone candidate with no priority, or with bit 0x80 of its priority
						// clear, is selected without asking anyone.
						if(obj.getInt("priorityExistFlg") == 0 || (obj.getInt("priority") & 0x80) == 0){
							index = 0;
						}
					} catch (Exception e) {
						if (isShowAPDU()) {
							Log.d(TAG, "Final Slt Fail[" + e.getLocalizedMessage() + "]");
						}
					}
				}
				if(index < 0 && appList.size() > 0){
					if(appNameList == null){
						JsonMapper gson = new JsonMapper();
						List<AppBean> appCandidates = new ArrayList<AppBean>();
						for (String tmpApp:appList) {
							if (isShowAPDU()) {
								Log.d(TAG, "App: " + tmpApp);
							}
							// Each AppBean keeps its source text in content, so the sorted order
							// can be mapped back to appList entries.
							AppBean appCandidate = (AppBean) gson.fromJson(tmpApp, AppBean.class);
							appCandidate.content = tmpApp;
							appCandidates.add(appCandidate);
						}
						Collections.sort(appCandidates);
						appNameList = new ArrayList<String>();
						for (AppBean appCandidate:appCandidates) {
							appNameList.add(appCandidate.content);
						}
						appCandidates.clear();
						appCandidates = null;
					}
					//use listener to select app
					if(!isAutoRead){
						// Each listener's answer replaces index, and the loop stops at the first
						// in-range answer. If the last listener answers out of range, index
						// becomes -1 below.
						for (EMVListener listener : _listeners) {
							index = listener.onSelectApp(appNameList);
							if (index >= 0 && index < appNameList.size()) {
								break;
							}
						}
					}else{
						index = 0;
					}
					if (index >= 0 && index < appNameList.size()) {
						// The kernel's finalSelect uses appList order. With appList [A, B] sorted
						// as [B, A], a choice of 0 becomes index 1.
						index = appList.indexOf(appNameList.get(index));
					} else {
						index = -1;
					}
					if (isShowAPDU()) {
						Log.d(TAG, "Sel Idx " + index);
					}
				}
				if (cancelFlag) {	//user terminated the session
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}
					finishProcess();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				// An invalid choice breaks out to the user-cancel ending after the loop. This
				// includes an emptied candidate list.
				if (index < 0 || index >= appList.size()) {
					break;
				}
				finalSelect(index);
				if (cancelFlag) {	//user terminated the session
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}
					finishProcess();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				// A reselect request drops the candidate from both lists and repeats the choice
				// with the rest.
				if (status == EMVConstants.EMV_RESELECT_APP) {
					if (isShowAPDU()) {
						Log.d(TAG, "ReSel App");
					}

					String rejApp = appList.remove(index);

					if (appNameList != null) {
						appNameList.remove(rejApp);
					}
					continue;
				} else if (status != EMVConstants.STATUS_OK) {
					if (isShowAPDU()) {
						Log.d(TAG, "Final Slt Fail");
					}
					// end transaction
					finishProcess();
					msg = "Trans Terminated!";
					return status;
				}
				if (isShowAPDU()) {
					Log.d(TAG, "Get Final Slt");
				}
				// get final selected application
				getFinalApp();
				if (cancelFlag) {	//user terminated the session
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}
					finishProcess();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				//get final app failed
				if (status != EMVConstants.STATUS_OK) {
					if (isShowAPDU()) {
						Log.d(TAG, "GetFinalApp Fail!");
					}
					finishProcess();
					msg = "Trans Terminated!";
					return status;
				}
				//Account Type Selection
				if (isShowAPDU()) {
					Log.d(TAG, "Account Slt...");
				}
				//Get Processing Options
				if (isShowAPDU()) {
					Log.d(TAG, "GPO Proccess...");
				}
				getProcessOption();
				if (cancelFlag) {
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}
					finishProcess();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				// On GPO success the whole transaction finishes inside this branch and returns.
				// Only GPO retries continue the loop.
				if (status == EMVConstants.STATUS_OK) {
					if (appNameList != null) {
						appNameList.clear();
						appNameList = null;
					}
					//Read Application Data
					if (isShowAPDU()) {
						Log.d(TAG, "Read Data...");
					}
					readAppData();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if(status == EMVConstants.STATUS_OK){
						// The counter is stored here after the records are read and padded to four
						// digits: counter 7 gives "0007", and 12345 gives "2345".
						StringBuffer strCounter = new StringBuffer();
						strCounter.append(Long.toString(counter % 10000));
						for (int i = 0, l = 4 - strCounter.length(); i < l; i ++) {
							strCounter.insert(0, "0");
						}
						setTLVData(0x9F41, strCounter.toString());
						setTLVData(0x9F39, "05");
						if (isShowAPDU()) {
							Log.d(TAG, "Read Data OK!");
							Log.d(TAG, "Terminal Capabilities: " + getTLVDataByTag(0x9F33));
							Log.d(TAG, "Additional Terminal Capabilities: " + getTLVDataByTag(0x9F40));
							Log.d(TAG, "Card No: " + getTLVDataByTag(0x5A));
							String holder = getTLVDataByTag(0x5F20);
							if(holder != null && !"".equals(holder)){
								Log.d(TAG, "Card Holder: " + new String(StringUtils.convertHexToBytes(holder)));
							}else{
								Log.d(TAG, "Card Holder: ");
							}
							Log.d(TAG, "Expiration Date: " + getTLVDataByTag(0x5F24));
							Log.d(TAG, "Service Code: " + getTLVDataByTag(0x5F30));
						}
					}else{
						if (isShowAPDU()) {
							Log.d(TAG, "Read Data Fail!");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return status;
					}
					// A read-only run stops with OK before display, authentication and the
					// decision steps.
					if(param.isReadOnly()){
						finishProcess();
						return EMVConstants.STATUS_OK;
					}
					if(!display()){
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (isShowAPDU()) {
						Log.d(TAG, "Add CAPK...");
					}
					// find the CAPK matching the card's key index and RID
					String keyIdHex = getTLVDataByTag(0x8F);
					// Nested checks mean a key index or RID that is not read skips CAPK and
					// revocation loading without failing the run.
					if (status == EMVConstants.STATUS_OK && keyIdHex != null) {
						String rid = getTLVDataByTag(0x9F06);
						if (status == EMVConstants.STATUS_OK && rid != null) {
							addCapk(keyIdHex, rid);
							//Add CAPK failed
							if (status != EMVConstants.STATUS_OK) {
								if (isShowAPDU()) {
									Log.d(TAG, "Add CAPK Fail!");
								}
								finishProcess();
								msg = "Add CAPK Fail, Trans Terminated!";
								return status;
							}
							if (isShowAPDU()) {
								Log.d(TAG, "Add Revoc...");
							}
							addRevoc(keyIdHex, rid);
							if (status != EMVConstants.STATUS_OK) {
								if (isShowAPDU()) {
									Log.d(TAG, "Add Revoc Fail!");
								}
								finishProcess();
								msg = "Add Revoc Fail, Trans Terminated!";
								return status;
							}
						}
					}
					//=====Card Auth=====
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (isShowAPDU()) {
						Log.d(TAG, "Card Auth...");
					}
					cardAuth();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					//card Auth fail
					if (status != EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "Card Auth Fail!");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return status;
					}
					//Trans Process
					if (isShowAPDU()) {
						Log.d(TAG, "TransProcess...");
					}
					// The return value is the PIN try count later handed to pinEntryProcess.
					int pinTryCnt = transProcess();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (status < EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "TransProcess Fail!");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return status;
					}
					//PIN type
					if(status > EMVConstants.STATUS_OK
							&& ((status == EMVConstants.EMV_CVM_OFF_PLAIN_PIN||status == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) && pinTryCnt > 0
									|| status == EMVConstants.EMV_CVM_ONLINE_PIN && pinTryCnt >= 0)){
						if(isShowAPDU()){
							Log.d(TAG, "PINEntryProc...");
						}
						verfityFlag = true;
						pinEntryProcess(pinTryCnt);
						verfityFlag = false;
						if (cancelFlag) {
							if (isShowAPDU()) {
								Log.d(TAG, "Cancel the process");
							}
							finishProcess();
							msg = "Trans Terminated!";
							return EMVConstants.EMV_USER_CANCEL;
						}
						// EMV_USER_CANCEL from the kernel here continues to action analysis. Any
						// other non-OK status, such as an offline PIN request left pending, ends
						// the run.
						if(status != EMVConstants.STATUS_OK && status != EMVConstants.EMV_USER_CANCEL){
							if (isShowAPDU()) {
								Log.d(TAG, "PINEntryProc Fail!");
							}
							finishProcess();
							msg = "Trans Terminated!";
							return status;
						}
					}
					//=====Action Analyse=====
					if (isShowAPDU()) {
						Log.d(TAG, "ActionAnalyse...");
					}
					// The returned AC type decides offline approval (EMV_AC_TC) or the online
					// step.
					int action = actionAnalyse();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (status == EMVConstants.EMV_DENIAL) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Declined!");
						}
						finishProcess();
						msg = "Trans Declined!";
						return status;
					}
					if(status == EMVConstants.EMV_NOT_ACCEPT){
						if (isShowAPDU()) {
							Log.d(TAG, "Not Accept!");
						}
						finishProcess();
						msg = "Not Accept!";
						return status;
					}
					//end transaction if action analyse proc error
					if (status != EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Terminated!");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return status;
					}
					//Trans Approval
					if (action == EMVConstants.EMV_AC_TC) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Approved!");
						}
						confirmMsgProcess();
						finishProcess();
						msg = "Trans Approved!";
						return EMVConstants.STATUS_OK;
					}
					//=====Online Process=====
					if (isShowAPDU()) {
						Log.d(TAG, "Trans Online...");
					}
					EMVResponse response = onlineMsgProcess();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					//online process
					boolean arpcOnlineSucc = false;	//online approved
					boolean onlineFail = false;		//receive online response fail
					boolean arcDenl = false;		//arc fail
					if (response != null) {
						int onlineResult = EMVConstants.ONLINE_DENIAL;
						//online approval status
						if (response.getStatus() == EMVConstants.ONLINE_APPROVE) {
							arpcOnlineSucc = true;
							onlineResult = EMVConstants.ONLINE_APPROVE;
						}
						//Issuer response data: ARC
						if (response.getARC() != null && response.getARC().trim().length() == 4) {
							setTLVData(0x8A, response.getARC().trim());
						} else {
							arpcOnlineSucc = false;
							arcDenl = true;
							onlineResult = EMVConstants.ONLINE_FAILED;
						}
						//Issuer authentication data
						if (response.getIAD() != null && response.getIAD().trim().length() >= 16 && response.getIAD().trim().length() <= 32) {
							setTLVData(0x91, response.getIAD().trim());
						}
						//process issuer script and online result
						String script = response.getScript() == null ? "" : response.getScript().trim();
						onlineDataProcess(script, action, onlineResult);
					} else {
						onlineFail = true;
						// no response from host
						onlineDataProcess("", action, EMVConstants.ONLINE_FAILED);
					}
					// Stored as tag 0xDF31 only when the kernel returns a script result.
					String scriptTagDF31 = getScriptResult();
					if (scriptTagDF31 != null) {
						setTLVData(0xDF31, scriptTagDF31);
					}
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					//common procedure: confirm transaction or reverse transaction
					if (status == EMVConstants.STATUS_OK) {
						//online process
						if (arpcOnlineSucc) {
							if (isShowAPDU()) {
								Log.d(TAG, "Txn Online Approved!");
							}
							msg = "Txn Online Approved!";
						} else {
							reversalMsgProcess();
							if (isShowAPDU()) {
								Log.d(TAG, "Trans Approved!");
							}
							msg = "Trans Approved!";
						}
						confirmMsgProcess();
					} else if (status == EMVConstants.EMV_DENIAL) {
						if (isShowAPDU()) {
							Log.d(TAG, "Txn Online Declined!");
						}
						// On kernel denial a reversal goes out if the host approved, never
						// answered, or sent an unusable ARC. In the other non-OK endings a bad ARC
						// alone sends none.
						if (arpcOnlineSucc || onlineFail || arcDenl) {
							reversalMsgProcess();
						}
						msg = "Txn Online Declined!";
					} else {
						if(status == EMVConstants.EMV_NOT_ACCEPT){
							if (isShowAPDU()) {
								Log.d(TAG, "Not Accept!");
							}
							msg = "Not Accept!";
						}else{
							if (isShowAPDU()) {
								Log.d(TAG, "Trans Terminated!");
							}
							msg = "Trans Terminated!";
						}
						if (arpcOnlineSucc || onlineFail) {
							reversalMsgProcess();
						}
					}
					finishProcess();
					
					return status;
				}else{
					// These two GPO errors drop the candidate and retry selection; any other GPO
					// failure ends the run.
					if(status == EMVConstants.ICC_RSP_6985 || status == EMVConstants.EMV_RSP_ERR){
						if (isShowAPDU()) {
							Log.d(TAG, "ReSel App");
						}
						String rejApp = appList.remove(index);
						if (appNameList != null) {
							appNameList.remove(rejApp);
						}
						continue;
					}else{
						if (isShowAPDU()) {
							Log.d(TAG, "GPO Proc Fail!");
						}
						finishProcess();
						msg = "Trans Terminated!";
						return status;
					}
				}
			}
			// Reached only by breaking out of the loop on an invalid selection index.
			if (isShowAPDU()) {
				Log.d(TAG, "Final Slt Cancel");
			}
			finishProcess();	//end transaction
			msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}
		if (isShowAPDU()) {
			Log.d(TAG, "App Slt Fail!");
		}
		finishProcess();
		msg = "Trans Terminated!";
		//returns status 
		return status;
	}

	/**
	 * Sends SYS_SHAKE followed by the kernel's current handshake text. When the reply is neither
	 * null nor two characters long, its spaces are stripped and it is loaded back into the kernel
	 * as bytes.
	 */
	private void restoreShakeHand() {
		String scriptVal = getShakeHand();
		String validShakeHand = getDataWithCipherCode(Constants.SYS_SHAKE+scriptVal.trim());
		if(validShakeHand != null && validShakeHand.length() != 2){
			setShakeHand(StringUtils.convertHexToBytes(validShakeHand.replace(" ", "")));
		}
	}

	private void startApduExchange() {
		// this thread must be created to get response APDU data for JNI
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls the kernel for a queued command every 4 ms while a transaction owns it and
				// no cancel has been flagged.
				while (whileFlag && !cancelFlag) {
					Apdu_Send send = getApduCommand();
					if (send == null) {
						//have to wait for next loop
						try {
							Thread.sleep(4);
						} catch (Exception e) {
							continue;
						}
						continue;
					}
					short lc = send.getLC();
					byte[] command = send.getCommand();
					// A command whose four header bytes are all zero is skipped without being
					// sent.
					if(command[0] == 0 &&
							command[1] == 0 &&
									command[2] == 0 &&
											command[3] == 0){
						// skip empty command
						continue;
					}
					// Exactly Lc bytes are copied for logging. The command actually sent is
					// rebuilt from the kernel command's own fields.
					byte[] dataIn = new byte[lc];
					if (lc > 0) {
						System.arraycopy(send.getDataIn(), 0, dataIn, 0, lc);
					}
					if (isShowAPDU()) {
						if (lc > 0) {
							Log.d(TAG, "Send => " + bytesToHex(command, 4) + bytesToHex(new byte[]{(byte)lc}, 1) + bytesToHex(dataIn, lc));
						} else {
							Log.d(TAG, "Send => " + bytesToHex(command, 4) + bytesToHex(new byte[]{(byte)lc}, 1));
						}
					}
					// sendFlag covers only the blocking reader call, which is what icOff waits on.
					sendFlag = true;
					Apdu_Send sd = new Apdu_Send();
					sd.setCommand(send.getCommand());
					sd.setLC(send.getLC());
					sd.setDataIn(send.getDataIn());
					sd.setLE(send.getLE());
					Apdu_Resp rsp = new Apdu_Resp();
					String rspHex = settings.getDataWithAPDU(param.getSlot(), sd);
					sendFlag = false;
					if (rspHex == null) {	//time out
						if (isShowAPDU()) {
							Log.d(TAG, "Response <= [null] (Timeout)");
						}
						// A null or rejected reply, or a length mismatch, is reported as
						// EMV_TIME_OUT. The exchange then ends through finishProcess, which also
						// clears whileFlag.
						status = EMVConstants.EMV_TIME_OUT;
						//end transaction
						finishProcess();
						break;
					} else {	//response success 
						if (isShowAPDU()) {
							Log.d(TAG, "Response <= " + rspHex);
						}
					}
					if(!isValidResponse(rspHex)){
						status = EMVConstants.EMV_TIME_OUT;
						//end transaction
						finishProcess();
						break;
					}
					// The reply is two length bytes, data, then two status bytes. "0002abcd9000"
					// splits into 6 bytes and lenOut 2 passes 2 + 4 = 6; the data is "abcd", SWA
					// 0x90 and SWB 0x00.
					String tmp = rspHex.replaceAll("..", "$0 ").trim();
					String [] strByte = tmp.split(" ");
					int rspLen = strByte.length;
					int lenOut = Integer.parseInt(strByte[0], 16) * 256 + Integer.parseInt(strByte[1], 16);
					if (lenOut + 4 != rspLen) {
						status = EMVConstants.EMV_TIME_OUT;
						finishProcess();	//end transaction
						break;
					}
					//to fill rsp
					rsp.setLenOut((short) lenOut);
					if (lenOut != 0) {
						try {
							rsp.setDataOut(StringUtils.convertHexToBytes(rspHex.substring(4, 4 + lenOut * 2)));
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}
					} else {
						// An empty reply still hands the kernel a 512-byte buffer, with LenOut 0.
						rsp.setDataOut(new byte[512]);
					}
					rsp.setSWA(StringUtils.convertHexToBytes(strByte[rspLen - 2])[0]);
					rsp.setSWB(StringUtils.convertHexToBytes(strByte[rspLen - 1])[0]);

					Apdu_Resp resp = new Apdu_Resp();
					resp.setDataOut(rsp.getDataOut());
					resp.setLenOut(rsp.getLenOut());
					resp.setSWA(rsp.getSWA());
					resp.setSWB(rsp.getSWB());
					setApduResult(resp);
				}
			}
		}).start();
	}

	/**
	 * Rejects null, the exact reply "00" and three fixed twelve-character prefixes. Everything
	 * else goes on to the length check.
	 */
	private boolean isValidResponse(String inStrTemp)
	{
		if(inStrTemp == null)
		{
			return false;
		}
		
		if(inStrTemp.startsWith("ff3f00000000")){
			return false;
		}
		if(inStrTemp.startsWith("323f00000000")){
			return false;
		}
		if(inStrTemp.startsWith("333f00000000")){
			return false;
		}

		if(inStrTemp.equals("00")){
			return false;
		}

		return true;
	}

	/**
	 * Gives lowercase two-digit hex of the first len bytes, so {0x0A, 0xFF} gives "0aff". Returns
	 * null for a null or empty array, or when len exceeds its length.
	 */
	private String bytesToHex(byte[] bytes, int len) {
		StringBuilder buf = new StringBuilder("");
		if (bytes == null || bytes.length <= 0 || len > bytes.length) {
			return null;
		}
		int l = len;
		String stmp;
		for (int n = 0; n < l; n++) {
		    stmp = Integer.toHexString(bytes[n] & 0xFF);
		    if (stmp.length() < 2) {
				buf.append(0);
			}
			buf.append(stmp);
		}
		return buf.toString();
	}

	/**
	 * Waits until no transaction owns the kernel and no APDU is in flight, so the off command
	 * cannot land in the middle of an exchange.
	 */
	public void icOff() {
		while (this.whileFlag)
			;
		while (this.sendFlag)
			;

		if (isShowAPDU()) {
			Log.d(TAG, "IC Off");
		}

		String rsp = this.settings.icOff();

		if (isShowAPDU()) {
			Log.d(TAG, "Response <= " + rsp);
		}

		if ((isShowAPDU()) && (this.msg != null) && (!"".equals(this.msg))) {
			Log.d(TAG, "MSG = " + this.msg);
		}
	}

	/**
	 * Starts an ApduTransmitter on this handler in its own thread. runTransaction uses this where
	 * process() uses startApduExchange.
	 */
	private void exchangeAPDU() {
		ApduTransmitter transmitter = new ApduTransmitter(this);
		Thread thread = new Thread(transmitter);
		thread.start();
	}

	/**
	 * Kernel entry points bound to the JNIEMV library. The callers here read status after each
	 * void step as that step's outcome.
	 */
	private native void kernelInit(EMV_Param emvParam,
			EMV_TransData transData);

	private native void addApp(EMVApp app);

	public final native Apdu_Send getApduCommand();

	public final native void setApduResult(Apdu_Resp resp);

	private native List appSelect(int slot);

	private native void finalSelect(int index);

	private native void getFinalApp();

	private native void getProcessOption();

	private native void readAppData();

	public native String getTLVDataByTag(int tag);

	public native void setTLVData(int tag, String value);

	private native void addCapk(EMVCapk capk);

	private native void addRevoc(EMVRevoc revoc);

	private native void cardAuth();

	private native int transProcess();

	private native void pinVerify(int pinType, String pin);

	private native int actionAnalyse();

	private native void onlineDataProcess(String script, int acType,
			int onlineResult);

	private native void finishExchangeAPDU();

	private native String getShakeHand();

	private native void setShakeHand(byte[] shakeHand);

	private native int checkSignatureStatus();

	public native String getScriptResult();

	public native String getCapkCheckSum(EMVCapk capk);

	/**
	 * Like isValidResponse, but it matches four-character prefixes only and accepts "00".
	 */
	public final boolean checkResponse(String rspStr) {
		if (rspStr == null) {
			return false;
		}
		if (rspStr.startsWith("ff3f")) {
			return false;
		}
		if (rspStr.startsWith("323f")) {
			return false;
		}
		if (rspStr.startsWith("333f")) {
			return false;
		}

		return true;
	}

	/**
	 * In auto-read mode the run always continues. Otherwise the first listener whose onReadData
	 * returns true lets it go on; with no listeners, or none agreeing, the run is cancelled.
	 */
	private boolean display() {
		if (!this.isAutoRead) {
			for (EMVListener listener : (List<EMVListener>) this._listeners) {
				if (listener.onReadData()) {
					return true;
				}
			}

		} else {
			return true;
		}

		return false;
	}

	/**
	 * Parses the card's key index as hex and loads only the first CAPK in param whose key ID
	 * equals it and whose RID is a case-insensitive prefix of the card's value. No match loads
	 * nothing and leaves status as it was.
	 */
	private void addCapk(String keyIndex, String rid) {
		byte keyId = (byte) Integer.parseInt(keyIndex.trim(), 16);

		for (EMVCapk emvCapk : (List<EMVCapk>) this.param.getCapks()) {
			if ((keyId != emvCapk.getKeyID())
					|| (!rid.toLowerCase().startsWith(emvCapk.getRID()
							.toLowerCase()))) {
				continue;
			}

			// A null or empty checksum is replaced by a fixed 40-character default before the key
			// is loaded.
			if ((emvCapk.getCheckSum() == null)
					|| ("".equals(emvCapk.getCheckSum()))) {
				emvCapk.setCheckSum("0000000000000000000000000000000000000000");
			}

			if (isShowAPDU()) {
				Log.d(TAG, "Add CAPK[" + emvCapk.getKeyID() + ","
						+ emvCapk.getRID() + "," + emvCapk.getExponent() + ","
						+ emvCapk.getModul() + "," + emvCapk.getCheckSum()
						+ "]");
			}

			addCapk(emvCapk);

			break;
		}
	}

	/**
	 * Matches revocation entries the same way addCapk matches keys, by index and RID prefix. Only
	 * the first match goes to the kernel.
	 */
	private void addRevoc(String keyIndex, String rid) {
		byte keyId = (byte) Integer.parseInt(keyIndex.trim(), 16);

		for (EMVRevoc emvRevoc : (List<EMVRevoc>) this.param.getRevocs()) {
			if (keyId != emvRevoc.getUCIndex()) {
				continue;
			}

			if (!rid.toLowerCase().startsWith(emvRevoc.getUCRID().toLowerCase())) {
				continue;
			}

			if (isShowAPDU()) {
				Log.d(TAG, "Add Revoc[" + emvRevoc.getUCIndex() + ","
						+ emvRevoc.getUCRID() + "," + emvRevoc.getUCCertSn()
						+ "]");
			}

			addRevoc(emvRevoc);

			break;
		}
	}

	/**
	 * Repeats PIN entry while status asks for a PIN. Each pass reads a PIN, verifies it and
	 * decrements the local count. It stops on OK, user cancel or a count of zero or less; with 3
	 * offline tries and the kernel still asking, passes run at counts 3, 2 and 1.
	 */
	private void pinEntryProcess(int tryCounter) {
		String pin = null;
		int type = this.status;
		int counter = tryCounter;

		if (isShowAPDU()) {
			Log.d(TAG, "Start Pin Verfity Pin Type=" + type + " Try Cnt="
					+ tryCounter);
		}

		while ((type != EMVConstants.STATUS_OK)
				&& ((((type == EMVConstants.EMV_CVM_OFF_PLAIN_PIN)
						|| (type == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN)) && (counter > 0)) || ((type == EMVConstants.EMV_CVM_ONLINE_PIN) && (tryCounter >= 0)))) {
			if (isShowAPDU()) {
				Log.d(TAG, "Pin Verfity Pin Type=" + type + " Try Cnt="
						+ counter);
			}

			if (type == EMVConstants.EMV_CVM_ONLINE_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_ONLINE_PIN, counter);
				// A PIN that is null or under four characters is verified as empty. If the kernel
				// then still reports EMV_CVM_ONLINE_PIN, status is forced to OK so the flow goes
				// on without an online PIN.
				if ((pin == null) || (pin.length() < 4)) {
					pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, "");
					if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
						this.status = EMVConstants.STATUS_OK;
					}
				} else {
					pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, pin);
				}
				counter--;

				if (isShowAPDU()) {
					int length = pin == null ? 0 : pin.length();
					Log.d(TAG, "EMV_CVM_ONLINE_PIN Pin Len=" + length
							+ " Status=" + this.status);
				}

			} else if (type == EMVConstants.EMV_CVM_OFF_PLAIN_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, counter);
				if ((pin == null) || (pin.length() < 4)) {
					pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, "");
					// After an empty offline PIN, an EMV_CVM_ONLINE_PIN status is likewise turned
					// into OK.
					if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
						this.status = EMVConstants.STATUS_OK;
					}
				} else {
					pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, pin);
				}
				counter--;

				if (isShowAPDU()) {
					int length = pin == null ? 0 : pin.length();

					Log.d(TAG, "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + length
							+ " Status=" + this.status);
				}

			} else if (type == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, counter);
				if ((pin == null) || (pin.length() < 4)) {
					pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, "");
					if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
						this.status = EMVConstants.STATUS_OK;
					}
				} else {
					pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, pin);
				}
				counter--;

				if (isShowAPDU()) {
					int length = pin == null ? 0 : pin.length();

					Log.d(TAG, "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + length
							+ " Status=" + this.status);
				}

			} else {
				if (isShowAPDU()) {
					Log.d(TAG, "EMV_CVM_CMD_CANCEL");
				}
				return;
			}

			// The kernel's new status picks the next pass, so a change from one PIN method to
			// another is handled in the same loop.
			type = this.status;
			if (type == EMVConstants.STATUS_OK) {
				break;
			}
			if (type == EMVConstants.EMV_USER_CANCEL) {
				break;
			}
			if (counter <= 0) {
				break;
			}

		}

	}

	/**
	 * Returns the first non-null PIN a listener supplies. It returns null in auto-read mode or
	 * when no listener answers.
	 */
	private String readPin(int pinType, int pinTryCounter) {
		// the cardholder enters every PIN; auto-read mode asks no one and bypasses entry
		if (!this.isAutoRead) {
			for (EMVListener listener : (List<EMVListener>) this._listeners) {
				String pin = listener.onReadPin(pinType, pinTryCounter);
				if (pin != null) {
					return pin;
				}
			}
		}

		return null;
	}

	private EMVResponse onlineMsgProcess() {
		EMVResponse rsp = null;
		if (!this.isAutoRead) {
			for (EMVListener listener : (List<EMVListener>) this._listeners) {
				rsp = listener.onSubmitData();
				if (rsp != null) {
					return rsp;
				}
			}
		}
		return null;
	}

	/**
	 * Notifies every listener, not just the first, and none in auto-read mode.
	 */
	private void confirmMsgProcess() {
		if (!this.isAutoRead)
			for (EMVListener listener : (List<EMVListener>) this._listeners)
				listener.onConfirmData();
	}

	/**
	 * Like confirmMsgProcess, every listener is told and none in auto-read mode.
	 */
	private void reversalMsgProcess() {
		if (!this.isAutoRead)
			for (EMVListener listener : (List<EMVListener>) this._listeners)
				listener.onReversalData();
	}

	/** Stops a running kernel exchange and lets the next transaction start. */
	public void releaseEmv() {
		finishProcess();
	}

	/**
	 * Stops the kernel's APDU exchange and clears whileFlag. This ends the exchange thread's loop
	 * and lets a waiting transaction claim the kernel.
	 */
	public final void finishProcess() {
		finishExchangeAPDU();
		this.whileFlag = false;
	}

	public String getIcField55() {
		// Default tag list in decimal. For example 40707 is 0x9F03 and 40769 is 0x9F41.
		int[] tags = { 40742, 40743, 40720, 40759, 40758, 149, 154, 156,
				40706, 24362, 130, 40730, 40707, 40755, 40756, 40757, 40734,
				132, 40713, 40769, 40803 };
		return getIcField55(tags);
	}

	public String getIcField55(int[] tags) {
		StringBuffer buf = new StringBuffer();
		// For each tag with a value, appends the tag and the value's byte count (hex length / 2),
		// both through Settings.getHexString, then the value. A 10-character value is written with
		// count 5. Tags with no value are skipped, except 40707, which gets a six-byte zero entry.
		for (int tag : tags) {
			String tmp1 = getTLVDataByTag(tag);
			if (tmp1 != null) {
				buf.append(Settings.getHexString(tag));
				buf.append(Settings.getHexString(tmp1.length() / 2));
				buf.append(tmp1);
			} else if (tag == 40707) {
				buf.append("9F03");
				buf.append("06");
				buf.append("000000000000");
			}
		}
		return buf.toString();
	}

	public String getIcSeq() {
		// Tag 24372 (0x5F34) is prefixed with "0", so "01" becomes "001". Null when the kernel has
		// no value.
		String seq = getTLVDataByTag(24372);
		return seq == null ? null : "0" + seq;
	}

	public String getIcPan() {
		String tmp = getTLVDataByTag(90);
		// Tag 90 (0x5A) with one trailing lowercase "f" pad removed, so "123456789012345f" becomes
		// "123456789012345".
		if ((tmp != null) && (tmp.endsWith("f"))) {
			return tmp.substring(0, tmp.length() - 1);
		}
		return tmp;
	}

	public String getICTrack2Data() {
		// Tag 87 (0x57), with a trailing lowercase "f" pad removed as in getIcPan.
		String tmp = getTLVDataByTag(87);

		if ((tmp != null) && (tmp.endsWith("f"))) {
			return tmp.substring(0, tmp.length() - 1);
		}
		return tmp;
	}

	public String getIcExpDate() {
		// Tag 24356 is 0x5F24.
		return getTLVData(24356);
	}

	public String getIcEffDate() {
		// Tag 24357 is 0x5F25.
		return getTLVData(24357);
	}

	static {
		// Loads the kernel library when the class is first initialized, before any native method
		// can be called.
		System.loadLibrary("JNIEMV");
	}

	/**
	 * Starts at 255, which no step treats as OK. It is read after each kernel step as its outcome,
	 * and the exchange thread sets it to EMV_TIME_OUT on a failed reply, hence volatile.
	 */
	public volatile int status = 255;
	/**
	 * Reset to empty at each start and set to the text outcome before each return.
	 */
	private String msg = "";
}
