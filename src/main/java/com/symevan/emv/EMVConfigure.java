package com.symevan.emv;

import android.annotation.SuppressLint;

import com.symevan.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class support to set EMV configuration, include terminal parameter and transaction parameter.
 * 
 */
public class EMVConfigure {
	/**
	 * Every constructor fills the AID and CAPK lists with defaults. The scalar fields below keep
	 * these initial values until a setter changes them.
	 */
	private byte slot = 0;
	private boolean readOnly = false;
	private String merchName = "China";
	private String merchCateCode = "0001";
	private String merchId = "123456789012345";
	private String termId = "12345678";
	private byte terminalType = 0x22;
	private String capability = "E0F8C8";
	private String exCapability = "F00000A001";
	private byte transCurrExp = 2;
	private String countryCode = "0156";
	private String transCurrCode = "0156";
	private byte transType = 0;
	private String termIFDSn = "88888888";
	private int authAmnt = 0;
	private int otherAmnt = 0;
	/**
	 * These stay null under the no-argument constructor unless the setters are called.
	 * getEmvConfig passes them on as they are.
	 */
	private String transDate;
	private String transTime;

	/**
	 * Entries added after construction go to the end of the list. Replaced entries also move to
	 * the end.
	 */
	private List<EMVApp> aidList = new ArrayList<EMVApp>();
	private List<EMVCapk> capkList = new ArrayList<EMVCapk>();


	/**
	 * indicate card slot which want to be performed now.
	 * @param slot  do transaction for which slot
	 */
	public void setSlot(byte slot) {
		this.slot = slot;
	}

	/**
	 * set if EMV handle read-only card
	 * @param readOnly true indicate EMV handle read-only card;<br>
	 * false indicated not handle read-only card.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Merchant name
	 * @param merchName    Name
	 */
	public void setMerchName(String merchName) {
		this.merchName = merchName;
	}

	/**
	 * Merchant category code,format is NUMERIC
	 * @param merchCateCode    Merchant category code,format is NUMERIC
	 */
	public void setMerchCateCode(String merchCateCode) {
		this.merchCateCode = merchCateCode;
	}

	/**
	 * Represented as ASCII string of length fifteen bytes.<Format is AN>
	 * @param merchId   Merchant ID
	 */
	public void setMerchId(String merchId) {
		this.merchId = merchId;
	}

	/**
	 * Represented as ASCII string of length eight bytes.<Format is AN>
	 * @param termId	Terminal ID
	 */
	public void setTermId(String termId) {
		this.termId = termId;
	}

	/**
	 * Terminal type, constant of length one byte. default value is 0x22 which refer to{@link EMVConstants}
	 * @param terminalType   Terminal type
	 */
	public void setTerminalType(byte terminalType) {
		this.terminalType = terminalType;
	}

	/**
	 * Terminal possible capability. default value is E0F8C8 which refer to{@link EMVConstants}
	 * @param capability   Terminal possible capability
	 */
	public void setCapability(String capability) {
		this.capability = capability;
	}

	/**
	 * Terminal soft capability. default value is F00000A001 which refer to{@link EMVConstants}
	 * @param exCapability   Terminal soft capability
	 */
	public void setExCapability(String exCapability) {
		this.exCapability = exCapability;
	}

	/**
	 * The number of decimal digits, range 0-2, default is 2
	 * @param transCurrExp   The number of decimal digits
	 */
	public void setTransCurrExp(byte transCurrExp) {
		this.transCurrExp = transCurrExp;
	}

	/**
	 * Country code. [A-Z]<<3.The default value is 0156, represent China.
	 * @param countryCode   Country code.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Transaction currency code,[A-Z]<<3;default value is 0156, represent China
	 * @param transCurrCode 	Transaction currency code.
	 */
	public void setTransCurrCode(String transCurrCode) {
		this.transCurrCode = transCurrCode;
	}

	/**
	 * transaction type, default value is 0x00
	 * @param transType   transaction type code
	 */
	public void setTransType(byte transType) {
		this.transType = transType;
	}

	/**
	 * Terminal IFD serial number. The AP defines how IFD Serial Number is used. 
	 * @param termIFDSn   Terminal IFD serial number.
	 */
	public void setTermIFDSn(String termIFDSn) {
		this.termIFDSn = termIFDSn;
	}

	/**
	 * The transaction amount, use to check amount limit, EMV use it to calculate random number
	 * @param authAmnt   transaction amount
	 */
	public void setAuthAmnt(int authAmnt) {
		this.authAmnt = authAmnt;
	}

