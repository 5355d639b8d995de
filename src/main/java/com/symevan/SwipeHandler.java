/*
 * Runs a card reader attached through the headset jack, using audio output and recording as its
 * link. The constructor registers for headset-plug and becoming-noisy broadcasts, and the
 * receiver's onConnected/onDisconnected calls gate every later step. A power-on builds a
 * PowerSignal and an optional AudioTransmitter on opposite channels plus a DataRecorder, each run
 * on its own thread. Frames come back through onReadData and onParseData, which fill the
 * magnetic-track fields and _lastResponse; getDataWithCipherCode polls that field. Calibration
 * (test, quickTest) probes audio settings from SignalConfig's profile, keeps the first working set
 * in ReaderSettings, and a plain powerOn() reuses it. _startingFlag and _cancelFlag coordinate
 * starts, stops and waits.
 */
package com.symevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import com.symevan.emv.EMVParam;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class SwipeHandler {

    /**
     * The stream that AudioUtils sets up on connect and power-on, stops on disconnect and restores
     * after power-on on one device model.
     */
    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * One of the only two values setMode accepts; the handler starts in this mode.
     */
    public static final int MODE_MAG_CARD = 1;

    /**
     * writeCipherCode switches to this mode by itself when the IC slot-status command is sent, and
     * nothing in this class switches it back.
     */
    public static final int MODE_IC_CARD = 2;

    private int _mode = MODE_MAG_CARD;

    private static final String TAG = "SwipeHandler";

    /**
     * Each listener appears at most once because addSwipeListener skips duplicates. The notify
     * loops iterate this ArrayList directly, so a listener must not add or remove listeners from
     * inside a callback.
     */
    private List<SwipeListener> _listeners = new ArrayList<SwipeListener>();

    protected Context _context;

    private HeadsetReceiver _receiver;

    /**
     * Holds the calibrated power, command and record settings plus the readable/writable flags.
     * powerOn() replays these values, and powerOff saves them only when the reader is readable.
     */
    private ReaderSettings _env;

    /**
     * _power, _command and _dataRecord are created by the seven-argument powerOn and released and
     * nulled by off(). _command stays null when that power-on was not asked to write.
     */
    private PowerSignal _power;

    private AudioTransmitter _command;

    private DataRecorder _dataRecord;

    /**
     * Set by onConnected and cleared by onDisconnected; isConnected ignores it while
     * _checkConnection is false.
     */
    private boolean _isConnected = false;

    /**
     * True from the start of the seven-argument powerOn until off() finishes, even if building the
     * audio objects failed.
     */
    private boolean _isPowerOn = false;

    /**
     * powerOff sets this flag to end the wait loops in powerOn, delayReadable, delayWritable and
     * both test methods early. Each power-on entry point clears it again.
     */
    private volatile boolean _cancelFlag = false;

    /**
     * When true, powerOn() starts without a command transmitter, and a probe that reaches readable
     * counts as a success without checking writable.
     */
    private boolean _readonly = false;

    /**
     * Set for the whole of a start or a stop. Both powerOn and off spin on it at entry, so a start
     * and a stop never overlap.
     */
    private volatile boolean _startingFlag = false;

    private boolean _debug = false;

    /**
     * Forces high-speed mode on the transmitter and recorder. test() also skips the first record
     * rate of the profile while this is set.
     */
    private boolean _highSpeed = false;

    /**
     * When false, isConnected always returns true, so power-on and commands proceed without a
     * headset-plug event.
     */
    private boolean _checkConnection = true;

    /**
     * getDataWithCipherCode makes this many retries after the first try; the default 1 gives two
     * attempts.
     */
    private int _retryCount = 1;

    /**
     * The reply wait per attempt, in seconds. It is polled in 20 ms steps, so 5 allows up to 250
     * polls.
     */
    private int _timeout = 5;

    /**
     * The last frame handed to onParseData, except IC insert/remove frames. It is cleared before
     * each send so a stale frame is not taken as the reply.
     */
    private String _lastResponse = null;

    /**
     * _pan and the three track fields are reset to "" at the start of each magnetic-frame parse,
     * so a failed parse leaves only the fields reached before the failure.
     */
    private String _pan = "";

    private String _track1 = "";

    private String _track2 = "";

    private String _track3 = "";

    private String _exDate = "";

    /**
     * A frame ending with _magP holds one ASCII character per hex byte. A frame ending with _magE
     * holds length-prefixed fields; onParseData picks the decoder by these suffixes.
     */
    private String _magP = "3f 4d 41 47 50 00 00 00 00 00 00 00 00";

    private String _magE = "3f 4d 41 47 45 00 00 00 00 00 00 00 00";

    /**
     * When true, each successful calibration ends with _app.commitServer().
     */
    private boolean _isUpload = true;

    private volatile boolean _newVersion = false;

    private boolean _prn = false;

    private boolean _exit = false;

    private boolean _showLog = false;

    private boolean _imageOK = false;

    /**
     * Built with this handler in the constructor; test() calls its commitServer after a
     * calibration succeeds.
     */
    private AppContext _app;

    /**
     * Settings are loaded before AppContext is built and before the receiver is registered. A plug
     * broadcast arriving right after registration therefore already finds _env in place.
     */
    public SwipeHandler(Context context) {
        super();
        _context = context;
        _env = new ReaderSettings(context);
        _app = new AppContext(context, this);
        initialization();
    }

    private void initialization() {
        // Registering here means either onDestroy or unregisterReceiver must later release the
        // receiver. Calling both unregisters twice, which Android rejects with
        // IllegalArgumentException.
        registerReceiver();
        AudioUtils.setupAudio(_context);
    }

    public void registerReceiver() {
        _receiver = new HeadsetReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        _context.registerReceiver(_receiver, filter);
    }

    public void unregisterReceiver() {
        _context.unregisterReceiver(_receiver);
    }

    /**
     * Adding a listener that is already present does nothing, and removing one that is absent also
     * does nothing.
     */
    public void addSwipeListener(SwipeListener sl) {
        if (_listeners.contains(sl))
            return;
        _listeners.add(sl);
    }

    public void removeSwipeListener(SwipeListener sl) {
        _listeners.remove(sl);
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        // Any value other than the two mode constants is refused with IllegalArgumentException,
        // and the mode is left unchanged.
        if (mode != MODE_MAG_CARD && mode != MODE_IC_CARD) {
            throw new IllegalArgumentException(
                    "The mode must be SwipeHandler.MODE_MAG_CARD or SwipeHandler.MODE_IC_CARD");
        }
        this._mode = mode;
    }

    public boolean isDebug() {
        return _debug;
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    /**
     * Where calibration results are reported; setHost/setPort point it at another server.
     */
    public AppContext getAppContext() {
        return _app;
    }

    public boolean isUpload() {
        return _isUpload;
    }

    public void setUpload(boolean upload) {
        _isUpload = upload;
    }

    public boolean isCheckConnection() {
        return _checkConnection;
    }

    public void setCheckConnection(boolean checkConnection) {
        this._checkConnection = checkConnection;
    }

    public int getRetryCount() {
        return _retryCount;
    }

    public void setRetryCount(int retryCount) {
        this._retryCount = retryCount;
    }

    public int getTimeout() {
        return _timeout;
    }

    public void setTimeout(int timeout) {
        this._timeout = timeout;
    }

    public boolean isReadonly() {
        return _readonly;
    }

    public void setReadonly(boolean readonly) {
        this._readonly = readonly;
    }

    public boolean isHighSpeed() {
        return _highSpeed;
    }

    public void setHighSpeed(boolean highSpeed) {
        this._highSpeed = highSpeed;
    }

    /**
     * Reads only local state: it is true when a session is running and calibration has marked the
     * reader readable. Nothing is sent to the reader.
     */
    public boolean detect() {
        if (isPowerOn() && isReadable())
            return true;
        return false;
    }

    public boolean isPowerOn() {
        return _isPowerOn;
    }

    /**
     * Begins with powerOff so any running session stops and pending waits cancel. It then
     * calibrates only when the stored flags say it is needed, fills in profile defaults for
     * anything still unknown, and starts with the resulting settings.
     */
    public synchronized void powerOn() {
        powerOff();
        _cancelFlag = false;
        // Calibration runs when read-only mode has no readable result while connected, or when
        // write mode has no writable result. After clearEnvironment both flags are false, so the
        // next call always calibrates while connected.
        if ((_readonly && isConnected() && !isReadable())
                || (!_readonly && !isWritable())) {
            test();
        }
        // If calibration did not make the reader readable, every setting falls back to the first
        // entries of the profile. If it is readable but cannot be written in write mode, only the
        // command level pair is replaced by the first pair.
        if (!isReadable()) {
            AudioProfileSpec profile = SignalConfig.getProfile();
            _env.powerFrequency = profile.getSampleRates()[0];
            _env.powerChannel = profile.getChannelMasks()[0];
            _env.defaultCommandSignal = profile.getLevelRanges()[0][0];
            _env.otherCommandSignal = profile.getLevelRanges()[0][1];
            _env.sampleRate = profile.getRecordRates()[0];
        } else if (!_readonly && !isWritable()) {
            AudioProfileSpec profile = SignalConfig.getProfile();
            _env.defaultCommandSignal = profile.getLevelRanges()[0][0];
            _env.otherCommandSignal = profile.getLevelRanges()[0][1];
        }

        // The start is skipped when test() was interrupted by a powerOff or disconnect. A
        // transmitter is built only when not read-only.
        if (isConnected() && !_cancelFlag) {
            powerOn(_env.powerFrequency, _env.powerChannel, !_readonly,
                    _env.defaultCommandSignal, _env.otherCommandSignal,
                    _env.sampleRate, _env.filterSignal);
        }
        if (DeviceUtils.getModel().equals("SM-T111"))
            AudioUtils.restoreAudioStream(_context, STREAM_TYPE);

        Log.d(TAG, _env.powerFrequency + "," + _env.powerChannel + ","
                + (!_readonly) + "," + _env.defaultCommandSignal + ","
                + _env.otherCommandSignal + "," + _env.sampleRate);

    }

    /**
     * Always starts with a transmitter, using the first entry of each profile list. It ignores the
     * stored settings except the filter value and does not calibrate.
     */
    public synchronized void powerOnWithDefaultEnvironment() {
        AudioProfileSpec profile = SignalConfig.getProfile();
        int powerFrequency = profile.getSampleRates()[0];
        int powerChannel = profile.getChannelMasks()[0];
        short defaultCommandSignal = profile.getLevelRanges()[0][0];
        short otherCommandSignal = profile.getLevelRanges()[0][1];
        int sampleRate = profile.getRecordRates()[0];
        powerOn(powerFrequency, powerChannel, true, defaultCommandSignal,
                otherCommandSignal, sampleRate, _env.filterSignal);
    }

    public synchronized void powerOn(int powerFrequency, int powerChannel,
            short defaultCommandSignal, short otherCommandSignal, int sampleRate) {
        // Equal levels select a start without a transmitter: (0, 0) gives a listen-only session,
        // while (0, 32767) builds a transmitter with those two levels.
        if (defaultCommandSignal == otherCommandSignal)
            powerOn(powerFrequency, powerChannel, false,
                    defaultCommandSignal, otherCommandSignal, sampleRate,
                    _env.filterSignal);
        else {
            powerOn(powerFrequency, powerChannel, true, defaultCommandSignal,
                    otherCommandSignal, sampleRate, _env.filterSignal);
        }
    }

    protected synchronized void powerOn(int powerFrequency, int powerChannel,
            boolean isWrite, short defaultCommandSignal,
            short otherCommandSignal, int sampleRate, short rcSignal) {
        // off() clears _isPowerOn, so the following return is taken only when the jack is not
        // connected.
        _cancelFlag = false;
        off();
        if (!isConnected() || isPowerOn())
            return;
        while (_startingFlag)
            ;

        // The powered flag is set before any audio object exists, so the wait loops and
        // writeCipherCode see a running session as soon as the start begins.
        _isPowerOn = true;
        _startingFlag = true;
        // power
        _env.powerFrequency = powerFrequency;
        _env.powerChannel = powerChannel;
        // command signal
        _env.defaultCommandSignal = defaultCommandSignal;
        _env.otherCommandSignal = otherCommandSignal;
        // record
        _env.sampleRate = sampleRate;
        _env.filterSignal = rcSignal;

        AudioManager audioManager = (AudioManager) _context
                .getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone is turned off before AudioUtils sets up the stream, so output does not
        // go to the loudspeaker.
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);
        AudioUtils.setAudioStream(_context, STREAM_TYPE);
        // High speed is switched on for record rates of 16000 and above, so 22050 forces it while
        // 8000 keeps the _highSpeed setting.
        boolean highSpeed = _highSpeed;
        if (!_highSpeed && sampleRate >= 16000)
            highSpeed = true;
        try {
            // The power signal and the command transmitter always sit on opposite channels: power
            // on the left puts commands on the right, and any other channel value puts power on
            // the right and commands on the left.
            if (powerChannel == AudioUtils.CHANNEL_LEFT) {
                _power = new PowerSignal(powerFrequency,
                        44100,
                        AudioUtils.CHANNEL_LEFT);
                if (isWrite)
                    _command = new AudioTransmitter(this, 1320,
                            44100,
                            AudioUtils.CHANNEL_RIGHT, defaultCommandSignal,
                            otherCommandSignal, highSpeed);
                else
                    _command = null;

            } else {
                _power = new PowerSignal(powerFrequency,
                        44100,
                        AudioUtils.CHANNEL_RIGHT);
                if (isWrite)
                    _command = new AudioTransmitter(this, 1320,
                            44100,
                            AudioUtils.CHANNEL_LEFT, defaultCommandSignal,
                            otherCommandSignal, highSpeed);
                else
                    _command = null;
            }
            // The recorder's running, finished and ready flags are reset before its thread starts.
            // The ready-wait below and off() therefore only see this session's state.
            _dataRecord = new DataRecorder(this, sampleRate, _env.filterSignal,
                    "0", 6, highSpeed);
            if (!_dataRecord.running) {
                _dataRecord.running = true;
                _dataRecord.finished = false;
                _dataRecord.ready = false;
                new Thread(new DataRecorderTask(_dataRecord)).start();
            }
        } catch (Exception e) {
            // A failure is only logged. _isPowerOn stays true, so a later off() still releases
            // whatever objects were built.
            Log.e(TAG, "Power on fail!", e);
        }
        // The wait for the recorder is 50 ms by default. It is 1000 ms on a few listed
        // manufacturers and on SDK 14 or later, so an SDK 10 device of another maker waits at most
        // 50 ms.
        int timeout = 50;
        String manufacturer = DeviceUtils.getManufacturer();
        int sdkVer = DeviceUtils.getSDKVersion();
        if ("samsung".equalsIgnoreCase(manufacturer)
                || "coolpad".equalsIgnoreCase(manufacturer)
                || "yulong".equalsIgnoreCase(manufacturer)
                || "lenovo".equalsIgnoreCase(manufacturer)
                || "unknown".equalsIgnoreCase(manufacturer) || sdkVer >= 14) {
            timeout = 1000;
        }
        long startTime = System.currentTimeMillis();
        // This busy-wait ends when the recorder is ready, on disconnect or cancel, or when the
        // timeout runs out. The start goes on even if the recorder never reported ready.
        while (isConnected() && _dataRecord != null && !_dataRecord.ready
                && !_cancelFlag
                && (System.currentTimeMillis() - startTime < timeout)) {
            // wait recorder ready
        }

        // The power signal starts only after the recorder wait, so recording is already running
        // when power begins.
        if (isConnected() && _power != null && !_power.running) {
            _power.running = true;
            _power.finished = false;
            new Thread(new PowerSignalTask(_power)).start();
        }
        // onStarted fires only if the jack is still connected at this point; a start cut short by
        // a disconnect does not report one.
        if (isConnected()) {
            for (SwipeListener listener : _listeners) {
                listener.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_STARTED,
                        "Desvice is started!"));
            }
        }
        // A new MemoryReclaimThread, given this handler and the current power signal, is started
        // on every power-on.
        MemoryReclaimThread monitor = new MemoryReclaimThread(this, _power);
        monitor.start();
        // Clearing the flag lets a waiting off() or power-on proceed. The speakerphone and stream
        // steps above ran while it was set.
        _startingFlag = false;
        if (DeviceUtils.getModel().equals("SM-T111"))
            AudioUtils.restoreAudioStream(_context, STREAM_TYPE);
    }

    public synchronized void powerOff() {
        // The cancel flag is set before stopping so that wait and probe loops on other threads
        // give up instead of waiting for a reader that is going away.
        _cancelFlag = true;
        off();
        // Settings are saved only while the reader counts as readable, so a failed calibration
        // does not overwrite stored values.
        if (isReadable()) {
            _env.save();
        }
    }

    /**
     * Stops the recorder, then the transmitter, then the power signal. For each it clears running
     * and spins until the worker reports finished, releases its audio object and closes the
     * writers. Errors are swallowed, and the finally blocks always null the references so the next
     * start builds fresh objects.
     */
    private synchronized void off() {
        while (_startingFlag)
            ;

        _startingFlag = true;
        if (_dataRecord != null)
            try {
                if (_dataRecord.running) {
                    _dataRecord.running = false;
                    while (!_dataRecord.finished)
                        ;
                }
                try {
                    if (_dataRecord.recorder != null)
                        _dataRecord.recorder.release();
                } catch (Exception e) {
                }
                _dataRecord.recorder = null;
                try {
                    if (_dataRecord.logWriter != null)
                        _dataRecord.logWriter.close();
                } catch (Exception e) {
                }
                _dataRecord.logWriter = null;
                try {
                    if (_dataRecord.dataWriter != null)
                        _dataRecord.dataWriter.close();
                } catch (Exception e) {
                }
                _dataRecord.dataWriter = null;
            } catch (Exception e) {
            } finally {
                _dataRecord = null;
            }
        if (_command != null)
            try {
                if (_command.running) {
                    _command.running = false;
                    // The transmitter reports its stop through stopRequested rather than finished.
                    // Queued frames are dropped so nothing from this session is left pending.
                    while (!_command.stopRequested)
                        ;
                    _command.pendingBuffers.clear();
                }
                try {
                    if (_command.audioTrack != null)
                        _command.audioTrack.release();
                } catch (Exception e) {
                }
                _command.audioTrack = null;
            } catch (Exception e) {
            } finally {
                _command = null;
            }
        if (_power != null)
            try {
                if (_power.running) {
                    _power.running = false;
                    while (!_power.finished)
                        ;
                }
                try {
                    if (_power.recorder != null)
                        _power.recorder.release();
                } catch (Exception e) {
                }
                _power.recorder = null;
            } catch (Exception e) {
            } finally {
                _power = null;
            }
        _isPowerOn = false;

        // onStopped is sent on every call, even when nothing was running, so listeners can see
        // several stops in a row.
        for (SwipeListener listener : _listeners) {
            listener.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_STOPPED,
                    "Desvice is stopped!"));
        }
        _startingFlag = false;
    }

    /**
     * Returns true whenever connection checking is off, which lets every gated step run even with
     * nothing plugged in.
     */
    public boolean isConnected() {
        if (!isCheckConnection())
            return true;
        return _isConnected;
    }

    /**
     * The flag is cleared first so the isConnected checks inside powerOff and any running wait
     * loop end at once. Listeners hear of the disconnect only after the session is stopped.
     */
    void onDisconnected() {
        _isConnected = false;
        AudioUtils.stopAudioStream(_context, STREAM_TYPE);
        powerOff();

        for (SwipeListener listener : _listeners) {
            listener.onDisconnected(new SwipeEvent(this,
                    SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }
    }

    /**
     * A repeated connect event is ignored. This method only sets up audio routing and notifies
     * listeners; it does not power the reader on.
     */
    void onConnected() {
        if (_isConnected)
            return;
        _isConnected = true;
        AudioManager audioManager = (AudioManager) _context
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);
        AudioUtils.setAudioStream(_context, STREAM_TYPE);

        for (SwipeListener listener : _listeners) {
            listener.onConnected(new SwipeEvent(this,
                    SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
        }
    }

    /**
     * Forwards the raw frame to listeners without parsing it or touching _lastResponse.
     */
    public void onReadData(String data) {
        for (SwipeListener listener : _listeners) {
            listener.onReadData(new SwipeEvent(this, SwipeEvent.TYPE_READDATA,
                    data));
        }
    }

    public void onParseData(String data) {
        // IC insert/remove frames return before _lastResponse is set. A poll in
        // getDataWithCipherCode therefore never takes a card-slot event as a command reply.
        if (data != null
                && (data.startsWith(CipherCommands.icResponse36) || data
                        .startsWith(CipherCommands.icResponse37))) {
            SwipeEvent se = null;
            if (data.startsWith(CipherCommands.icResponse36)) {
                se = new SwipeEvent(this, SwipeEvent.TYPE_IC_INSERTED, data);
            }
            else {
                se = new SwipeEvent(this, SwipeEvent.TYPE_IC_REMOVED, data);
            }

            for (SwipeListener listener : _listeners) {
                listener.onICDetected(se);
            }
            return;
        }
        try {
            // Null data skips the parse, but it still sets _lastResponse to null and is passed on
            // to listeners.
            if (data != null) {
                _track1 = "";
                _track2 = "";
                _track3 = "";
                _pan = "";

                // Each space-separated hex byte before the marker becomes one character, so "3b 31
                // 32" decodes to ";12".
                if (data.endsWith(_magP)) {
                    String mag1 = data.substring(0, data.indexOf(_magP));
                    StringBuffer trackBuffer = new StringBuffer();
                    String[] hexFields = mag1.split(" ");
                    for (String h : hexFields)
                        trackBuffer.append((char) Integer.parseInt(h, 16));
                    String magText = trackBuffer.toString();

                    // Track 1 runs from "B" up to the first "?" in the whole text, and the PAN
                    // from after "B" to the first "^". A missing separator gives -1, substring
                    // throws, and the catch keeps only the fields set so far.
                    int begin = magText.indexOf("B");
                    if (begin >= 0) {
                        int end = magText.indexOf("?");
                        int end2 = magText.indexOf("^");
                        _track1 = magText.substring(begin, end);
                        _pan = magText.substring(begin + 1, end2);
                    }

                    // Track 2 starts after the first ";" unless that ";" opens ";99", which marks
                    // track 3; it ends at the next "?". The PAN is taken from track 2 up to the
                    // first "=" only when track 1 gave none.
                    int begin2 = magText.indexOf(";");
                    int begin3 = magText.indexOf(";99");
                    if (begin2 >= 0 && begin2 != begin3) {
                        int end2 = magText.indexOf("?", begin2);
                        _track2 = magText.substring(begin2 + 1, end2);
                        if (_pan.equals("")) {
                            int end3 = magText.indexOf("=");
                            _pan = magText.substring(begin2 + 1, end3);
                        }
                    }

                    // Track 3 keeps its leading "99" and runs to the last "?" in the text.
                    if (begin3 >= 0) {
                        int end = magText.lastIndexOf("?");
                        _track3 = magText.substring(begin3 + 1, end);
                    }
                } else if (data.endsWith(_magE)) {
                    String mag1 = data.substring(0, data.indexOf(_magE));
                    StringBuffer trackBuffer = new StringBuffer();
                    mag1 = mag1.trim();
                    String[] hexFields = mag1.split(" ");
                    // The first field is track 2's digit count, and the digits follow as hex bytes
                    // of two digits each. For an odd count the last nibble is padding, so 5 digits
                    // in "12 34 5f" give "12345" and a fieldIndex of 3.
                    int track2Digits = Integer.parseInt(hexFields[0], 16);
                    int fieldIndex = 0;
                    if (track2Digits > 0) {
                        if (track2Digits % 2 == 0) {
                            for (int i = 1; i <= track2Digits / 2; i++) {
                                trackBuffer.append(hexFields[i]);
                            }
                            _track2 = trackBuffer.toString();
                            fieldIndex = track2Digits / 2;
                        } else {
                            for (int i = 1; i <= (track2Digits + 1) / 2; i++) {
                                trackBuffer.append(hexFields[i]);
                            }

                            _track2 = trackBuffer.toString().substring(0,
                                    trackBuffer.toString().length() - 1);
                            fieldIndex = track2Digits / 2 + 1;
                        }
                    }

                    trackBuffer.setLength(0);
                    // fieldIndex now points at the track 3 length byte, which follows the track 2
                    // bytes. For example, with 19 track 2 bytes the length is at hexFields[20], and
                    // with no track 2 it is at hexFields[1].
                    fieldIndex++;
                    int track3Digits = Integer.parseInt(hexFields[fieldIndex], 16);

                    // Track 3 uses the same packing as track 2, so an odd digit count again drops
                    // the final nibble.
                    if (track3Digits > 0) {
                        if (track3Digits % 2 == 0) {
                            for (int i = 1; i <= track3Digits / 2; i++) {
                                trackBuffer.append(hexFields[fieldIndex + i]);
                            }
                            _track3 = trackBuffer.toString();
                        } else {
                            for (int i = 1; i <= (track3Digits + 1) / 2; i++) {
                                trackBuffer.append(hexFields[fieldIndex + i]);
                            }
                            _track3 = trackBuffer.toString().substring(0,
                                    trackBuffer.toString().length() - 1);
                        }
                    }

                    trackBuffer.setLength(0);
                    // The PAN length follows the (track3Digits + 1) / 2 track 3 bytes. The PAN bytes
                    // that follow are decoded one ASCII character each.
                    fieldIndex = fieldIndex + (track3Digits + 1) / 2 + 1;
                    int panChars = Integer.parseInt(hexFields[fieldIndex], 16);

                    // Unlike the tracks, each PAN byte is one character code, and a count of 0
                    // leaves the PAN as "".
                    if (panChars > 0) {
                        for (int i = 0; i < panChars; i++) {
                            trackBuffer.append((char) Integer.parseInt(hexFields[fieldIndex + 1 + i], 16));
                        }
                    }
                    _pan = trackBuffer.toString();
                }
            }

        } catch (Exception e) {
            // A parse failure is only logged; the frame is still stored and listeners are still
            // notified below.
            Log.d(TAG, e.getMessage());
        }
        // The response is stored only after the track fields are filled, so a poller that sees it
        // can read the parsed fields at once.
        _lastResponse = data;

        for (SwipeListener listener : _listeners) {
            listener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA,
                    data));
        }
    }

    /**
     * The PAN and track getters return "" until the first magnetic frame is parsed. Tracks from
     * the length-prefixed format are hex digit strings.
     */
    public String getMagPan() {
        return _pan;
    }

    public String getTrack1Data() {
        return _track1;
    }

    public String getTrack2Data() {
        return _track2;
    }

    public String getTrack3Data() {
        return _track3;
    }

    /**
     * This returns the four characters after the first "=" in track 2, so "=4912" gives "4912", or
     * after the "d" separator of a track 2 kept as BCD hex. It needs at least four characters
     * after the separator.
     */
    public String getMagExpDate() {
        String sep = _track2.contains("=") ? "=" : "d";
        if (_track2.equals("") || _track2 == null || !_track2.toLowerCase().contains(sep))
            return null;
        // The lookup is case-insensitive, so an uppercase "D" separator is also found. A track 2
        // of "1234D4912" gives "4912".
        int indexOfsign = _track2.toLowerCase().indexOf(sep);
        indexOfsign++;
        return _track2.substring(indexOfsign, indexOfsign + 4);
    }

    /**
     * Clears both flags in the preferences and in memory, so the next powerOn() while connected
     * runs a full calibration.
     */
    public void clearEnvironment() {
        SharedPreferences.Editor preferences = _env.preferences.edit();
        preferences.putBoolean("readable", false);
        preferences.putBoolean("writable", false);
        preferences.commit();
        _env.readable = false;
        _env.writable = false;
    }

    public boolean isReadable() {
        return _env.readable;
    }

    /**
     * This setter and setWritable change only the in-memory flag; the flags reach storage through
     * _env.save() in powerOff or onDestroy.
     */
    public void setReadable(boolean isReadable) {
        _env.readable = isReadable;
    }

    public boolean isWritable() {
        return _env.writable;
    }

    public void setWritable(boolean isWritable) {
        _env.writable = isWritable;
    }

    public int getPowerFrequency() {
        return _env.powerFrequency;
    }

    public int getPowerChannel() {
        return _env.powerChannel;
    }

    public short getDefaultCommandSignal() {
        return _env.defaultCommandSignal;
    }

    public short getOtherCommandSignal() {
        return _env.otherCommandSignal;
    }

    public int getSampleRate() {
        return _env.sampleRate;
    }

    public short getFilterSignal() {
        return _env.filterSignal;
    }

    public boolean isDownloadEnvironment() {
        return false;
    }

    public void setDownloadEnvironment(boolean isDownloadEnvironment) {
    }

    public boolean isUploadEnvironment() {
        return false;
    }

    public void setUploadEnvironment(boolean isUploadEnvironment) {
    }

    /**
     * The reader version is the label kept in the settings; test() compares its prefix to choose a
     * level-probing shortcut.
     */
    public String getReaderVersion() {
        return _env.label;
    }

    public void setReaderVersion(String readerVersion) {
        _env.label = readerVersion;
    }

    public void writeCipherCode(String code) {
        // The code is validated first, so null or "" throws even when no reader is connected.
        checkCipherCode(code);
        if (!isConnected() || !isPowerOn() || _command == null)
            return;

        // The playback thread starts lazily, with the first command of a session. The following
        // delay() waits up to a second while the session stays connected and powered.
        if (!_command.running) {
            if (!_command.running) {
                _command.running = true;
                _command.stopRequested = false;
                new Thread(new PlaybackRunnable(_command)).start();
            }
            delay();
            // nothing was sent yet: what came during the wait (the power-up frame) is no reply
            _lastResponse = null;
        }

        // Sending the IC slot-status command switches the handler into IC mode for good.
        if (getMode() != MODE_IC_CARD
                && CipherCommands.icSlotStatusCommand
                        .equalsIgnoreCase(code.trim()))
            setMode(MODE_IC_CARD);

        // The state is checked again because the wait above can end early when the session stops
        // or disconnects.
        if (isConnected() && isPowerOn() && _command != null) {
            _command.queueHexFrame(code.trim());
        }
    }

    /**
     * Makes _retryCount + 1 attempts. Each attempt clears the response, sends the code and polls
     * every 20 ms for up to _timeout seconds. With the defaults that is two attempts of up to 5 s
     * each.
     */
    public String getDataWithCipherCode(String code) {
        int retryCount = _retryCount + 1;
        while (retryCount > 0) {
            // A stopped session returns null at once, including between retries.
            if (!isPowerOn()) 
                return null;
            int count = 0;
            _lastResponse = null;
            writeCipherCode(code);
            while (_lastResponse == null && code != null
                    && count < _timeout * 1000) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {}
                count += 20;
            }

            // Replies starting with the FF, 33 or 32 prefixes cause a retry. After the last
            // attempt the final value is returned as it is, which can be one of those replies or
            // null.
            if (_lastResponse != null
                    && !_lastResponse.startsWith(CipherCommands.icResponseFF)
                    && !_lastResponse.startsWith(CipherCommands.icResponse33)
                    && !_lastResponse.startsWith(CipherCommands.icResponse32)) {
                return _lastResponse;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }

            retryCount--;
        }

        return _lastResponse;
    }

    private void checkCipherCode(String code) {
        if (code == null || "".equals(code))
            throw new IllegalArgumentException(
                    "The cipher code must be not null.");
    }

    public boolean testDevice() {
        return test();
    }

    /**
     * Probes only the first record rate and the first power frequency, on each channel mask in
     * turn, and listens without a transmitter. It can mark the reader readable but never writable,
     * and always ends powered off.
     */
    public boolean quickTest() {
        if (!isConnected())
            return false;
        if (isPowerOn()) {
            powerOff();
        }
        _cancelFlag = false;
        // Both flags are cleared first, so a true result reflects only what was reported during
        // this run.
        setReadable(false);
        setWritable(false);
        int[] prbsList = SignalConfig.getProfile().getRecordRates();
        int[] psList = SignalConfig.getProfile().getSampleRates();
        int[] pcList = SignalConfig.getProfile().getChannelMasks();
        for (int ch = 0; ch < pcList.length; ch++) {
            powerOn(psList[0], pcList[ch], false, (short) 0, (short) 0,
                    prbsList[0], (short) 0x258);
            delayReadable();
            off();
            if (isReadable()) return true;
        }
        return false;
    }

    /**
     * Tries three sources in order: a table of known devices, then a search over the profile, then
     * fixed settings for a few makers and models. The first that applies wins and triggers
     * commitServer when uploading is on.
     */
    public boolean test() {
        if (!isConnected())
            return false;
        if (isPowerOn()) {
            powerOff();
        }

        String manufacturer = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();
        Log.d("Env", manufacturer + "," + model);
        AudioParams params = new AudioParams();

        // AudioParams fields are copied by position, not by name: channelCount becomes the power
        // frequency, sampleRate the power channel, minLevel and maxLevel the command levels, and
        // bufferSize the record rate.
        if ("samsung".equalsIgnoreCase(manufacturer)
                && DeviceModelChecker.isKnownModel(model)) {
            params.enabled = true;
            params.channelCount = 10000;
            params.sampleRate = AudioUtils.CHANNEL_LEFT;

            if (model.toUpperCase().indexOf("GT-I9505") >= 0) {
                params.minLevel = -32768;
                params.maxLevel = 0;
                params.bufferSize = 16000;
            } else if (model.toUpperCase().indexOf("G530H") >= 0
                    || model.toUpperCase().indexOf("G360H") >= 0
                    || model.toUpperCase().indexOf("G316HU") >= 0) {
                params.minLevel = 0;
                params.maxLevel = -32768;
                params.bufferSize = 22050;
            } else if (model.toUpperCase().indexOf("GT-I9508") >= 0
                    || model.toUpperCase().indexOf("GT-I9158") >= 0
                    || model.toUpperCase().indexOf("SM-G7102") >= 0) {
                params.minLevel = 0;
                params.maxLevel = 32767;
                params.bufferSize = 22050;
            } 

        } else if ("nubia".equalsIgnoreCase(manufacturer)) {
            if ("NX503A".equalsIgnoreCase(model)) {
                params.enabled = true;
                params.channelCount = 8000;
                params.sampleRate = AudioUtils.CHANNEL_LEFT;
                params.minLevel = -32768;
                params.maxLevel = 32767;
                params.bufferSize = 22050;
            }
        } else if ("alps".equalsIgnoreCase(manufacturer)) {
            if (model.startsWith("109v82")) {
                params.enabled = true;
                params.channelCount = 10000;
                params.sampleRate = AudioUtils.CHANNEL_RIGHT;
                params.minLevel = -32768;
                params.maxLevel = 32767;
                params.bufferSize = 22050;
            }
        } else if ("BBK".equalsIgnoreCase(manufacturer)) {
            if ("vivo Y11".equalsIgnoreCase(model)) {
                params.enabled = true;
                params.channelCount = 8000;
                params.sampleRate = AudioUtils.CHANNEL_LEFT;
                params.minLevel = -32768;
                params.maxLevel = 32767;
                params.bufferSize = 22050;
            }
        } else if ("Xiaomi".equalsIgnoreCase(manufacturer)) {
            if ("MI 4W".equalsIgnoreCase(model)) {
                params.enabled = true;
                params.channelCount = 8000;
                params.sampleRate = AudioUtils.CHANNEL_LEFT;
                params.minLevel = 32767;
                params.maxLevel = -32768;
                params.bufferSize = 22050;
            }
        } else {
            params.enabled = false;
        }
        // A table match is trusted without probing: both flags are set, so the nested powerOn()
        // skips calibration and starts with these values, then the session is stopped again.
        if (params.enabled) {
            _env.powerFrequency = params.channelCount;
            _env.powerChannel = params.sampleRate;
            _env.defaultCommandSignal = params.minLevel;
            _env.otherCommandSignal = params.maxLevel;
            _env.sampleRate = params.bufferSize;
            _env.filterSignal = 0x258;
            this.setReadable(true);
            this.setWritable(true);
            this.powerOn();
            this.delay();
            this.powerOff();
            // this power-off is the test's own, so a powerOn() that called test() still starts
            _cancelFlag = false;
            if (isUpload()) {
                _app.commitServer();
            }
            return true;
        }
        // The powerOff above set the cancel flag, so it is cleared here or the probes below would
        // stop at once.
        _cancelFlag = false;

        try {
            boolean result = false;
            int[] prbsList = SignalConfig.getProfile().getRecordRates();
            int[] psList = SignalConfig.getProfile().getSampleRates();
            int[] pcList = SignalConfig.getProfile().getChannelMasks();
            // delay() waits only while a session is powered, and none is running after the
            // powerOff above.
            delay();

            // The search runs record rate outermost, then power frequency, then channel, and the
            // first success wins. With 3 rates, 2 frequencies and 2 channels that is up to 12
            // probes.
            for (int i = 0; i < prbsList.length; i++) {
                if (_highSpeed && i == 0)
                    continue;
                for (int j = 0; j < psList.length; j++) {
                    for (int c = 0; c < pcList.length; c++) {
                        // A disconnect in the middle of the search clears both flags and fails at
                        // once. An exception instead ends the search and falls through to the
                        // fixed settings below.
                        if (!isConnected()) {
                            setReadable(false);
                            setWritable(false);
                            return false;
                        }
                        result = test(psList[j], pcList[c], prbsList[i],
                                (short) 0x258);
                        if (result) {
                            if (isUpload()) {
                                _app.commitServer();
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // For these makers and models a failed search still ends in success: the first profile
        // entries are stored and both flags set without any probe.
        if ("coolpad".equalsIgnoreCase(manufacturer)
                || "yulong".equalsIgnoreCase(manufacturer)
                || model.toLowerCase().indexOf("coolpad") >= 0
                || model.toLowerCase().indexOf("yulong") >= 0) {
            AudioProfileSpec profile = SignalConfig.getProfile();
            _env.powerFrequency = profile.getSampleRates()[0];
            _env.powerChannel = profile.getChannelMasks()[0];
            _env.defaultCommandSignal = profile.getLevelRanges()[0][0];
            _env.otherCommandSignal = profile.getLevelRanges()[0][1];
            _env.sampleRate = profile.getRecordRates()[0];

            setReadable(true);
            setWritable(true);
            if (isUpload()) {
                _app.commitServer();
            }
            return true;
        }

        // These models get fixed values written straight into the settings, again marked readable
        // and writable without being measured.
        if ("unknown".equalsIgnoreCase(manufacturer)) {
            if ("B710".equalsIgnoreCase(model)
                    || "M707-W".equalsIgnoreCase(model)) {
                _env.powerFrequency = 8000;
                _env.powerChannel = AudioUtils.CHANNEL_RIGHT;
                _env.defaultCommandSignal = 0x7FFF;
                _env.otherCommandSignal = -0x8000;
                _env.sampleRate = 8000;

                setReadable(true);
                setWritable(true);
                if (isUpload()) {
                    _app.commitServer();
                }
                return true;
            }
        }

        if ("huawei".equalsIgnoreCase(manufacturer)) {
            if (model.toUpperCase().indexOf("Y221") >= 0) {
                _env.powerFrequency = 8000;
                _env.powerChannel = AudioUtils.CHANNEL_LEFT;
                _env.defaultCommandSignal = 0;
                _env.otherCommandSignal = 0x7fff;
                _env.sampleRate = 22050;

                setReadable(true);
                setWritable(true);
                if (isUpload()) {
                    _app.commitServer();
                }   
                return true;
            }

        }

        // The flags are left as the last probe set them.
        return false;
    }

    /**
     * Probes in two steps: first it establishes that the reader can be read, then it finds a
     * command level pair that the reader answers. A result that is only readable still returns
     * true.
     */
    private boolean test(int powerFrequency, int powerChannel, int sampleRate,
            short rcSignal) {
        if (!isConnected() || _cancelFlag)
            return false;

        AudioProfileSpec profile = SignalConfig.getProfile();
        short[][] levels = profile.getLevelRanges();

        setReadable(false);
        setWritable(false);
        // The first probe listens without a transmitter and waits up to 1 s for a readable frame.
        powerOn(powerFrequency, powerChannel, false, (short) 0, (short) 0,
                sampleRate, rcSignal);
        delayReadable();
        off();
        delay();
        // Without a readable frame, the second probe powers on with the first level pair. If still
        // nothing is readable, it sends the version command and waits up to 2 s, since a reply can
        // make the reader readable.
        if (!isReadable() && isConnected()) {
            if (!_cancelFlag) {
                powerOn(powerFrequency, powerChannel, true, levels[0][0],
                        levels[0][1], sampleRate, rcSignal);
                delayReadable();
                if (!isReadable() && isConnected()) {
                    writeCipherCode(CipherCommands.versionCommand);
                    delayWritable();
                }
                off();
            }
            if (!isReadable()) {
                return false;
            }
        }

        // In read-only mode the level search is skipped once the reader is readable.
        if (_readonly && isReadable()) {
            return true;
        }

        // Each level pair is tried with the version command, sent once more if the first send gets
        // no writable result. With 4 pairs that is at most 8 sends.
        int k = 0;
        while (k < levels.length) {
            short[] sl = levels[k];
            if (!isConnected() || _cancelFlag)
                return false;
            powerOn(powerFrequency, powerChannel, true, sl[0], sl[1],
                    sampleRate, rcSignal);
            writeCipherCode(CipherCommands.versionCommand);
            delayWritable();
            if (!isWritable() && isConnected() && !_cancelFlag) {
                writeCipherCode(CipherCommands.versionCommand);
                delayWritable();
            }
            off();

            // For one manufacturer and reader-version prefix, the first pair's result is discarded
            // and the index jumps from 0 to 2, so pair 1 is never tried.
            if (DeviceUtils.getManufacturer().equalsIgnoreCase("htc")
                    && getReaderVersion() != null
                    && getReaderVersion().startsWith("iMixPay") && k == 0) {
                setWritable(false);
                k += 2;
                continue;
            }

            if (isWritable() && isReadable())
                return true;
            k++;
        }

        // On special devices a readable reader that no pair could write still gets the first level
        // pair and is marked writable.
        if (!isWritable() && isReadable() && SignalConfig.isSpecialDevice()) {
            AudioProfileSpec newProfile = SignalConfig.getProfile();
            _env.defaultCommandSignal = newProfile.getLevelRanges()[0][0];
            _env.otherCommandSignal = newProfile.getLevelRanges()[0][1];
            setWritable(true);
        }

        // Once the reader is readable, this check always passes, so the probe returns true with
        // writable left false.
        if (!isWritable() && !isReadable())
            return false;

        return true;
    }

    /**
     * Busy-waits up to 1000 ms and ends early on disconnect or when the session stops; the cancel
     * flag does not end it.
     */
    private void delay() {
        long startTime = System.currentTimeMillis();
        while (isConnected() && isPowerOn()
                && (System.currentTimeMillis() - startTime < 1000)) {
            // delay
        }
    }

    /**
     * Busy-waits up to 1000 ms for the readable flag, and ends early on disconnect, power-off or
     * cancel.
     */
    private void delayReadable() {
        long startTime = System.currentTimeMillis();
        while (isReadable() == false && isConnected() && isPowerOn()
                && _cancelFlag == false
                && (System.currentTimeMillis() - startTime < 1000)) {
            // delay
        }
    }

    /**
     * Works like delayReadable but waits for the writable flag, with a 2000 ms limit because a
     * command has to go out and a reply come back.
     */
    private void delayWritable() {
        long startTime = System.currentTimeMillis();
        while (isWritable() == false && isConnected() && isPowerOn()
                && _cancelFlag == false
                && (System.currentTimeMillis() - startTime < 2000)) {
            // delay
        }
    }

    /**
     * Which reader firmware generation answered, as the decoder sees it in the first whole frame.
     */
    public boolean isNewVersion() {
        return _newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        _newVersion = newVersion;
    }

    // The members below belong to the Bluetooth, USB, serial and POS handlers, which override
    // them; the audio-jack reader has no printer, PIN block or POS model of its own.

    public boolean isPrn() {
        // This flag and the exit, show-log and image flags below are only stored and returned
        // here; nothing else in this class reads them.
        return _prn;
    }

    public void setPrn(boolean prn) {
        _prn = prn;
    }

    public boolean isExit() {
        return _exit;
    }

    public void setExit(boolean exit) {
        _exit = exit;
    }

    public boolean isShowLog() {
        return _showLog;
    }

    public void setShowLog(boolean showLog) {
        _showLog = showLog;
    }

    public boolean isImageOK() {
        return _imageOK;
    }

    public void setImageOK(boolean imageOK) {
        _imageOK = imageOK;
    }

    public void setPrnText(boolean prnText) {
    }

    /**
     * The POS model is always null here, and setPrnText and close do nothing.
     */
    public String getPosModel() {
        return null;
    }

    public void close() {
    }

    // The IC-card transaction steps; EMVHandler and the contactless handler run them.

    public void kernelInit(EMVParam param) {
    }

    /**
     * In this class the IC steps do nothing: kernelInit and icOff are empty, icReset and
     * getTLVDataByTag return null, and process returns 0.
     */
    public String icReset() {
        return null;
    }

    public int process() {
        return 0;
    }

    public void icOff() {
    }

    public String getTLVDataByTag(int tag) {
        return null;
    }

    /**
     * These callbacks ignore their arguments here; the exception, card-detected and print-status
     * events never reach SwipeListener.
     */
    public void onExceptionData(ErrMsg errMsg) {
    }

    public void onCardDected(CardDetected detected) {
    }

    public void printStatusCallBack(PrintStatus status) {
    }

    /**
     * The track random, PIN block and config query are always null here.
     */
    public String getTrackRandom() {
        return null;
    }

    public String getPINBlock() {
        return null;
    }

    public String mPoscheckConfig() {
        return null;
    }

    /**
     * The bitmap printCipherCode always returns false, and the packet form does nothing.
     */
    public boolean printCipherCode(Bitmap bitmap) {
        return false;
    }

    public void printCipherCode(PrintPacket packet) {
    }

    public void onDestroy() {
        // The session is stopped before the audio is released, so no worker thread is still using
        // it. The settings are then saved whether or not the reader is readable, unlike in
        // powerOff.
        powerOff();
        AudioUtils.releaseAudio(_context);
        _env.save();
        _context.unregisterReceiver(_receiver);
    }
}
