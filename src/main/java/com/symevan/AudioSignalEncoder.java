/*
 * Turns a space-separated hex command into 16-bit PCM samples and adds them to the shared queue.
 * sendCommand splits the command and adds a checksum byte. encodeBits turns each byte into twelve
 * levels: two low start levels, eight data levels, a parity level and a high stop level. One of
 * two modulators then stretches each level over samplesPerBit samples with sine-shaped edges and
 * idle high gaps between frames. The constructor must run first, because it fixes the timing, the
 * two levels and the AudioTrack. Nothing in this class takes arrays off the queue.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 * 音频信号编码器：将十六进制命令编码为帧，调制为音频信号后放入发送队列
 * 每一个帧（Frame）12个比特：
 * 1.起始位，两个低电平位
 * 2.数据位，8位，从二进制字符串末位开始，1编码为低电平
 * 3.校验位，(偶校验)
 * 4.停止位，一个高电平位
 * </pre>
 *
 */
public final class AudioSignalEncoder {

    // 位流驱动
    public AudioTrack audioTrack;

    // 是否可读写
    public boolean readable = false;
    public boolean writable = false;

    // 一位的持续时间
    private int bitDurationMs = 0;

    // 采样率
    private int sampleRate = 0;

    // 音量
    private int volume = 0;

    // 音频输出缓存
    short[] buffer = null;

    // 每一位的样本数
    private int samplesPerBit = 0;

    // 位流驱动缓存大小
    int minBufferSize = 0;

    // 输出的调制波峰值和谷底值
    private short highLevel = 0;
    /**
     * Data 1, both start levels and a parity of 1 are written as lowLevel; data 0, a parity of 0
     * and the stop level are highLevel, as are the idle gaps. The modulators centre their curves
     * on the integer mean of the two.
     */
    private short lowLevel = 0;

    // 是否扩展格式
    private boolean extended = false;

    // 此队列保存待发送到队列，用于发送数据流均衡
    public List queue = Collections.synchronizedList(new LinkedList());

    /**
     * 构造函数，核心就是初始AudioTrack
     *
     */
    public AudioSignalEncoder(SwipeHandler handler,
                              int defaultCommandSignal,
                              int bitDurationMs,
                              int volume,
                              short highLevel,
                              short lowLevel,
                              boolean extended) {

        this.bitDurationMs = 1320; // 一位的持续时间
        this.sampleRate = 44100;
        this.volume = volume;
        this.highLevel = highLevel;
        this.lowLevel = lowLevel;
        this.extended = extended;
        // Timing comes from the fixed 1320 and 44100 above: samplesPerBit = (int)(2 × 1.32 / (1000
        // / 44100)) = (int)116.42 = 116 in the normal format. The extended format casts first and
        // then integer-divides by 8, giving 116 / 8 = 14.
        if (this.extended) {
            // 每一位的样本数
            samplesPerBit = (int) ((2 * (this.bitDurationMs / 1000.0)) / (1000.0 / this.sampleRate)) / 8;
        } else {
            // 每一位的样本数
            samplesPerBit = (int) ((2 * (this.bitDurationMs / 1000.0)) / (1000.0 / this.sampleRate));
        }

        // 音频输出缓存=四位长度的样本数
        buffer = new short[samplesPerBit * 4];

        // 默认预置缓存为高电平
        Arrays.fill(buffer, this.highLevel);

        // 通过音频采样率和声道配置计算系统最小缓存大小
        minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // 实例化缓存流驱动发声
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);