	/**
	 * other amount
	 * @param otherAmnt   other amount
	 */
	public void setOtherAmnt(int otherAmnt) {
		this.otherAmnt = otherAmnt;
	}

	/**
	 * transaction date, format "yyMMdd"
	 * @param transDate   format "yyMMdd".
	 */
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	/**
	 * transaction time, format "HHmmss"
	 * @param transTime   format "HHmmss"
	 */
	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	/**
	 * Add Application Identifier reader data
	 * @param aid  see {@link EMVApp}
	 */
	public void addAID(EMVApp aid) {
		// Finds the last stored entry whose AID string equals the new one (case-sensitive) and
		// removes it, so the new entry takes its place at the end of the list. Every stored entry
		// needs a non-null AID, since equals is called on it.
		EMVApp tmpApp = new EMVApp();
		for(EMVApp app:aidList) {
			if (app.getAID().equals(aid.getAID())) {
				tmpApp = app;
			}
		}
		if (tmpApp != null) {
			aidList.remove(tmpApp);
		}
		aidList.add(aid);
	}

	/**
	 * Add Common application public Key
	 * @param capk see {@link EMVCapk}
	 */
	public void addCAPKs(EMVCapk capk) {
		// This uses the same replacement rule as addAID, but an entry matches only when both the
		// RID string and the key index byte are equal. A key with the same RID and a different
		// index is kept alongside.
		EMVCapk tmpCapk = new EMVCapk();
		for(EMVCapk app:capkList) {
			if (app.getRID().equals(capk.getRID()) && app.getKeyID()==capk.getKeyID()) {
				tmpCapk = app;
			}
		}
		if (tmpCapk != null) {
			capkList.remove(tmpCapk);
		}
		capkList.add(capk);
	}


/**
	 * <p>Constructs an <code>EMVConfigure</code> None parameters.</p>
	 */
	public EMVConfigure() {
		loadDefaultAids();
		loadDefaultCapks();
	}

	/**
	 * <p>Constructs an <code>EMVConfigure</code> Transaction information include the amount, date and time of the transaction.</p>
	 * @param authAmnt EMV performed amount
	 */

	@SuppressLint("SimpleDateFormat")
	public EMVConfigure(int authAmnt) {
		// One Date feeds both formats so the date and the time describe the same instant. Two
		// separate clock reads could pair one day's date with a time from the next day around
		// midnight.
		Date date = new Date();
		String ts_date = new SimpleDateFormat("yyMMdd", Locale.US).format(date);
		String ts_time = new SimpleDateFormat("HHmmss", Locale.US).format(date);
		setTransInfo(authAmnt, ts_date, ts_time);
	}

	/**
	 * <p>Constructs an <code>EMVConfigure</code> Transaction information include the amount, date and time of the transaction.</p>
	 * @param authAmnt EMV performed amount
	 * @param date   yyMMdd
	 * @param time   HHmmss
	 */
	public EMVConfigure(int authAmnt, String date, String time) {
		setTransInfo(authAmnt, date, time);
	}

	/**
	 * Only the constructors call this, so the defaults are loaded once per object. The loadDefault
	 * methods append with add, and a second call would leave duplicate entries.
	 */
	private void setTransInfo(int authAmnt, String transDate, String transTime) {
		this.authAmnt = authAmnt;
		this.transDate = transDate;
		this.transTime = transTime;
		loadDefaultAids();
		loadDefaultCapks();
	}

