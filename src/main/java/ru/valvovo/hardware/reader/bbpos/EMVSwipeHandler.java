/*
 * Adapts an audio-jack card reader driven by EmvSwipeController to the app's IReaderHandler
 * interface, turning the controller's callbacks into ReaderListener events. Start opens audio and
 * arms a card check, and StartEMVTransaction stores the amount, currency and decimals that
 * onRequestSetAmount later hands to the controller. After a plug event the handler asks
 * isDeviceHere; onDeviceHere asks for device info, and that reply starts requestInsertCard
 * polling, whose results either report a swipe, start EMV, or poll again. The flags mStopped,
 * shouldStartTransaction and transactionStarted are shared by callbacks and helper threads, and
 * they decide which callbacks act.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;
import android.util.Log;

import com.bbpos.emvswipe.EmvSwipeController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class EMVSwipeHandler implements IReaderHandler, EmvSwipeController.EmvSwipeControllerListener{

    private EmvSwipeController mSwipeController;
    private Context mContext = null;
    private ReaderListener mReaderListener;
    /**
     * Set by Stop and cleared by Start. Almost every callback returns at once while it is true,
     * and the helper threads check it before they talk to the controller or the listener.
     */
    private boolean mStopped = false;
    /**
     * Connection state returned by isConnected. It takes onDeviceHere's argument and is cleared on
     * unplug and on power down.
     */
    private boolean mIsDeviceHere = false;
    /**
     * When false, chip results (ICC, and NOT_ICC while armed) are not processed: the handler waits
     * 500 ms and polls again.
     */
    private boolean acceptEMV = true;
    /**
     * Armed by Start, StartEMVTransaction and requestInsertCard. ICC needs it to start EMV, and
     * the NOT_ICC and NONE branches need it to run. It is cleared by a transaction result or by
     * the first error, so onError notifies the listener once per arming.
     */
    private boolean shouldStartTransaction = false;
    /**
     * Set once a swipe is read or the EMV kernel asks for anything. While it is true,
     * requestInsertCard does nothing, so polling stops until finalizeTransaction or Stop clears
     * it. onPowerDown skips the disconnect notice and onError adds onEMVFinished while it is set.
     */
    private boolean transactionStarted = false;
    private Date transactionStartDate = new Date();
    /**
     * Amount in whole currency units and the number of fraction digits; onRequestSetAmount formats
     * them, and a zero amount cancels the EMV run.
     */
    private double  mAmount = 0;
    private int  decimalsCount = 2;
    private String mCurrency = null;
    /**
     * Batch data from the latest onReturnBatchData, passed on with the final result;
     * StartEMVTransaction and Stop reset it to null.
     */
    private String mBatchData = null;
    /**
     * Number of requestInsertCard calls since Start, capped at 5. Each step adds 100 ms to the
     * DEVICE_BUSY retry delay (300 to 800 ms), and zero makes the retry ask for device info
     * instead of checking a card.
     */
    private int waitingForCheckCard = 0;
    /**
     * Pending DEVICE_BUSY retry, at most one at a time. Stop, onWaitingForCard and a newer
     * DEVICE_BUSY interrupt and drop it.
     */
    private Thread checkCardRetryThread = null;
    private String mDisplayTextString = "";

    public EMVSwipeHandler( Context context, ReaderListener listener){
        SetListener(listener);
        mContext = context;

        // Passing this registers the handler for every controller callback; audio starts only in
        // Start.
        mSwipeController = new EmvSwipeController(mContext, this);

    }

    @Override
    public void Stop() {
        // Raised first and the listener dropped next, so callbacks arriving during the teardown
        // below neither act nor notify anyone.
        mStopped = true;
        this.mReaderListener = null;
        // The retry thread is interrupted so it cannot poll the reader after the stop.
        if( checkCardRetryThread != null){
            checkCardRetryThread.interrupt();
            checkCardRetryThread = null;
        }
        // Transaction state goes back to the constructor defaults, so a later Start begins from
        // scratch.
        shouldStartTransaction = false;
        transactionStarted = false;
        mAmount = 0;
        decimalsCount = 2;
        mCurrency = null;
        mBatchData = null;
        waitingForCheckCard = 0;

        // Audio is stopped before the controller reset.
        mSwipeController.stopAudio();

        mSwipeController.resetEmvSwipeController();

        Log.i("BBPOS", "Stopped BBPOS SwipeController!");

        System.gc();
    }

    @Override
    public void Start() {
        // Cleared before the reset and startAudio so callbacks from then on are handled.
        mStopped = false;

        Log.i("BBPOS", "Started BBPOS SwipeController!");
        waitingForCheckCard = 0;
        // Armed so the first card-check result can start EMV or trigger another poll.
        shouldStartTransaction = true;

        mSwipeController.resetEmvSwipeController();

        mSwipeController.startAudio();
    }

    @Override
    public void pause() {
        // Pause and resume are a full Stop and Start that keep the listener. Amount and currency
        // are cleared, so StartEMVTransaction must be called again after resume.
        ReaderListener listener = mReaderListener;
        Stop();
        // Put back because Stop sets the listener to null.
        mReaderListener = listener;
    }

    @Override
    public void resume() {
        Start();
    }

    @Override
    public boolean isConnected() {
        return mIsDeviceHere;
    }

    @Override
    public void setAcceptEMV(boolean doEMV){
        this.acceptEMV = doEMV;
    }

    @Override
    public void setCurrencyName(String currencyName) {

    }

    @Override
    public void SetListener(ReaderListener listener) {
        this.mReaderListener = listener;
    }


    // EMV
    @Override
    public void StartEMVTransaction(double amount, String currency, int decimalsCount) {
        mAmount = amount;
        mCurrency = currency;
        // Cleared so a previous transaction's batch data is not reported with this one; the
        // controller is not contacted here.
        mBatchData = null;
        this.decimalsCount = decimalsCount;
        // Stored only in this field.
        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }
    /**
     * Fixed capability answers for this reader: EMV and chip detection supported, signatures
     * requested for chip and swipe, wired, no PIN entry.
     */
    @Override
    public boolean EMVSupported() {
        return true;
    }
    @Override
    public boolean requestSignForEMV(){
        return true;
    }
    @Override
    public boolean requestSignForSwipe(){
        return true;
    }
    @Override
    public boolean isWireless(){
        return false;
    }
    @Override
    public boolean canDetectChip(){
        return true;
    }
    @Override
    public boolean isPinInputSupported(){ return false; }

    // Card transactions
    @Override
    public void startAutoConfig(){
    }
    @Override
    public void finalizeTransaction(){
        // Clearing the flag lets requestInsertCard poll for the next card again.
        transactionStarted = false;
    }
    /**
     * Entry point for card polling. Calls made while stopped or during a transaction are ignored.
     * Each accepted call bumps the counter up to 5, so after seven calls it is still 5.
     */
    @Override
    public void requestInsertCard(){
        if( mStopped || transactionStarted){
            return;
        }
        shouldStartTransaction = true;
        waitingForCheckCard = Math.min( 5, waitingForCheckCard + 1);
        if( mSwipeController != null) {
            if( isConnected()) {
                // The result arrives later in onReturnCheckCardResult.
                mSwipeController.checkCard();
            }
            else {
                // Without a connection, audio is restarted after a 300 ms pause on the calling
                // thread. An interrupt during the pause skips startAudio, leaving audio stopped.
                mSwipeController.stopAudio();
                try {
                    Thread.sleep(300);
                    mSwipeController.startAudio();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void requestPin(){

    }

    @Override
    public void cancelRequestPin(){

    }

    @Override
    public void onWaitingForCard() {
        if( mStopped) return;

        // The controller is now waiting for a card, so a pending DEVICE_BUSY retry is cancelled
        // and will not send another check.
        if( checkCardRetryThread != null){
            checkCardRetryThread.interrupt();
            checkCardRetryThread = null;
        }

        if( mReaderListener != null) {
            mReaderListener.onWaitingForCard();
        }

        Log.i("BBPOS", "onWaitingForCard");
    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnCheckCardResult:" + checkCardResult);

        // A swipe is reported whether or not a transaction is armed, and marking it started stops
        // polling.
        if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
            transactionStarted = true;
            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTrack2");
            String track1 = decodeData.get("encTrack1");
            if( mReaderListener != null) {
                // Sent as ksn, encTrack2, a semicolon, then encTrack1; for example "K", "T2" and
                // "T1" give "KT2;T1". A missing key is joined as the text "null" by Java string
                // concatenation.
                mReaderListener.onCardSwiped(ksn + track2 + ";" + track1);
            }
        }
        else if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
            // The 500 ms pause runs on the callback thread before polling again, so a card left
            // inserted is checked again and again.
            if( !acceptEMV ){
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }

            // An ICC result while not armed is only logged: no EMV start and no new poll.
            if( shouldStartTransaction) {
                Log.i("BBPOS","onReturnCheckCardResult : EMV transaction started!");
                Log.i("BBPOS","Amount : " +mAmount);
                mSwipeController.startEmv(EmvSwipeController.EmvOption.START);
                if (mReaderListener != null) {
                    mReaderListener.onEMVInserted();
                }
            }
        }
        else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if( !acceptEMV ){
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }
            // Marks the transaction started, so polling stays off until finalizeTransaction, and
            // reports NOT_ICC with no batch data.
            transactionStarted = true;
            if( mReaderListener != null) {
                mReaderListener.onEMVFinished(ReaderListener.transactionResult.NOT_ICC, null);
            }
        }
        else if (checkCardResult == EmvSwipeController.CheckCardResult.NONE && shouldStartTransaction) {
            // Nothing detected: wait 500 ms on the callback thread and poll again, which also
            // raises waitingForCheckCard.
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestInsertCard();
        }
        else{
            // Reached by BAD_SWIPE and other results, and by NOT_ICC or NONE while not armed.
            // Polling resumes only when a device is connected.
            Log.i("BBPOS", "onReturnCheckCardResult error: "+checkCardResult);
            if( checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE){
                if( mReaderListener != null) {
                    mReaderListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
                }
            }
            if( mSwipeController != null && isConnected()) {
                requestInsertCard();
            }
        }
    }

    @Override
    public void onRequestAdviceProcess(String advice) {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestAdviceProcess");
    }

    @Override
    public void onDevicePlugged() {
        if( mStopped) return;

        // After the reset, a separate thread waits 500 ms and then queries for the device. An
        // interrupted sleep is ignored and the query still runs.
        mSwipeController.resetEmvSwipeController();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                }
                catch(Exception ex){}
                mSwipeController.isDeviceHere();
            }
        });
        t.start();

    }

    @Override
    public void onDeviceUnplugged() {
        // Cleared before the stop check, so isConnected is false after an unplug even while
        // stopped.
        mIsDeviceHere = false;
        if( mStopped) return;

        if( mReaderListener != null) {
            mReaderListener.onConnectionChanged(false);
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean cancelled) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnCancelCheckCardResult");
    }

    @Override
    public void onReturnEncryptPinResult(String pinBlock, String ksn) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(String encryptedData, String ksn) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnEncryptDataResult");
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String data) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnStartEmvResult");

        // Marked started whatever the start result is.
        transactionStarted = true;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if( mStopped) return;

        // The battery text has its percent sign removed and is parsed: "85%" gives 85, and "7%"
        // gives 7, which reports onBatteryStatus(7) and then LOW_BATTERY.
        int value = 0;
        try {
            // A missing key becomes "", parseInt throws, and the empty catch skips the battery
            // report while the poll below still runs.
            String batteryPercentage = deviceInfoData.get("batteryPercentage") == null ? "" : deviceInfoData.get("batteryPercentage");
            batteryPercentage = batteryPercentage.replace("%","");
            value = Integer.parseInt(batteryPercentage);
            if( mReaderListener != null) {
                mReaderListener.onBatteryStatus(value);
                if (value < 10) {
                    mReaderListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        }
        catch(Exception ex){

        }
        if( mSwipeController != null) {
            // This is where card polling begins once a connected device has answered.
            if( this.mIsDeviceHere) {
                requestInsertCard();
            }
        }
        Log.i("BBPOS", "onReturnDeviceInfo");
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnTransactionResult");
        // Disarmed here. transactionStarted stays true, so polling stays off until
        // finalizeTransaction.
        shouldStartTransaction = false;

        // Results not listed below are reported as ERROR.
        ReaderListener.transactionResult res = ReaderListener.transactionResult.ERROR;

        if(transactionResult == EmvSwipeController.TransactionResult.APPLICATION_BLOCKED) {
            res = ReaderListener.transactionResult.APPLICATION_BLOCKED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            res = ReaderListener.transactionResult.APPROVED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CANCEL) {
            res = ReaderListener.transactionResult.CANCEL;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CAPK_FAIL) {
            res = ReaderListener.transactionResult.CAPK_FAIL;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CARD_BLOCKED) {
            res = ReaderListener.transactionResult.CARD_BLOCKED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CARD_NOT_SUPPORTED) {
            res = ReaderListener.transactionResult.CARD_NOT_SUPPORTED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CONDITION_NOT_SATISFIED) {
            res = ReaderListener.transactionResult.CONDITION_NOT_SATISFIED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.DECLINED) {
            res = ReaderListener.transactionResult.DECLINED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.DEVICE_ERROR) {
            res = ReaderListener.transactionResult.DEVICE_ERROR;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            res = ReaderListener.transactionResult.APPROVED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.INVALID_ICC_DATA) {
            res = ReaderListener.transactionResult.INVALID_ICC_DATA;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.MISSING_MANDATORY_DATA) {
            res = ReaderListener.transactionResult.MISSING_MANDATORY_DATA;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.NO_EMV_APPS) {
            res = ReaderListener.transactionResult.NO_EMV_APPS;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.NOT_ICC) {
            res = ReaderListener.transactionResult.NOT_ICC;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.TERMINATED) {
            res = ReaderListener.transactionResult.TERMINATED;
        }

        if( mReaderListener != null){
            // mBatchData holds whatever onReturnBatchData stored since the transaction began, or
            // null.
            mReaderListener.onEMVFinished(res, mBatchData);
        }
    }

    @Override
    public void onReturnBatchData(String batchData) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnBatchData");
        mBatchData = batchData;
    }

    @Override
    public void onReturnTransactionLog(String log) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnTransactionLog");
    }

    @Override
    public void onReturnReversalData(String reversalData) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean success, String atr, String data, int sw12) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean success) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean success, String apdu, int sw12) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnApduResult");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean success, String apduResponse) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnApduResultWithPkcs7Padding");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean success, String emvData) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean success, String atr, int sw12) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnPowerOnNfcResult");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean success) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnPowerOffNfcResult");
    }

    @Override
    public void onReturnNfcDataResult( EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String dataExchanged, int sw12) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnNfcDataResult");
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> decodeData) {
        if( mStopped) return;

        Log.i("BBPOS", "onReturnKsn");
    }

    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestSelectApplication");
        // The listener's choice is sent back as the index for selectApplication.
        transactionStarted = true;

        // The listener is asked on a separate thread; 9999 means the selection was cancelled
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if( mReaderListener != null) {
                    int result = mReaderListener.onSelectApplication(applications);
                    Log.i("BBPOS", "onRequestSelectApplication result = " + result);
                    if( result == 9999){
                        mSwipeController.cancelSelectApplication();
                        Log.i("BBPOS", "onRequestSelectApplication canceled!");
                    }
                    else {
                        mSwipeController.selectApplication(result);
                        Log.i("BBPOS", "onRequestSelectApplication selected!");
                    }
                }
                else {
                    Log.i("BBPOS", "onRequestSelectApplication mReaderListener = null!");
                }

            }
        });
        t.start();
    }

    @Override
    public void onRequestSetAmount() {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestSetAmount");

        // Formatting uses Locale.US so the decimal separator is a dot.
        if( mAmount != 0) {
            transactionStarted = true;
            if (decimalsCount == 0) {
                // With no decimals the amount is cast to long, cutting the fraction: 12.7 is sent
                // as "12", with cashback "0".
                mSwipeController.setAmount(String.format(Locale.US, "%d", (long) mAmount), "0", mCurrency, EmvSwipeController.TransactionType.GOODS);
            }
            else {
                // The cashback string is zero with decimalsCount digits: 2 gives "0.00", 3 gives
                // "0.000".
                final StringBuilder changeBuilder = new StringBuilder(2 + decimalsCount);
                changeBuilder.append("0.");
                for(int i = 0; i < decimalsCount; i++){
                    changeBuilder.append("0");
                }

                // With decimalsCount 2, an amount of 12.5 is sent as "12.50" with cashback "0.00".
                mSwipeController.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", mAmount), changeBuilder.toString(), mCurrency, EmvSwipeController.TransactionType.GOODS);
            }
        }
        else {
            // A zero amount cancels the amount step and the listener gets ZERO_TRAN_EMV with no
            // batch data.
            mSwipeController.cancelSetAmount();
            if( mReaderListener != null) {
                mReaderListener.onEMVFinished(ReaderListener.transactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    @Override
    public void onRequestPinEntry() {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestCheckServerConnectivity");
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        if( mStopped) return;

        // The 300 ms pause runs on the callback thread, and then connectivity is reported as
        // available without any check.
        transactionStarted = true;

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {}

        mSwipeController.sendServerConnectivity(true);
        Log.i("BBPOS", "onRequestCheckServerConnectivity");
    }


    @Override
    public void onRequestOnlineProcess(final String data) {
        if( mStopped) return;

        transactionStarted = true;

        Log.i("BBPOS", "onRequestOnlineProcess");

        // The listener's online reply is awaited on its own thread. An exception or a missing
        // listener sends null as the result, and nothing is sent if Stop ran in the meantime.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = (mReaderListener == null) ? null : mReaderListener.onProcessOnline(data);
                }
                catch(Exception ex){
                }
                if( mStopped) return;
                if( mSwipeController != null) {
                    mSwipeController.sendOnlineProcessResult(result);
                }
            }
        });
        t.start();
    }


    @Override
    public void onRequestTerminalTime() {
        if( mStopped) return;

        transactionStarted = true;

        // Twelve ASCII digits, whatever the phone's locale: two each for year, month, day, hour,
        // minute and second, in the device's default time zone.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        mSwipeController.sendTerminalTime(terminalTime);

        Log.i("BBPOS", "onRequestTerminalTime");
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        // Appended before the stop check, with a leading space: display texts A and B give " A B".
        mDisplayTextString += " " + displayText.toString();
        if( mStopped) return;

        Log.i("BBPOS", "onRequestDisplayText");
    }

    @Override
    public void onRequestClearDisplay() {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestClearDisplay");
    }

    @Override
    public void onRequestReferProcess(String pan) {
        if( mStopped) return;

        Log.i("BBPOS", "onRequestReferProcess");
    }

    @Override
    public void onRequestFinalConfirm() {
        if( mStopped) return;

        transactionStarted = true;

        Log.i("BBPOS", "onRequestFinalConfirm");
        // The final confirmation is answered true without asking the listener.
        mSwipeController.sendFinalConfirmResult(true);
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
        if( mStopped) return;

        Log.i("BBPOS", "onBatteryLow");

        if( mReaderListener != null) {
            // Reported as 0 percent with LOW_BATTERY, whatever batteryStatus holds.
            mReaderListener.onBatteryStatus(0);
            mReaderListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    @Override
    public void onNoDeviceDetected() {
        if( mStopped) return;

        Log.i("BBPOS", "onNoDeviceDetected");
    }

    @Override
    public void onDeviceHere(boolean isResetNeeded) {
        // The connection flag and the listener's connection state both take the callback's
        // boolean, set before the stop check.
        mIsDeviceHere = isResetNeeded;
        if( mStopped) return;

        Log.i("BBPOS", "onDeviceHere " + isResetNeeded);

        if( mReaderListener != null) {
            mReaderListener.onConnectionChanged(isResetNeeded);
        }

        if( mSwipeController != null) {
            if (isResetNeeded) {
                // When it is true, a separate thread waits 500 ms and asks for device info; the
                // reply in onReturnDeviceInfo starts polling.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            if( mStopped) return;
                            mSwipeController.getDeviceInfo();
                        } catch (Exception ex) {
                            Log.e("reader", ex.toString());
                        }
                    }
                });
                t.start();
            }
        }
    }

    @Override
    public void onError(final EmvSwipeController.Error error) {
        if( mStopped) return;

        Log.i("BBPOS", "onError: "+error.toString());

        // Errors not listed below are reported as ERROR.
        ReaderListener.transactionResult result = ReaderListener.transactionResult.ERROR;
        if( error == EmvSwipeController.Error.CMD_NOT_AVAILABLE){
            result = ReaderListener.transactionResult.CMD_NOT_AVAILABLE;
        }
        else if( error == EmvSwipeController.Error.TIMEOUT){
            result = ReaderListener.transactionResult.TIMEOUT;
        }
        else if( error == EmvSwipeController.Error.DEVICE_RESET){
            result = ReaderListener.transactionResult.DEVICE_RESET;
        }
        else if( error == EmvSwipeController.Error.DEVICE_BUSY){
            result = ReaderListener.transactionResult.DEVICE_BUSY;
        }
        else if( error == EmvSwipeController.Error.INPUT_OUT_OF_RANGE){
            result = ReaderListener.transactionResult.INPUT_OUT_OF_RANGE;
        }
        else if( error == EmvSwipeController.Error.INPUT_INVALID_FORMAT){
            result = ReaderListener.transactionResult.INPUT_INVALID_FORMAT;
        }
        else if( error == EmvSwipeController.Error.INPUT_ZERO_VALUES){
            result = ReaderListener.transactionResult.INPUT_ZERO_VALUES;
        }
        else if( error == EmvSwipeController.Error.INPUT_INVALID){
            result = ReaderListener.transactionResult.INPUT_INVALID;
        }
        else if( error == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED){
            result = ReaderListener.transactionResult.CASHBACK_NOT_SUPPORTED;
        }
        else if( error == EmvSwipeController.Error.CRC_ERROR){
            result = ReaderListener.transactionResult.CRC_ERROR;
        }
        else if( error == EmvSwipeController.Error.COMM_ERROR){
            result = ReaderListener.transactionResult.COMM_ERROR;
        }

        final ReaderListener.transactionResult res = result;

        // Only the first error after arming reaches the listener: it disarms, calls onError, and
        // for a started transaction also sends onEMVFinished with the batch data on another
        // thread.
        if( shouldStartTransaction) {
            shouldStartTransaction = false;
            if( mReaderListener != null) {
                mReaderListener.onError();
            }

            if( transactionStarted) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if( mStopped) return;
                        if( mReaderListener != null) {
                            mReaderListener.onEMVFinished(res, mBatchData);
                        }
                    }
                });
                t.start();
            }
        }

        // DEVICE_BUSY schedules a retry whether or not a transaction is armed, replacing any retry
        // still pending.
        if( error == EmvSwipeController.Error.DEVICE_BUSY) {
            if( this.checkCardRetryThread != null){
                this.checkCardRetryThread.interrupt();
                this.checkCardRetryThread = null;
            }

            checkCardRetryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if( error == EmvSwipeController.Error.DEVICE_BUSY) {
                        try {
                            try {
                                // The delay grows with the poll count: 0 gives 300 ms and 3 gives
                                // 600 ms. An interrupt ends the retry at once.
                                Thread.sleep(300 + waitingForCheckCard*100);
                            }
                            catch (InterruptedException e) {
                                return;
                            }
                            // Null here means Stop or onWaitingForCard dropped this retry during
                            // the sleep.
                            if( checkCardRetryThread == null || checkCardRetryThread.isInterrupted()){
                                return;
                            }
                            if (mSwipeController != null) {
                                if (isConnected() && !mStopped) {
                                    // After at least one poll the card check is repeated on this
                                    // thread; with none yet, device info is requested, and its
                                    // reply starts polling.
                                    if( waitingForCheckCard > 0) {
                                        requestInsertCard();
                                    }
                                    else{
                                        mSwipeController.getDeviceInfo();
                                    }
                                }
                            }
                        }
                        finally {
                            // The field is cleared on every exit path, so the next DEVICE_BUSY
                            // always creates a new retry thread; a newer retry keeps its place.
                            if (checkCardRetryThread == Thread.currentThread()) {
                                checkCardRetryThread = null;
                            }
                        }
                    }
                }
            });

            checkCardRetryThread.start();
        }

    }

    @Override
    public void onPowerDown() {
        if( mStopped) return;

        Log.i("BBPOS", "onPowerDown");

        // Cleared only when not stopped, unlike in onDeviceUnplugged.
        mIsDeviceHere = false;

        if( mReaderListener != null) {
            // During a transaction the listener is not told of the disconnect.
            if( !transactionStarted) {
                mReaderListener.onConnectionChanged(false);
            }
        }
    }
}
