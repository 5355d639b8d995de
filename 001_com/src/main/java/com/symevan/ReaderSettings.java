package com.symevan;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.env.EnvTesterFactory;

/**
 * SymevanReader测试设置类
 */
public final class ReaderSettings {

    SharedPreferences sp = null;

    String name = null;

    int powerFrequency = 0;

    int powerChannel = 0;

    short defaultCommandSignal = 0;

    short otherCommandSignal = 0;

    int sampleRate = 0;

    /**
     * The constructor overwrites this with the stored value or its own default of 600.
     */
    short filterSignal = 600;

    boolean readable = false;

    boolean writable = false;

    /**
     * 构造函数
     * 
     * @param context
     */
    public ReaderSettings(Context context) {

        // Mode 0 is private mode, and save() writes back to this same "symevan" file.
        sp = context.getSharedPreferences("symevan", 0);

        // 设置电源频率选项
        powerFrequency = sp.getInt("powerfrequency", EnvTesterFactory.getEnvTester()
                .getPowerHertzs()[0]);

        // 设置电源声道选项
        powerChannel = sp.getInt("powerchannel", EnvTesterFactory.getEnvTester().getChannels()[0]);

        // 设置音频信号选项
        short[] signals = EnvTesterFactory.getEnvTester().getSignals()[0];
        // Stored as an int but narrowed to short, so a stored value outside -32768..32767 wraps.
        defaultCommandSignal = (short) sp.getInt("defaultcommandsignal", signals[0]);
        otherCommandSignal = (short) sp.getInt("othercommandsignal", signals[1]);

        // 设置采样率
        sampleRate = (short) sp.getInt("samplerate",
                EnvTesterFactory.getEnvTester().getSampleRates()[0]);

        // 设置滤流信号频率 //(当前设置为600)
        filterSignal = (short) sp.getInt("filtersignal", 600);

        // 设置读卡器是否可读写
        readable = sp.getBoolean("readable", false);
        writable = sp.getBoolean("writable", false);
    }

    /**
     * 保存测试设置
     */
    public void save() {

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("powerfrequency", powerFrequency);
        editor.putInt("powerchannel", powerChannel);
        editor.putInt("defaultcommandsignal", defaultCommandSignal);
        editor.putInt("othercommandsignal", otherCommandSignal);
        editor.putInt("samplerate", sampleRate);
        editor.putInt("filtersignal", filterSignal);
        editor.putBoolean("readable", readable);
        editor.putBoolean("writable", writable);

        // commit() writes synchronously and blocks the caller until the write ends.
        editor.commit();
    }

}