        // 设置音量
        AudioUtils.setVolume(audioTrack, this.volume);

    }

    /**
     * 将空格分隔的十六进制命令编码为帧，附加校验和帧，调制后放入发送队列
     * 
     */
    public void sendCommand(String command) {

        // In extended mode "02" becomes token 0, so the caller's first token moves to index 1.
        if (extended) {
            command = "02" + " " + command;
        }

        // 构造发送帧
        String[] list = command.split(" ");
        // 每个字节一帧(12位)，另加一帧校验和
        short[] frame = new short[list.length * 12 + 12];

        // x is the write position in frame and advances by 12 per token; sum collects only the
        // counted bytes.
        int sum = 0, x = 0;
        for (int i = 0; i < list.length; i++) {
            // Token 0 is never counted. In extended mode token 1 is also skipped, and token 2 is
            // skipped only when there are at least 258 tokens, since && binds tighter than ||.
            // Skipped tokens are still encoded into the frame.
            if (i == 0 || (extended && (i == 1 || i == 2 && list.length - 3 >= 255))) {
                // 首字节及扩展头不计入校验和
            } else {
                // A counted token that is not valid hex, such as the empty token between two
                // adjacent spaces, makes parseInt throw NumberFormatException, and nothing is
                // queued.
                sum += Integer.parseInt(list[i], 16);
            }
            // The binary string must have exactly eight characters so that encodeBits fills all 12
            // slots it returns.
            short[] bit = encodeBits(StringUtils.convertHexToBinary(list[i]));
            System.arraycopy(bit, 0, frame, x, 12);
            x += 12;
        }

        // 校验和取最后一个字节
        sum = (int) (sum % 256);
        // The checksum keeps only the low byte. Normal-format tokens "01 A0 70" count A0 + 70 =
        // 272, and 272 % 256 = 16 gives "10". A result below 16, such as 5, gives "5" and is
        // padded to "05".
        String s = Long.toHexString(sum);
        if (s.length() == 1)
            s = "0" + s;

        short[] s1 = encodeBits(StringUtils.convertHexToBinary(s));
        // The trailing 12 slots reserved by list.length * 12 + 12 hold the checksum frame.
        System.arraycopy(s1, 0, frame, x, 12);

        // One fixed model string always selects two-tone, even in extended mode. Otherwise
        // extended mode, or one of three listed manufacturers compared case-insensitively, selects
        // the sine modulator. Every other device gets two-tone.
        String manufacturer = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();
        // SM-T111 使用双音调制；扩展格式或特定厂商使用正弦调制
        short[] l = null;
        if (model.equals("SM-T111")) {
            l = modulateTwoTone(frame);
        } else {
            if (extended) {
                l = modulateSineWave(frame);
            } else if ("htc".equalsIgnoreCase(manufacturer) || "coolpad".equalsIgnoreCase(manufacturer) || "xiaomi".equalsIgnoreCase(manufacturer)) {
                l = modulateSineWave(frame);
            } else {
                l = modulateTwoTone(frame);
            }
        }

        // 将所有的命令都存放在队列中
        synchronized (queue) {
            // Each element is the whole padded sample array for one command. notifyAll wakes any
            // thread waiting on the queue's monitor, and must be called while holding that lock,
            // which the synchronized block gives.
            queue.add(l);
            queue.notifyAll();
        }
    }

    /**
     * 将8位二进制字符串编码为12个电平值
     * 
     *
     */
    private short[] encodeBits(String value) {

        // Data levels are taken from the string's last character back to its first. For "00000011"
        // they are L L H H H H H H; the XOR is 0, so parity is high, and the 12 levels are L L L L
        // H H H H H H H H.
        int i = 0;
        short[] bits = new short[12];
        bits[i++] = this.lowLevel; // 帧起始位(0)
        bits[i++] = this.lowLevel; // 起始位(0)

        // For a string of '0' and '1' characters getBytes gives one byte per character. The loop
        // overwrites each byte in place with 0 or 1, and any character other than '0' counts as 1.
        byte[] b = value.getBytes();// 字符'0'或'1'
        int sum = 0;
        for (int pos = b.length - 1; pos >= 0; pos--) {

            // 变为1或0的byte类型数组
            if (b[pos] == '0') {
                b[pos] = 0;// 字符'0'转换为0
            } else {
                b[pos] = 1;// 其他字符转换为1
            }
            if (b[pos] == 1) {
                bits[i++] = this.lowLevel; // 数据位1为低电平
            } else {
                bits[i++] = this.highLevel;
            }

            // 累计异或作为校验
            if (pos == b.length - 1) {
                sum = b[pos];
            } else {
                sum ^= b[pos];
            }
        }

        // 校验位
        if (sum == 1) {
            bits[i++] = this.lowLevel;
        } else {
            bits[i++] = this.highLevel;
        }
        // 停止位
        bits[i] = this.highLevel;

        // 返回12个位值
        return bits;
    }

    /**
     * 正弦调制：低电平位在跳变处使用短正弦过渡
     * 
     */
    private short[] modulateSineWave(short[] modulates) {

        int maxPerPic=samplesPerBit*4;
        // 帧前预留空闲位
        int lead = 0;
        if (extended) {
            // The idle high gap before each frame is ten bits here (140 samples with samplesPerBit
            // 14), against four bits (464) in the normal format.
            lead = samplesPerBit*10;
        } else {
            lead = maxPerPic;
        }

        // 调制信号的长度
        int size = modulates.length;

        // 计算期望长度：前项+调制信号+帧间隔
        int expLength = lead * 2 + size * samplesPerBit + size / 12 * (lead + samplesPerBit / 6);

        // 驱动输出缓存，取最小缓存的整数倍
        int writeBufferSize = 0;
        // With three tokens (48 levels, lead 464) this gives 2×464 + 48×116 + 4×(464 + 19) = 8428
        // samples, rounded up to a multiple of minBufferSize. Each frame counts its start bit's
        // extra samplesPerBit/6, and any unwritten tail stays high.
        if (expLength < minBufferSize) {
            // A signal shorter than the minimum is padded out to one full minimum buffer.
            writeBufferSize = minBufferSize;
        } else {
            // Rounds up to the next multiple: with a minimum of 3000, 8428 is not a multiple, so
            // the size becomes 3000 × (2 + 1) = 9000.
            if (expLength % minBufferSize != 0) {
                writeBufferSize = minBufferSize * (expLength / minBufferSize + 1);
            } else {
                writeBufferSize = expLength;
            }
        }
        // With whole 12-level frames the loops fill exactly expLength − 2 × lead samples, which is
        // 8428 − 928 = 7500 in the three-token case, so every write falls inside this array.
        short writeBuffer[] = new short[writeBufferSize];

        // 预置为高电平
        Arrays.fill(writeBuffer, this.highLevel);

        // 每个样本的相位步长
        double fp = Math.PI * (1000.0 / (2 * (this.bitDurationMs / 1000.0))) / this.sampleRate;

        // 数组的偏移游标
        int offset = 0, offset8 = 0;
        // fp = π × 378.79 / 44100 ≈ 0.027 rad per sample. Edges step 10 × fp ≈ 0.27 rad over
        // samplesPerBit / 10 = 11 samples, about 2.97 rad or just under π. The curve mid + (low −
        // mid)·sin(rad) is lowLevel at sin = 1 and about highLevel at sin = −1, so an edge swings
        // nearly the full range.
        double rad = 0;

        // 峰谷中点
        short midValue = (short) ((this.lowLevel + this.highLevel) / 2);

        // m % 12 == 0 marks the start level of each frame. offset counts every sample written and
        // never goes back, so each level must add exactly its share.
        for (int m = 0; m < size; m++) {

            // 每帧之前填充空闲高电平
            if (m == 0 || m % 12 == 0) {
                offset8 = 0;
                for (; offset8 < lead; offset8++) {
                    writeBuffer[offset++] = this.highLevel;
                }
            }

            // A low level fills samplesPerBit samples. It draws a falling edge only when entering
            // from high and a rising edge only when leaving to high, so a run of low levels forms
            // one flat trough.
            if (modulates[m] == this.lowLevel) {

                offset8 = 0;
                // A frame start counts as entering from high, because the idle gap just written
                // ends high.
                if (m == 0 || m % 12 == 0 || modulates[m - 1] != this.lowLevel) {

                    // 帧首位或前一位为高电平：先以正弦过渡下降
                    rad = Math.PI * 1.5;
                    // Starting at 1.5π puts the curve at about highLevel, so the 11-sample fall
                    // starts from the idle level.
                    for (; offset8 < samplesPerBit / 10; offset8++) {
                        rad += 2 * 10 * fp / 2;
                        double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                        writeBuffer[offset++] = (short) sinX;
                    }
                    // 其后保持低电平至1/3位
                    for (; offset8 < samplesPerBit / 3; offset8++) {
                        writeBuffer[offset++] = (this.lowLevel);
                    }

                } else {

                    // 前一位同为低电平：保持低电平
                    for (; offset8 < samplesPerBit / 3; offset8++) {
                        writeBuffer[offset++] = this.lowLevel;
                    }
                }

                // 帧起始位额外延长低电平
                if (m == 0 || m % 12 == 0) {
                    // These samplesPerBit / 6 extra low samples (19 in the normal format) do not
                    // advance offset8. The start level therefore spans 116 + 19 = 135 samples.
                    for (int extra = 0; extra < samplesPerBit / 6; extra++) {
                        writeBuffer[offset++] = this.lowLevel;
                    }
                }

                // 低电平至2/3位
                for (; offset8 < samplesPerBit * 2 / 3; offset8++) {
                    writeBuffer[offset++] = this.lowLevel;
                }

                rad = Math.PI / 2;
                // Checking the array end and frame end first keeps modulates[m + 1] from reading
                // past the array or into the next frame. From π/2 (lowLevel) the last 12 samples,
                // 104 to 115, climb back toward highLevel.
                if (m == size - 1 || m % 12 == 11 || modulates[m + 1] != this.lowLevel) {

                    // 帧末位或下一位为高电平：低电平至9/10位
                    for (; offset8 < samplesPerBit * 9 / 10; offset8++) {
                        writeBuffer[offset++] = (this.lowLevel);
                    }

                    // 末尾以正弦过渡上升
                    for (; offset8 < samplesPerBit; offset8++) {
                        rad += 2 * 10 * fp / 2;
                        double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                        writeBuffer[offset++] = (short) sinX;
                    }

                } else {

                    // 下一位同为低电平：保持低电平
                    for (; offset8 < samplesPerBit; offset8++) {
                        writeBuffer[offset++] = this.lowLevel;
                    }
                }

            } else {

                // 高电平位
                offset8 = 0;
                // A high level is held flat for a full samplesPerBit so offset stays aligned with
                // the bit grid.
                for (; offset8 < samplesPerBit; offset8++) {
                    writeBuffer[offset++] = this.highLevel;
                }
            }
        }

        // 返回调制好的信号
        return writeBuffer;
    }

    /**
     * 双音调制：按位生成带正弦过渡沿的高低电平波形，相邻位之间保持相位连续
     * 
     * @param modulates
     */
    private short[] modulateTwoTone(short[] modulates) {

        // 帧前预留空闲位
        int lead = samplesPerBit * 2;

        // 调制信号的长度
        int size = modulates.length;

        // 计算期望长度：前项+调制信号+帧间隔
        int expLength = lead * 2 + size * samplesPerBit + size / 12 * (lead + samplesPerBit / 4);

        // 驱动输出缓存，取最小缓存的整数倍
        int writeBufferSize = 0;
        // The lead is two bits (232 samples). Each frame counts the extra samplesPerBit/4 (29)
        // samples of its start bit.
        if (expLength < minBufferSize) {
            writeBufferSize = minBufferSize;
        } else {
            // Same rounding as the sine path: the next multiple of minBufferSize at or above
            // expLength.
            if (expLength % minBufferSize != 0) {
                writeBufferSize = minBufferSize * (expLength / minBufferSize + 1);
            } else {
                writeBufferSize = expLength;
            }
        }
        // With three tokens, expLength is 464 + 5568 + 4 × 261 = 7076. The loops write at most 4 ×
        // (232 + 1392 + 29) = 6612 samples, so writes stay inside this array.
        short writeBuffer[] = new short[writeBufferSize];

        // 预置为高电平
        Arrays.fill(writeBuffer, this.highLevel);

        // 每个样本的相位步长
        double fp = Math.PI * (1000.0 / (2 * (this.bitDurationMs / 1000.0))) / this.sampleRate;

        // 数组的偏移游标
        int offset = 0, offset8 = 0;
        // Edges step either 3 × fp ≈ 0.081 rad or 1.5 × fp ≈ 0.040 rad per sample. Over a third of
        // a bit (38 or 39 samples) that is about π, a full swing, or about π/2, half a swing. rad
        // carries over between levels, so the half-swing segments of two neighbouring levels join
        // into one continuous transition.
        double rad = 0;

        // 峰谷中点
        short midValue = (short) ((this.lowLevel + this.highLevel) / 2);

        // Between two equal levels the curve makes a full swing to the opposite level and back.
        // Between different levels it crosses once, slowly: a low level followed by a high one
        // ends near π (midValue), and the high level carries on to about 1.5π (highLevel).
        for (int m = 0; m < size; m++) {

            // 每帧之前填充空闲高电平
            if (m == 0 || m % 12 == 0) {
                offset8 = 0;
                for (; offset8 < lead; offset8++) {
                    writeBuffer[offset++] = this.highLevel;
                }
            }

            // 当前位是0
            if (modulates[m] == this.lowLevel) {

                offset8 = 0;
                // The idle gap, or the previous low level's closing swing, left the curve near
                // highLevel, so it restarts at 1.5π and falls to about lowLevel.
                if (m == 0 || m % 12 == 0 || modulates[m - 1] == this.lowLevel) {

                    // 帧首位或前一位为0：从高电平重新开始下降
                    rad = Math.PI * 1.5;
                    for (; offset8 < samplesPerBit / 3; offset8++) {
                        rad += 2 * 3 * fp / 2;
                        double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                        writeBuffer[offset++] = (short) sinX;
                    }

                } else {

                    // 前一位为1：延续上一位的相位
                    for (; offset8 < samplesPerBit / 3; offset8++) {
                        // The previous high level's closing half swing stopped near 2π (midValue),
                        // so continuing rad finishes the fall to about 2.5π, which is lowLevel.
                        rad += 3 * fp / 2;
                        double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                        writeBuffer[offset++] = (short) sinX;
                    }
                }

                // 帧起始位额外延长低电平
                if (m == 0 || m % 12 == 0) {
                    // The start level gains samplesPerBit / 4 = 29 low samples outside offset8,
                    // giving 38 + 29 + 39 + 39 = 145 samples.
                    for (int extra = 0; extra < samplesPerBit / 4; extra++) {
                        writeBuffer[offset++] = this.lowLevel;
                    }
                }

                // 低电平至2/3位
                for (; offset8 < samplesPerBit * 2 / 3; offset8++) {
                    writeBuffer[offset++] = this.lowLevel;
                }

                // 位的末段
                rad = Math.PI / 2;
                // No closing segment is written for the last level of a frame or of the array.
                // This check also keeps modulates[m + 1] inside the frame and the array.
                if (m != size - 1 && m % 12 != 11) {

                    if (modulates[m + 1] == this.lowLevel) {

                        // 下一位为0
                        for (; offset8 < samplesPerBit; offset8++) {
                            // The next level is also low, so the curve rises from π/2 back to
                            // about highLevel, letting the next level restart its fall at 1.5π.
                            rad += 2 * 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    } else {

                        // 下一位为1
                        for (; offset8 < samplesPerBit; offset8++) {
                            // The next level is high, so only half a swing is drawn, ending near π
                            // (midValue), where the high level picks up rad.
                            rad += 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    }
                }

            } else {

                // 当前位是1
                offset8 = 0;
                // A level at a frame start gets no opening segment, because the idle gap before it
                // is already high.
                if (m != 0 && m % 12 != 0) {

                    if (modulates[m - 1] == this.lowLevel) {

                        // 前一位为0：延续上一位的相位
                        for (; offset8 < samplesPerBit / 3; offset8++) {
                            // Continues from about π (midValue), where the previous low level's
                            // half swing stopped, up to about 1.5π, which is highLevel.
                            rad += 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    } else {

                        // 前一位为1：从低电平重新开始上升
                        rad = Math.PI / 2;
                        for (; offset8 < samplesPerBit / 3; offset8++) {
                            rad += 2 * 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    }
                }

                // 高电平至2/3位
                for (; offset8 < samplesPerBit * 2 / 3; offset8++) {
                    writeBuffer[offset++] = this.highLevel;
                }

                // 位的末段
                rad = Math.PI * 1.5;
                if (m != size - 1 && m % 12 != 11) {

                    if (modulates[m + 1] == this.lowLevel) {

                        // 下一位为0
                        for (; offset8 < samplesPerBit; offset8++) {
                            // The next level is low: half a swing from 1.5π to about 2π
                            // (midValue), from which the low level continues.
                            rad += 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    } else {

                        // 下一位为1
                        for (; offset8 < samplesPerBit; offset8++) {
                            // The next level is also high: a full swing down to about lowLevel,
                            // which the next high level's opening segment climbs back out of.
                            rad += 2 * 3 * fp / 2;
                            double sinX = (midValue + (this.lowLevel - midValue) * Math.sin(rad));
                            writeBuffer[offset++] = (short) sinX;
                        }
                    }
                } else {

                    // 帧末位保持高电平
                    for (; offset8 < samplesPerBit; offset8++) {
                        // The stop level at a frame's end stays flat high, matching the idle gap
                        // that follows.
                        writeBuffer[offset++] = this.highLevel;
                    }
                }
            }
        }

        // 返回调制好的信号
        return writeBuffer;
    }



}