	/**
	 * @return  EMVParam including EMV Configuration information.
	 */
	public EMVParam getEmvConfig() {
		// This builds a new EMVParam on each call from the current field values.
		EMVParam emvParam = new EMVParam();
		emvParam.setSlot(slot);
		emvParam.setReadOnly(readOnly);
		// Merchant name, merchant ID, terminal ID and IFD serial number go out as hex of their
		// bytes. The codes and capability strings are passed unchanged, so they must already be
		// hex text.
		emvParam.setMerchName(toHex(merchName));
		emvParam.setMerchCateCode(merchCateCode);
		emvParam.setMerchId(toHex(merchId));
		emvParam.setTermId(toHex(termId));
		emvParam.setTerminalType(terminalType);
		emvParam.setCapability(capability);
		emvParam.setExCapability(exCapability);
		emvParam.setTransCurrExp(transCurrExp);
		emvParam.setCountryCode(countryCode);
		emvParam.setTransCurrCode(transCurrCode);
		emvParam.setTransType(transType);
		emvParam.setTermIFDSn(toHex(termIFDSn));
		emvParam.setAuthAmnt(authAmnt);
		emvParam.setOtherAmnt(otherAmnt);
		emvParam.setTransDate(transDate);
		emvParam.setTransTime(transTime);
		// The same EMVApp and EMVCapk objects are handed over in list order.
		for(EMVApp app: aidList) {
			emvParam.addApp(app);
		}
		for(EMVCapk capk: capkList) {
			emvParam.addCapk(capk);
		}
		return emvParam;
	}
	
	
	/**
	 * Uses String.getBytes() with the platform default charset. ASCII text gives two hex digits
	 * per character, so termId "12345678" becomes "3132333435363738". A null field makes this
	 * throw NullPointerException.
	 */
	private String toHex(String str) {
		return StringUtils.convertBytesToHex(str.getBytes());
	}

	private void loadDefaultAids() {
		// The two default applications differ only in their AID, and both use partial-match
		// selection.
		EMVApp app1 = new EMVApp();
		app1.setAppName("");
		app1.setAID("A0000003330101");
		app1.setSelFlag(EMVConstants.PART_MATCH);
		app1.setPriority((byte) 0x00);
		app1.setTargetPer((byte) 0x0E);
		app1.setMaxTargetPer((byte) 0x20);
		app1.setFloorLimitCheck((byte) 0x01);
		app1.setFloorLimit(5);
		app1.setThreshold(28);
		app1.setTACDenial("0010000000");
		app1.setTACOnline("FC78FCF8F0");
		app1.setTACDefault("FC78FCF8F0");
		app1.setAcquierId("000000123456");
		app1.setDDOL("039F3704");
		app1.setTDOL("");
		app1.setVersion("0020");
		aidList.add(app1);

		EMVApp app2 = new EMVApp();
		app2.setAppName("");
		app2.setAID("A0000003330102");
		app2.setSelFlag(EMVConstants.PART_MATCH);
		app2.setPriority((byte) 0x00);
		app2.setTargetPer((byte) 0x0E);
		app2.setMaxTargetPer((byte) 0x20);
		app2.setFloorLimitCheck((byte) 0x01);
		app2.setFloorLimit(5);
		app2.setThreshold(28);
		app2.setTACDenial("0010000000");
		app2.setTACOnline("FC78FCF8F0");
		app2.setTACDefault("FC78FCF8F0");
		app2.setAcquierId("000000123456");
		app2.setDDOL("039F3704");
		app2.setTDOL("");
		app2.setVersion("0020");
		aidList.add(app2);
	}
	
	private void loadDefaultCapks() {
		// The four default keys share one RID with key indexes 1 to 4. Calling addCAPKs with that
		// RID and one of these indexes replaces the matching default.
		EMVCapk capk1 = new EMVCapk();
		capk1.setRID("A000000333");
		capk1.setKeyID((byte) 0x01);
		capk1.setModul("BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93B");
		capk1.setExponent("000003");
		capk1.setExpDate("091231");
		capk1.setCheckSum("E881E390675D44C2DD81234DCE29C3F5AB2297A0");
		capkList.add(capk1);

		EMVCapk capk2 = new EMVCapk();
		capk2.setRID("A000000333");
		capk2.setKeyID((byte) 0x02);
		capk2.setModul("A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57");
		capk2.setExponent("000003");
		capk2.setExpDate("141231");
		capk2.setCheckSum("03BB335A8549A03B87AB089D006F60852E4B8060");
		capkList.add(capk2);

		EMVCapk capk3 = new EMVCapk();
		capk3.setRID("A000000333");
		capk3.setKeyID((byte) 0x03);
		capk3.setModul("B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D");
		capk3.setExponent("000003");
		capk3.setExpDate("171231");
		capk3.setCheckSum("87F0CD7C0E86F38F89A66F8C47071A8B88586F26");
		capkList.add(capk3);

		EMVCapk capk4 = new EMVCapk();
		capk4.setRID("A000000333");
		capk4.setKeyID((byte) 0x04);
		capk4.setModul("BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1");
		capk4.setExponent("000003");
		capk4.setExpDate("171231");
		capk4.setCheckSum("F527081CF371DD7E1FD4FA414A665036E0F5E6E5");
		capkList.add(capk4);
	}
}
