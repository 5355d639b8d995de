/*
 * Drives an EMV chip-card transaction by pairing a native JNI kernel with Java listener callbacks.
 * kernelInit loads the parameters and applications into the kernel, and icReset powers up and
 * authenticates the reader. process then walks the kernel through application selection, GPO,
 * record reading, card authentication, transaction checks, cardholder verification, action
 * analysis and online handling, reading the shared status field and the cancel flag after each
 * native step. An ApduTransmitter thread is started with this handler on every process call, and
 * the public static helpers expose private flags, status, settings and the native APDU exchange to
 * code that holds a handler.
 */
package com.symevan.emv;

import android.content.Context;
import android.util.Log;

import com.symevan.ApduTransmitter;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.RandomUtils;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EMVHandler extends SwipeHandler
{

	// 加载本地库
	static {
		// The library must load before any native method runs; if it cannot be found, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("JNIEMV");
	}

	private final static String TAG = "EMVHandler";

	// 设备参数配置
	private Settings settings;

	// IC卡交易参数配置
	private EMVParam param;

	// 回调接口
	private List _listeners = new ArrayList();;

	// 交易循环控制
	private volatile boolean whileFlag = false;
	/**
	 * Written only through setSendFlag; cancel and icOff spin until it is false.
	 */
	private volatile boolean sendFlag = false;
	/**
	 * Cleared at the start of each process call; process checks it after every native step and
	 * returns EMV_USER_CANCEL once it is set.
	 */
	private volatile boolean cancelFlag = false;
	private boolean showFlag = false;

	// IC卡交易执行状态
	private int status = 255;

	/**
	 * 构造函数
	 * @param context
	 */
	public EMVHandler(Context context)
	{
		super(context);
		settings = new Settings(this);
	}

	/**
	 * 添加交易事件回调接口
	 * @param listener
	 */
	public void addEMVListener(EMVListener listener)
	{
		// contains uses equals, so adding the same listener twice leaves one entry and one
		// callback per event.
		if(_listeners.contains(listener))
			return;
		_listeners.add(listener);
	}

	/**
	 * 删除交易事件回调接口
	 * @param listener
	 */
	public void removeEMVListener(EMVListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * 启用或关闭命令收发数据日志
	 * @param showFlag
	 */
	public void setShowAPDU(boolean showFlag) {
		this.showFlag = showFlag;
	}

	/**
	 * 是否启用命令收发数据日志
	 * @return
	 */
	public boolean isShowAPDU() {
		return this.showFlag;
	}

	/**
	 * 是否正在进行IC卡交易
	 * @return
	 */
	public boolean isRunning() {
		return whileFlag;
	}

	/**
	 * 终止IC卡交易流程
	 */
	public void cancel() {
		// The flag is set before the exchange is ended, so the process thread sees the cancel at
		// its next checkpoint. The caller then blocks until both the in-flight command and the
		// flow finish; when no flow is running, whileFlag is already false.
		cancelFlag = true;
		// 等待命令执行状态和流程执行状态
		finishExchangeAPDU();
		while (sendFlag) {}
		while (whileFlag) {}
	}

	/**
	 * 加载交易配置信息
	 * 用户在启动IC交易之前需要调用该函数进行相关信息配置
	 * @param param
	 */
	public void kernelInit(EMVParam param) {
		// The stored param is read later by process for the slot, the read-only mode, the CAPKs
		// and the revocation list. Calling process before this method makes param.getSlot() throw
		// NullPointerException.
		this.param = param;
		this.kernelInit(param.getEmvParam(), param.getTransData());
		List apps = param.getApps();
		for (int i = 0; i < apps.size(); i++) {
			EMVApp app = (EMVApp) apps.get(i);
			this.addApp(app);
		}
	}

	/**
	 * IC上电
	 * @return
	 */
	public String icReset() {
		// Returns null if the device is not connected, fails authentication, or gives no response
		// to the mode command; otherwise returns whatever settings.icReset returns.
		if(!isConnected())
			return null;
		if(!isPowerOn()) {
			// A freshly powered reader gets 500 ms to settle, and every reset then waits a further
			// 100 ms.
			powerOn();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		String randomHex;
		// 验证设备是否是授权设备，不是则不允许操作IC卡
		if(!this.authenticateDevice())
			return null;
		// 设置Apdu命令模式
		if(this.isShowAPDU())
			Log.d(TAG, "SET EMV");
		// Only a null response is treated as failure here; the content of the reply is not
		// checked.
		randomHex = this.getDataWithCipherCode("03 07 0b 00");
		if(this.isShowAPDU())
			Log.d(TAG, "Response <= " + randomHex);
		if(randomHex == null)
			return null;
		// IC卡上电复位
		if(this.isShowAPDU())
			Log.d(TAG, "IC Reset");
		randomHex = settings.icReset();
		if(this.isShowAPDU())
			Log.d(TAG, "Response <= " + randomHex);
		return randomHex;
	}

	/**
	 * 开始IC卡交易流程
	 * @return
	 */
	public int process() {

		// 判断是否正在进行IC卡交易
		while(this.whileFlag) {}
		// The spin just above waits for any earlier flow to end before this call marks the flow
		// running and clears a cancel left over from an earlier cancel call.
		this.whileFlag = true;
		this.cancelFlag = false;

		// 新建线程接收接口发送过来的命令
		new Thread(new ApduTransmitter(this)).start();

		// 输出应用选择前信息
		if(this.isShowAPDU())
			Log.d(TAG, "App Slt...");

		// 流程开始，首先进行应用选择
		List appList = this.appSelect(param.getSlot());

		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}

		// 输出应用选择后信息
		if(this.status != EMVConstants.STATUS_OK || appList == null || appList.isEmpty()) {
			if(this.isShowAPDU())
				Log.d(TAG, "App Slt Fail!");
			this.finishProcess();
			return this.status;
		} else {
			if(this.isShowAPDU())
				Log.d(TAG, "App Slt Ok!");
		}

		// 应用选择完成后选择应用
		if(this.isShowAPDU())
			Log.d(TAG, "Final Slt...");
		// -1 means no application chosen yet. Example: one app with priorityExistFlg 1 and
		// priority 0x01 gives 0x01 & 0x80 = 0, so index 0 is chosen without asking; priority 0x81
		// asks the listeners. A JSON parse error also leaves -1.
		int slt = -1;
		if(appList.size() == 1) {
			try {
				// 如果只有一个应用，存在优先级指示符且其最高位为0，则用户可以不选择直接默认选择该应用
				JSONObject object = new JSONObject((String)appList.get(0));
				boolean priorityExistFlg = object.getInt("priorityExistFlg") != 0;
				if(priorityExistFlg && (object.getInt("priority") & 0x80) == 0) {
					slt = 0;
				}
			} catch(Exception se) {}
		}
		if(slt < 0) {
			// 回调用户选择，直到某个回调返回有效的应用序号
			EMVListener listener;
			Iterator iter = _listeners.iterator();
			// Listeners are asked in turn until one returns an index in [0, size). If none does,
			// slt keeps the last value returned, or -1 when there are no listeners, and the range
			// check below ends the flow as a user cancel.
			while(iter.hasNext() && ((slt = (listener = (EMVListener) iter.next()).onSelectApp(appList)) < 0 || slt >= appList.size())) {

			}
		}

		// 输出应用最终选择前信息
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}

		// 输出应用最终选择后信息
		if(slt < 0 || slt >= appList.size()) {
			if(this.isShowAPDU())
				Log.d(TAG, "Final Slt Cancel");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}

		finalSelect(slt);
		// 输出应用最终选择前信息
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// A request to reselect the application is not retried; it ends the flow as a user cancel.
		if(this.status == EMVConstants.EMV_RESELECT_APP) {
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 输出应用最终选择后信息
		if(this.status != EMVConstants.STATUS_OK) {
			if(this.isShowAPDU())
				Log.d(TAG, "Final Slt Fail");
			this.finishProcess();
			return this.status;
		}

		// 取得应用选择结果
		this.getFinalApp();
		// 输出应用最终选择前信息
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 输出应用最终选择后信息
		if(this.status != 0x00) {
			if(this.isShowAPDU())
				Log.d(TAG, "GetFinalApp Fail!");
			this.finishProcess();
			return this.status;
		}

		// 账号选择
		if(this.isShowAPDU())
			Log.d(TAG, "Account Slt...");

		// 进行GPO处理
		if(this.isShowAPDU())
			Log.d(TAG, "GPO Proccess...");
		this.getProcessOption();
		// 输出GPO处理前信息
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 输出GPO处理后信息
		if(this.status != EMVConstants.STATUS_OK && this.status != EMVConstants.ICC_RSP_6985 && this.status != EMVConstants.EMV_APP_BLOCK) {
			if(this.isShowAPDU())
				Log.d(TAG, "GPO Proc Fail!");
			this.finishProcess();
			return this.status;
		}

		// 处理GPO状态码
		if(this.status != EMVConstants.STATUS_OK) {
			if(this.isShowAPDU())
				Log.d(TAG, "GPO Proc Fail!");
			this.finishProcess();
			return this.status;
		}

		// 读应用数据前信息
		if(this.isShowAPDU())
			Log.d(TAG, "Read Data...");

		// 读应用数据
		this.readAppData();
		// 读应用数据后信息
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 处理读应数据状态码
		if(this.status != EMVConstants.STATUS_OK) {
			if(this.isShowAPDU())
				Log.d(TAG, "Read Data Fail!");
			this.finishProcess();
			return this.status;
		}

		// 读应用数据输出信息
		if(this.isShowAPDU()) {
			Log.d(TAG, "Read Data OK!");
			Log.d(TAG, "Card No: " + getTLVData(0x5a));
			// The cardholder name tag is hex, so it is converted to bytes and decoded with the
			// platform default charset.
			Log.d(TAG, "Card Holder: " + new String(StringUtils.convertHexToBytes(getTLVData(0x5f20))));
			Log.d(TAG, "Expiration Date: " + getTLVData(0x5f24));
			Log.d(TAG, "Service Code: " + getTLVData(0x5f30));
		}

		// 判断是否只读卡数据不做后继处理 
		if(param.isReadOnly()) {
			// In read-only mode the flow stops after reading the records, skipping authentication
			// and all later steps.
			this.finishProcess();
			return EMVConstants.STATUS_OK;
		}
		// 卡认证前信息
		if(this.isShowAPDU())
			Log.d(TAG, "Card Auth...");

		// 加载CAPK证书和证书吊销列表
		String idx = getTLVData(0x8f);
		// CAPKs and revocation entries are loaded only when both tag 8F and tag 9F06 are read with
		// STATUS_OK. Otherwise cardAuth runs with no keys added for this card.
		if(this.status == EMVConstants.STATUS_OK && idx != null) {
			String rid = getTLVData(0x9f06);
			if(this.status == EMVConstants.STATUS_OK && rid != null) {
				loadCapks(idx, rid);
				loadRevocs(idx, rid);
			}
		}
		// 卡认证
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		this.cardAuth();
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 卡认证后信息
		if(this.status != EMVConstants.STATUS_OK) {
			if(this.isShowAPDU())
				Log.d(TAG, "Card Auth Fail!");
			this.finishProcess();
			return this.status;
		}

		// 交易检查流程
		if(this.isShowAPDU())
			Log.d(TAG, "TransProcess...");
		// transProcess returns a count that is used as PIN tries. The sign of status picks the
		// path: negative stops the flow, positive means cardholder verification is needed, and the
		// status value itself is the CVM type passed to verifyPin.
		int cvm = this.transProcess();
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 判断检查结果是否允许继续交易
		if(this.status < EMVConstants.STATUS_OK) {
			// 不允许继续交易
			if(this.isShowAPDU())
				Log.d(TAG, "TransProcess Fail!");
			this.finishProcess();
			return this.status;
		} else if(this.status > EMVConstants.STATUS_OK) {
			// 检查不成功，进行持卡人验证
			if(this.isShowAPDU())
				Log.d(TAG, "PINEntryProc...");
			this.verifyPin(cvm);
			if(this.cancelFlag) {
				Log.d(TAG, "Cancel the process");
				this.finishProcess();
				return EMVConstants.EMV_USER_CANCEL;
			}
			// 验证不成功
			if(this.status != EMVConstants.STATUS_OK) {
				// 返回错误状态
				if(this.isShowAPDU())
					Log.d(TAG, "PINEntryProc Fail!");
				this.finishProcess();
				return this.status;
			}
		}

		// 交易通过，进行授权分析处理
		if(this.isShowAPDU())
			Log.d(TAG, "ActionAnalyse...");
		// If actionRet is EMV_AC_TC the transaction is approved offline; any other result with
		// STATUS_OK goes online.
		int actionRet = this.actionAnalyse();
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 是否拒绝交易
		if(this.status == EMVConstants.EMV_DENIAL) {
			// 返回交易拒绝
			if(this.isShowAPDU())
				Log.d(TAG, "Trans Declined!");
			this.finishProcess();
			return this.status;
		}
		// 是否终止交易
		if(this.status != EMVConstants.STATUS_OK) {
			// 返回交易终止
			if(this.isShowAPDU())
				Log.d(TAG, "Trans Terminated!");
			this.finishProcess();
			return this.status;
		}
		// 是否离线批准交易
		if(actionRet == EMVConstants.EMV_AC_TC) {
			// 返回交易离线批准
			if(this.isShowAPDU())
				Log.d(TAG, "Trans Approved!");
			this.finishProcess();
			return EMVConstants.STATUS_OK;
		}

		// 取得联机交易明文数据
		if(this.isShowAPDU())
			Log.d(TAG, "Trans Online...");
		// Returns the first non-null data from a listener and sets status to ONLINE_APPROVE; if no
		// listener supplies data, status becomes APP_ONLINE_ABORT.
		String plainData = this.submitOnlineData();
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 联机交易是否取消
		if(this.status == EMVConstants.APP_ONLINE_ABORT) {
			// 返回交易被取消
			if(this.isShowAPDU())
				Log.d(TAG, "Trans Declined!");
			this.finishProcess();
			return EMVConstants.APP_ONLINE_ABORT;
		}

		// 处理联机交易数据
		this.onlineDataProcess(plainData, actionRet);
		if(this.cancelFlag) {
			Log.d(TAG, "Cancel the process");
			this.finishProcess();
			return EMVConstants.EMV_USER_CANCEL;
		}
		// 联机交易是否批准
		if(this.status == EMVConstants.STATUS_OK) {
			// 返回交易联机批准
			if(this.isShowAPDU())
				Log.d(TAG, "Txn Online Approved!");
		} else if(this.status == EMVConstants.EMV_DENIAL) {
			// 返回交易联机拒绝
			if(this.isShowAPDU())
				Log.d(TAG, "Txn Online Declined!");
		} else {
			// 返回交易终止
			if(this.isShowAPDU())
				Log.d(TAG, "Trans Terminated!");
		}

		// The value returned is whatever status onlineDataProcess left: STATUS_OK if approved
		// online, or EMV_DENIAL or another code.
		this.finishProcess();

		// 返回联机处理结果: STATUS_OK only when approved
		return this.status;
	}

	/**
	 * IC断电
	 */
	public void icOff() {
		// Power-off waits for the flow and any in-flight command to finish, so the card is not cut
		// off mid-exchange.
		while(this.whileFlag) {}
		while(this.sendFlag){}
		if(this.isShowAPDU())
			Log.d(TAG, "IC Off");
		settings.icOff();
	}

	/**
	 * 验证设备是否授权
	 * @return
	 */
	private boolean authenticateDevice() {
		// Challenge-response check. The random hex is split into spaced byte pairs ("a1b2" becomes
		// "a1 b2 ") and sent after "09 01". Two fixed response prefixes reject and a third accepts
		// without further checks. Otherwise the spaces are removed, the last 18 hex characters are
		// dropped, and the rest is triple-DES decrypted with a built-in key. The device passes
		// only if the result matches the challenge, ignoring case.
		String randomHex = RandomUtils.generateHexString(16);
		String dataWithSpaces = randomHex.replaceAll("..", "$0 ");
		String encodedData = getDataWithCipherCode("09 01 " + dataWithSpaces.trim());
		if(encodedData == null || encodedData.startsWith("32 3f 00 00 00 00") || encodedData.startsWith("ff 3f 00 00 00 00"))
			return false;
		if(encodedData.startsWith("33 3f 00 00 00 00"))
			return true;
		String dataPlain = dataWithSpaces.replaceAll(" ", "");
		String remote = encodedData.replaceAll(" ", "");
		remote = remote.substring(0, remote.length() - 18);
		try {
			String localDec = MessageDigestUtils.decodeTripleDES(remote, "010031ff553faa78" + "010031ff553faa78");
			if(!dataPlain.equalsIgnoreCase(localDec))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 从交易参数中加载匹配的证书公钥
	 * @param idx
	 * @param rid
	 */
	private void loadCapks(String idx, String rid) {
		// Tag 8F is parsed as hex and cast to byte, so " 08" becomes 8 and "F1" wraps to -15.
		// Non-hex text throws NumberFormatException out of process. A key is added when the card
		// RID starts with the stored RID, ignoring case.
		byte index = (byte) Integer.parseInt(idx.trim(), 16);
		int size = param.getCapks().size();
		for (int i = 0; i < size; i++) {
			EMVCapk capk = (EMVCapk) param.getCapks().get(i);
			if (index == capk.getKeyID() && rid.toLowerCase().startsWith(capk.getRID().toLowerCase())) {
				addCapk(capk);
			}
		}
	}

	/**
	 * 从交易参数中加载证书吊销列表
	 * @param idx
	 * @param rid
	 */
	private void loadRevocs(String idx, String rid) {
		// Uses the same index parsing and RID prefix match as loadCapks, applied to the revocation
		// entries.
		byte index = (byte) Integer.parseInt(idx.trim(), 16);
		int size = param.getRevocs().size();
		for (int i = 0; i < size; i++) {
			EMVRevoc revoc = (EMVRevoc) param.getRevocs().get(i);
			if (index == revoc.getUCIndex() && rid.toLowerCase().startsWith(revoc.getUCRID().toLowerCase())) {
				addRevoc(revoc);
			}
		}
	}

	/**
	 * 持卡人验证
	 * @param cvm
	 */
	private void verifyPin(int cvm) {
		// Loops while the CVM type is not STATUS_OK and tries remain. Each pass reads a PIN, sends
		// an empty string for null input or input shorter than 4 characters, uses up one try, and
		// takes the next type from the status set by pinVerify. Example: type EMV_CVM_ONLINE_PIN
		// with cvm 3 gives at most three prompts. An unknown type sets EMV_CVM_CMD_CANCEL and
		// stops. If cvm is 0 or less the loop never runs and the positive status is returned by
		// process.
		String pin = null;
		int type = this.status;
		int tryTimes = cvm;
		if(this.isShowAPDU())
			Log.d(TAG, "Start Pin Verfity Pin Type=" + type + " Try Cnt=" + tryTimes);
		while(type != EMVConstants.STATUS_OK && tryTimes > 0) {
			if(this.isShowAPDU())
				Log.d(TAG, "Pin Verfity Pin Type=" + type + " Try Cnt=" + tryTimes);
			if(type == EMVConstants.EMV_CVM_ONLINE_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_ONLINE_PIN, tryTimes);
				if(pin == null || pin.length() < 4) {
					pinVerify("");
				} else {
					pinVerify(pin);
				}
				tryTimes--;
				if(this.isShowAPDU())
					Log.d(TAG, "EMV_CVM_ONLINE_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
			} else if(type == EMVConstants.EMV_CVM_OFF_PLAIN_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, tryTimes);
				if(pin == null || pin.length() < 4) {
					pinVerify("");
				} else {
					pinVerify(pin);
				}
				tryTimes--;
				if(this.isShowAPDU())
					Log.d(TAG, "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
			} else if(type == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) {
				pin = readPin(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, tryTimes);
				if(pin == null || pin.length() < 4) {
					pinVerify("");
				} else {
					pinVerify(pin);
				}
				tryTimes--;
				if(this.isShowAPDU())
					Log.d(TAG, "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
			} else {
				status = EMVConstants.EMV_CVM_CMD_CANCEL;
				if(this.isShowAPDU())
					Log.d(TAG, "EMV_CVM_CMD_CANCEL");
				break;
			}
			type = status;
		}
	}

	/**
	 * 读取持卡人输入的PIN
	 * @param pinType
	 * @param restTimes
	 * @return
	 */
	private String readPin(int pinType, int restTimes) {
		// The first listener returning non-null supplies the PIN. Status is set to
		// EMV_CVM_CMD_FINISHED whether or not any PIN was obtained.
		EMVListener listener;
		String s;
		for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
			listener = (EMVListener) iter.next();
			if ((s = listener.onReadPin(pinType, restTimes)) != null) {
				this.status = EMVConstants.EMV_CVM_CMD_FINISHED;
				return s;
			}
		}
		this.status = EMVConstants.EMV_CVM_CMD_FINISHED;
		return null;
	}

	/**
	 * 取得交易明文数据
	 * @return
	 */
	private String submitOnlineData() {
		EMVListener listener;
		String s;
		for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
			listener = (EMVListener) iter.next();
			if ((s = listener.onSubmitData()) != null) {
				this.status = EMVConstants.ONLINE_APPROVE;
				return s;
			}
		}
		this.status = EMVConstants.APP_ONLINE_ABORT;
		return null;
	}

	/**
	 * 结束IC卡交易流程，流程被中断或流程正常结束时，调用该函数
	 */
	private void finishProcess() {
		// The kernel exchange is ended before whileFlag is cleared, so threads spinning on the
		// flag resume only after the exchange has stopped.
		finishExchangeAPDU();
		this.whileFlag = false;
	}

	/**
	 * 设置命令发送标志位
	 * @param flag
	 */
	public static void setSendFlag(EMVHandler emvHandler, boolean flag) {
		// These public static helpers give code holding a handler access to its private flags,
		// status and settings.
		emvHandler.sendFlag = flag;
	}

	/**
	 * 获取交易状态
	 * @return
	 */
	public static boolean getWhileFlag(EMVHandler emvHandler) {
		return emvHandler.whileFlag;
	}

	/**
	 * 获取交易取消标志位
	 * @return
	 */
	public static boolean getCancelFlag(EMVHandler emvHandler) {
		return emvHandler.cancelFlag;
	}

	/**
	 * 获取设置对象
	 * @return
	 */
	public static Settings getSettings(EMVHandler emvHandler) {
		return emvHandler.settings;
	}

	/**
	 * 设置IC执行状态
	 * @param status
	 */
	public static void setStatus(EMVHandler emvHandler, int status) {
		emvHandler.status = status;
	}

	/**
	 * 结束流程
	 */
	public static void finishProcessOf(EMVHandler emvHandler) {
		emvHandler.finishProcess();
	}

	/**
	 * 判断设备返回的数据是否为有效响应
	 * @param encodedData
	 * @return
	 */
	public static boolean isValidResponse(EMVHandler emvHandler, String encodedData) {
		// Expects a response hex string with no spaces, unlike the spaced format parsed in
		// authenticateDevice; null and three fixed prefixes count as invalid.
		if(encodedData == null)
			return false;
		if(encodedData.startsWith("ff3f00000000"))
			return false;
		if(encodedData.startsWith("323f00000000"))
			return false;
		if(encodedData.startsWith("333f00000000"))
			return false;
		return true;
	}

	/**
	 * 获取IC返回的命令
	 * @return
	 */
	public static Apdu_Send fetchApduCommand(EMVHandler emvHandler) {
		return emvHandler.getApduCommand();
	}

	/**
	 * 设置返回给IC的参数
	 * @param apduResp
	 */
	public static void applyApduResult(EMVHandler emvHandler, Apdu_Resp apduResp) {
		emvHandler.setApduResult(apduResp);
	}

	/**
	 * The native kernel keeps the transaction state between these calls; process invokes them in
	 * EMV order and reads status after each one.
	 */
	private native void kernelInit(EMV_Param param, EMV_TransData transData);

	private native void addApp(EMVApp app);

	private native Apdu_Send getApduCommand();
	private native void setApduResult(Apdu_Resp apduResp);

	private native List appSelect(int slot);
	private native void finalSelect(int index);
	private native void getFinalApp();
	private native void getProcessOption();
	private native void readAppData();
	public native String getTLVData(int tag);
	public native void setTLVData(int tag, String value);
	private native void addCapk(EMVCapk capk);
	private native void addRevoc(EMVRevoc revoc);
	private native void cardAuth();
	private native int transProcess();
	private native void pinVerify(String pinData);
	private native int actionAnalyse();
	private native void onlineDataProcess(String plainData, int result);
	private native void finishExchangeAPDU();
}
