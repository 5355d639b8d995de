package com.symevan.emv;

import android.content.Context;
import android.util.Log;

import com.a.a.k;
import com.symevan.Constants;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class EMVHandler extends SwipeHandler {
	private final static String TAG = "EMVHandler";
	private final static String CHAR_HEX = "0123456789ABCDEF";

	static {
		try {
			System.loadLibrary("JNIEMV");
		} catch(Exception e) {
			Log.d(TAG, "Load library Error!");
		}
	}

	private long counter = 0;
	private boolean whileFlag = false;
	private boolean sendFlag = false;
	private boolean cancelFlag = false;
	private boolean showFlag = false;
	private boolean verfityFlag = false;
	private boolean isAutoRead = false;

	private int status = 0xff;
	private String msg = "";

	private EMVParam param;

	private Settings _settings;
	private List<EMVListener> _listeners = new ArrayList<EMVListener>();

	/**
	 * @Description construct
	 */
	public EMVHandler(Context context) {
		super(context);
		_settings = new Settings(this);
	}

	/**
	 * @Description add EMV listener
	 */
	public void addEMVListener(EMVListener listener){
		if(_listeners.contains(listener)){
			return;
		}
		_listeners.add(listener);
	}
	
	/**
	 * @Description remove EMV listener
	 */
	public void removeEMVListener(EMVListener listener){
		_listeners.remove(listener);
	}

	/**
	 * @Description set whether show APDU information
	 */
	public void setShowAPDU(boolean flag) {
		this.showFlag = flag;
	}

	/**
	 * @Description whether display APDU information
	 */
	public boolean isShowAPDU() {
		return showFlag;
	}

	/**
	 * @Description whether process is running
	 */
	public boolean isRunning() {
		return whileFlag;
	}
	
	/**
	 * @Description whether select app and automatically enter pin and logon
	 */
	public boolean isAutoRead() {
		return isAutoRead;
	}
	
	/**
	 * @Description select app and automatically enter pin and logon
	 */
	public void setAutoRead(boolean isAutoRead) {
		this.isAutoRead = isAutoRead;
	}

	/**
	 * @Description cancel current operation
	 */
	public void cancel() {
		cancelFlag = true;
		finishExchangeAPDU();
	}

	/**
	 * @Description get current transaction status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @Description get current transaction message
	 */
	public String getMessage() {
		return msg;
	}

	/**
	 * @Description initialize EMV kernel
	 * @param	param	EMV parameters
	 */
	@Override
	public void kernelInit(EMVParam param) {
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
		data = _settings.tposGetCount();
		counter ++;
		if (data != null && data.length() > 8) {
			String dataByte = data.replaceAll("..", "$0 ").trim();
			String [] strByte = dataByte.split(" ");

			counter = Integer.parseInt(strByte[0], 16) + 
					Integer.parseInt(strByte[1], 16) * 0xff +
							Integer.parseInt(strByte[2], 16) * 0xffff +
									Integer.parseInt(strByte[3], 16) * 0xffffff;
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
		if (checkSignatureStatus() == 0) {
			Log.d(TAG, "EMV Kernel Signature error...");
			return EMVConstants.EMV_SIG_ERR;
		}
		while (whileFlag){}
		whileFlag = true;
		this.msg = "";
		this.cancelFlag = false;
		this.verfityFlag = false;
		startApduExchange();
		//Application Selection
		if (isShowAPDU()) {
			Log.d(TAG, "App Slt...");
		}
		List<String> appList = appSelect(param.getSlot());
		if (cancelFlag) {	//user terminated the session
			if (isShowAPDU()) {
				Log.d(TAG, "Cancel the process");
			}
			endTransaction();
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
						k gson = new k();
						List<AppCandidate> appCandidates = new ArrayList<AppCandidate>();
						for (String tmpApp:appList) {
							if (isShowAPDU()) {
								Log.d(TAG, "App: " + tmpApp);
							}
							AppCandidate appCandidate = gson.a(tmpApp, AppCandidate.class);
							appCandidate.appJson = tmpApp;
							appCandidates.add(appCandidate);
						}
						Collections.sort(appCandidates);
						appNameList = new ArrayList<String>();
						for (AppCandidate appCandidate:appCandidates) {
							appNameList.add(appCandidate.appJson);
						}
						appCandidates.clear();
						appCandidates = null;
					}
					//use listener to select app
					if(!isAutoRead){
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
					endTransaction();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				if (index < 0 || index >= appList.size()) {
					break;
				}
				finalSelect(index);
				if (cancelFlag) {	//user terminated the session
					if (isShowAPDU()) {
						Log.d(TAG, "Cancel the process");
					}
					endTransaction();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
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
					endTransaction();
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
					endTransaction();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
				//get final app failed
				if (status != EMVConstants.STATUS_OK) {
					if (isShowAPDU()) {
						Log.d(TAG, "GetFinalApp Fail!");
					}
					endTransaction();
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
					endTransaction();
					msg = "Trans Terminated!";
					return EMVConstants.EMV_USER_CANCEL;
				}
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
						endTransaction();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if(status == EMVConstants.STATUS_OK){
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
						endTransaction();
						msg = "Trans Terminated!";
						return status;
					}
					if(param.isReadOnly()){
						endTransaction();
						return EMVConstants.STATUS_OK;
					}
					if(!checkReadDataAllowed()){
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						endTransaction();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (isShowAPDU()) {
						Log.d(TAG, "Add CAPK...");
					}
					// find the CAPK matching the card's key index and RID
					String keyIdHex = getTLVDataByTag(0x8F);
					if (status == EMVConstants.STATUS_OK && keyIdHex != null) {
						String rid = getTLVDataByTag(0x9F06);
						if (status == EMVConstants.STATUS_OK && rid != null) {
							addMatchingCapk(keyIdHex, rid);
							//Add CAPK failed
							if (status != EMVConstants.STATUS_OK) {
								if (isShowAPDU()) {
									Log.d(TAG, "Add CAPK Fail!");
								}
								endTransaction();
								msg = "Add CAPK Fail, Trans Terminated!";
								return status;
							}
							if (isShowAPDU()) {
								Log.d(TAG, "Add Revoc...");
							}
							addMatchingRevoc(keyIdHex, rid);
							if (status != EMVConstants.STATUS_OK) {
								if (isShowAPDU()) {
									Log.d(TAG, "Add Revoc Fail!");
								}
								endTransaction();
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
						endTransaction();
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
						endTransaction();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					//card Auth fail
					if (status != EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "Card Auth Fail!");
						}
						endTransaction();
						msg = "Trans Terminated!";
						return status;
					}
					//Trans Process
					if (isShowAPDU()) {
						Log.d(TAG, "TransProcess...");
					}
					int pinTryCnt = transProcess();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						endTransaction();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (status < EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "TransProcess Fail!");
						}
						endTransaction();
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
						verifyPin(pinTryCnt);
						verfityFlag = false;
						if (cancelFlag) {
							if (isShowAPDU()) {
								Log.d(TAG, "Cancel the process");
							}
							endTransaction();
							msg = "Trans Terminated!";
							return EMVConstants.EMV_USER_CANCEL;
						}
						if(status != EMVConstants.STATUS_OK && status != EMVConstants.EMV_USER_CANCEL){
							if (isShowAPDU()) {
								Log.d(TAG, "PINEntryProc Fail!");
							}
							endTransaction();
							msg = "Trans Terminated!";
							return status;
						}
					}
					//=====Action Analyse=====
					if (isShowAPDU()) {
						Log.d(TAG, "ActionAnalyse...");
					}
					int action = actionAnalyse();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						endTransaction();
						msg = "Trans Terminated!";
						return EMVConstants.EMV_USER_CANCEL;
					}
					if (status == EMVConstants.EMV_DENIAL) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Declined!");
						}
						endTransaction();
						msg = "Trans Declined!";
						return status;
					}
					if(status == EMVConstants.EMV_NOT_ACCEPT){
						if (isShowAPDU()) {
							Log.d(TAG, "Not Accept!");
						}
						endTransaction();
						msg = "Not Accept!";
						return status;
					}
					//end transaction if action analyse proc error
					if (status != EMVConstants.STATUS_OK) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Terminated!");
						}
						endTransaction();
						msg = "Trans Terminated!";
						return status;
					}
					//Trans Approval
					if (action == EMVConstants.EMV_AC_TC) {
						if (isShowAPDU()) {
							Log.d(TAG, "Trans Approved!");
						}
						confirmTransaction();
						endTransaction();
						msg = "Trans Approved!";
						return EMVConstants.STATUS_OK;
					}
					//=====Online Process=====
					if (isShowAPDU()) {
						Log.d(TAG, "Trans Online...");
					}
					EMVResponse response = requestOnlineResponse();
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						endTransaction();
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
					String scriptTagDF31 = getScriptResult();
					if (scriptTagDF31 != null) {
						setTLVData(0xDF31, scriptTagDF31);
					}
					if (cancelFlag) {
						if (isShowAPDU()) {
							Log.d(TAG, "Cancel the process");
						}
						endTransaction();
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
							reverseTransaction();
							if (isShowAPDU()) {
								Log.d(TAG, "Trans Approved!");
							}
							msg = "Trans Approved!";
						}
						confirmTransaction();
					} else if (status == EMVConstants.EMV_DENIAL) {
						if (isShowAPDU()) {
							Log.d(TAG, "Txn Online Declined!");
						}
						if (arpcOnlineSucc || onlineFail || arcDenl) {
							reverseTransaction();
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
							reverseTransaction();
						}
					}
					endTransaction();
					
					return status;
				}else{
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
						endTransaction();
						msg = "Trans Terminated!";
						return status;
					}
				}
			}
			if (isShowAPDU()) {
				Log.d(TAG, "Final Slt Cancel");
			}
			endTransaction();	//end transaction
			msg = "Trans Terminated!";
			return EMVConstants.EMV_USER_CANCEL;
		}
		if (isShowAPDU()) {
			Log.d(TAG, "App Slt Fail!");
		}
		endTransaction();
		msg = "Trans Terminated!";
		//returns status 
		return status;
	}

	@Override
	public void icOff() {
		while (whileFlag){}
		while (sendFlag) {
		}
		if (isShowAPDU()) {
			Log.d(TAG, "IC Off");
		}
		String rsp = _settings.icOff();
		if (isShowAPDU()) {
			Log.d(TAG, "Response <= " + rsp);
		}
		if (isShowAPDU() && msg != null && !"".equals(msg)) {
			Log.d(TAG, "MSG = " + msg);
		}
	}

	private void restoreShakeHand() {
		String scriptVal = getShakeHand();
		String validShakeHand = getDataWithCipherCode(Constants.SYS_SHAKE+scriptVal.trim());
		if(validShakeHand != null && validShakeHand.length() != 2){
			setShakeHand(StringUtils.convertHexToBytes(validShakeHand));
		}
	}
	
	private void startApduExchange() {
		// this thread must be created to get response APDU data for JNI
		new Thread(new Runnable() {
			@Override
			public void run() {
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
					if(command[0] == 0 &&
							command[1] == 0 &&
									command[2] == 0 &&
											command[3] == 0){
						// skip empty command
						continue;
					}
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
					sendFlag = true;
					com.symevan.Apdu_Send sd = new com.symevan.Apdu_Send();
					sd.setCommand(send.getCommand());
					sd.setLC(send.getLC());
					sd.setDataIn(send.getDataIn());
					sd.setLE(send.getLE());
					com.symevan.Apdu_Resp rsp = new com.symevan.Apdu_Resp();
					String rspHex = _settings.getDataWithAPDU(param.getSlot(), sd);
					sendFlag = false;
					if (rspHex == null) {	//time out
						if (isShowAPDU()) {
							Log.d(TAG, "Response <= [null] (Timeout)");
						}
						status = EMVConstants.EMV_TIME_OUT;
						//end transaction
						endTransaction();
						break;
					} else {	//response success 
						if (isShowAPDU()) {
							Log.d(TAG, "Response <= " + rspHex);
						}
					}
					if(!isValidResponse(rspHex)){
						status = EMVConstants.EMV_TIME_OUT;
						//end transaction
						endTransaction();
						break;
					}
					String tmp = rspHex.replaceAll("..", "$0 ").trim();
					String [] strByte = tmp.split(" ");
					int rspLen = strByte.length;
					int lenOut = Integer.parseInt(strByte[0], 16) * 256 + Integer.parseInt(strByte[1], 16);
					if (lenOut + 4 != rspLen) {
						endTransaction();	//end transaction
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
	
	private boolean checkReadDataAllowed(){
		if(!isAutoRead){
			for (EMVListener listener : _listeners) {
				boolean result = listener.onReadData();
				if(result){
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private void addMatchingCapk(String keyIdHex, String rid) {
		byte keyId = (byte)Integer.parseInt(keyIdHex.trim(), 16);
		for (EMVCapk capk : param.getCapks()) {
			if (keyId == capk.getKeyID() && rid.toLowerCase().startsWith(capk.getRID().toLowerCase())) {
				if(capk.getCheckSum() == null || "".equals(capk.getCheckSum())){
					capk.setCheckSum("0000000000000000000000000000000000000000");
				}
				if(isShowAPDU()){
					Log.d(TAG, "Add CAPK[" + capk.getKeyID() + "," + capk.getRID() + "," + capk.getExponent() + "," + capk.getModul() + "," + capk.getCheckSum() + "]");
				}
				addCapk(capk);
				break;
			}
		}
	}
	
	private void addMatchingRevoc(String keyIdHex, String rid) {
		byte keyId = (byte)Integer.parseInt(keyIdHex.trim(), 16);
		for (EMVRevoc revoc : param.getRevocs()) {
			if (keyId == revoc.getUCIndex() && rid.toLowerCase().startsWith(revoc.getUCRID().toLowerCase())) {
				if(isShowAPDU()){
					Log.d(TAG, "Add Revoc[" + revoc.getUCIndex() + "," + revoc.getUCRID() + "," + revoc.getUCCertSn() + "]");
				}
				addRevoc(revoc);
				break;
			}
		}
	}

	private String getPin(final int pinType, final int tryCnt) {
		String pin = null;
		if(!isAutoRead && pinType != EMVConstants.EMV_CVM_ONLINE_PIN){
			for (EMVListener listener : _listeners) {
				pin = listener.onReadPin(pinType, tryCnt);
				if (pin != null) {
					break;
				}
			}
		}else{
			pin = "123456";
		}
		return pin;
	}
	
	private void verifyPin(final int tryCnt) {
		int type = status;
		int triedCnt = tryCnt;

		if (isShowAPDU()) {
			Log.d(TAG, "Start Pin Verfity Pin Type=" + type + " Try Cnt=" + triedCnt);
		}

		while (type != EMVConstants.STATUS_OK && (((type == EMVConstants.EMV_CVM_OFF_PLAIN_PIN || type == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) && triedCnt > 0)
				|| (type == EMVConstants.EMV_CVM_ONLINE_PIN && tryCnt >= 0)))
		{
			if (isShowAPDU()) {
				Log.d(TAG, "Pin Verfity Pin Type=" + type + " Try Cnt=" + triedCnt);
			}
			if(type == EMVConstants.EMV_CVM_ONLINE_PIN){
				String pin = getPin(EMVConstants.EMV_CVM_ONLINE_PIN, triedCnt);
				if (pin != null && pin.length() >= 4) {
					pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, pin);
				} else {
					pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, "");
					if(status == EMVConstants.EMV_CVM_ONLINE_PIN){
						status = EMVConstants.STATUS_OK;
					}
				}
				
				triedCnt --;
				if (isShowAPDU()) {
					Log.d(TAG, "EMV_CVM_ONLINE_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
				}
			}else if(type == EMVConstants.EMV_CVM_OFF_PLAIN_PIN){
				String pin = getPin(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, triedCnt);
				if (pin != null && pin.length() >= 4) {
					pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, pin);
				} else {
					pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, "");
					if(status == EMVConstants.EMV_CVM_ONLINE_PIN){
						status = EMVConstants.STATUS_OK;
					}
				}
				
				triedCnt --;
				if (isShowAPDU()) {
					Log.d(TAG, "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
				}
			}else if(type == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN){
				String pin = getPin(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, triedCnt);
				if (pin != null && pin.length() >= 4) {
					pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, pin);
				} else {
					pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, "");
					if(status == EMVConstants.EMV_CVM_ONLINE_PIN){
						status = EMVConstants.STATUS_OK;
					}
				}
				
				triedCnt --;
				if (isShowAPDU()) {
					Log.d(TAG, "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + (pin == null ? 0 : pin.length()) + " Status=" + status);
				}
			}else{
				if (isShowAPDU()) {
					Log.d(TAG, "EMV_CVM_CMD_CANCEL");
				}
				//Cancel Pin Entry
				return;
			}
			
			if (status == EMVConstants.STATUS_OK || status == EMVConstants.EMV_USER_CANCEL || triedCnt <= 0) {
				break;
			}

			type = status;
		}
	}

	private EMVResponse requestOnlineResponse() {
		if (!isAutoRead) {
			EMVResponse response = null;
			for (EMVListener listener : _listeners) {
				response = listener.onSubmitData();
				if (response != null) {
					break;
				}
			}
			return response;
		}
		return null;
	}

	private void confirmTransaction() {
		if (!isAutoRead) {
			for (EMVListener listener : _listeners) {
				listener.onConfirmData();
			}
		}
	}

	private void reverseTransaction() {
		if (!isAutoRead) {
			for (EMVListener listener : _listeners) {
				listener.onReversalData();
			}
		}
	}

	private void endTransaction() {
		finishExchangeAPDU();
		whileFlag = false;
	}

	private byte hexCharToByte(char c) {
		return (byte) "0123456789abcdef".indexOf(c);
	}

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

	public String getIcField55(){
        return getIcField55(new int[]{0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x9F63});
    }

    public String getIcField55(int[] tags){
		StringBuffer data = new StringBuffer();
		for (int tag : tags) {
			String tmp = getTLVDataByTag(tag);
			if(tmp != null){
				data.append(Settings.getHexString(tag));	
				data.append(Settings.getHexString(tmp.length()/2));	
				data.append(tmp);	
			}else if(tag == 0x9F03){
				data.append("9F03");
				data.append("06");
				data.append("000000000000");	
			}
		}
		return data.toString().toUpperCase();
	}
	
	public String getIcSeq(){
		return "0"+getTLVDataByTag(0x5f34);
	}
	
	public String getIcPan(){
		String pan = getTLVDataByTag(0x5a);
		if(pan != null && pan.endsWith("f")){
			return pan.substring(0, pan.length()-1);
		}else{
			return pan;
		}
	}
	
	public String getICTrack2Data(){
		String track2 = getTLVDataByTag(0x57);
		if(track2 != null && track2.endsWith("f")){
			return track2.substring(0, track2.length()-1);
		}else{
			return track2;
		}
	}
	
	public String getIcExpDate(){
		return getTLVDataByTag(0x5F24);
	}
	
	public String getIcEffDate(){
		return getTLVDataByTag(0x5F25);
	}
	
	/**
	 * @Description init kernel default
	 */
	protected void initKernelDefaults() {
		kernelInit(new EMV_Param(), new EMV_TransData());
	}

	private class AppCandidate implements Comparable {
		private String appPreName;
		private String appLabel;
		private String aid;
		private int priority;
		private String appJson;
		public int compareByPriority(AppCandidate appCandidate) {
			return new Integer(priority & 0x0F).compareTo(new Integer(appCandidate.priority & 0x0F));
		}
		@Override
		public String toString() {
			if (appPreName != null && !"".equals(appPreName)) {
				return "appPreName: " + appPreName;
			} else if (appLabel != null && !"".equals(appLabel)) {
				return "appLabel: " + appLabel;
			} else if (aid != null && !"".equals(aid)) {
				return "AID: " + aid;
			}
			return appJson;
		}
		@Override
		public int compareTo(Object another) {
			return compareByPriority((AppCandidate) another);
		}
	}

	private native void kernelInit(EMV_Param param, EMV_TransData tData);

	private native void addApp(EMVApp emvApp);

	private native Apdu_Send getApduCommand();

	private native void setApduResult(Apdu_Resp rsp);

	private native List<String> appSelect(int slot);

	private native void finalSelect(int selIdx);

	private native void getFinalApp();

	private native void getProcessOption();

	private native void readAppData();

	@Override
	public native String getTLVDataByTag(int tag);

	public native void setTLVData(int tag, String value);

	private native void addCapk(EMVCapk emvCapk);

	private native void addRevoc(EMVRevoc emvRevoc);

	private native void cardAuth();

	private native int transProcess();

	private native void pinVerify(int pinType, String pinNo);

	private native int actionAnalyse();

	private native void onlineDataProcess(String data, int actionResult, int onlineResult);

	private native void finishExchangeAPDU();
	
	public native String getScriptResult();
	
	public native String getCapkCheckSum(EMVCapk capk);
	
	private native String getShakeHand();
	
	private native void setShakeHand(byte[] shakeHand);
	
	private native int checkSignatureStatus();

}
