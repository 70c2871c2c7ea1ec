package com.bk.webrtc;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the maker's WebRTC audio-processing wrapper (not served here). Noise suppression
 * and the fixed digital gain are handed on to webrtc-java's AudioProcessing on 8000 Hz mono
 * capture; echo control needs the far-end stream, which no caller supplies, so it is not applied.
 */
public class Apm {
    public enum AECM_RoutingMode { LoudSpeakerphone }

    public enum NS_Level { Low, Moderate, High, VeryHigh }

    public enum AGC_Mode { AdaptiveDigital, FixedDigital }

    private static final int SampleRate = 8000;
    /** webrtc processes 10 ms frames: 80 samples at 8000 Hz. */
    private static final int FrameSamples = SampleRate / 100;

    private final AudioProcessing audioProcessing = new AudioProcessing();
    private final AudioProcessingConfig config = new AudioProcessingConfig();
    private final AudioProcessingStreamConfig streamConfig = new AudioProcessingStreamConfig(SampleRate, 1);
    private final byte[] frameIn = new byte[FrameSamples * 2];
    private final byte[] frameOut = new byte[FrameSamples * 2];
    private AGC_Mode agcMode = AGC_Mode.AdaptiveDigital;
    private int compressionGainDb;

    public Apm(boolean h_AEC, boolean AEC, boolean NS, boolean AGC, boolean VAD, boolean E_AEC, boolean ANS) {
        config.noiseSuppression.enabled = NS;
        config.gainControl.enabled = AGC;
        applyGain();
    }

    public void AECMSetSuppressionLevel(int level) {
    }

    public void AECM(boolean enable) {
    }

    public void NSSetLevel(NS_Level level) {
        config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.values()[level.ordinal()];
        audioProcessing.applyConfig(config);
    }

    public void NS(boolean enable) {
        config.noiseSuppression.enabled = enable;
        audioProcessing.applyConfig(config);
    }

    /** webrtc-java's gain controller takes no target level: the gain alone sets the output level. */
    public void AGCSetTargetLevelDbfs(int level) {
    }

    public void AGCSetcompressionGainDb(int gainDb) {
        compressionGainDb = gainDb;
        applyGain();
    }

    public void AGCSetMode(AGC_Mode mode) {
        agcMode = mode;
        applyGain();
    }

    public void AGC(boolean enable) {
        config.gainControl.enabled = enable;
        applyGain();
    }

    private void applyGain() {
        boolean fixed = agcMode == AGC_Mode.FixedDigital;
        config.gainControl.fixedDigital.gainDb = fixed ? compressionGainDb : 0;
        config.gainControl.adaptiveDigital.enabled = !fixed;
        audioProcessing.applyConfig(config);
    }

    public void SetStreamDelay(int delayMs) {
        audioProcessing.setStreamDelayMs(delayMs);
    }

    /**
     * Processes the samples from offset to the end of the array in place, one 10 ms frame at a
     * time; a trailing part shorter than a frame is left as it is.
     */
    public int ProcessCaptureStream(short[] samples, int offset) {
        int result = 0;
        for (int pos = offset; pos + FrameSamples <= samples.length && result == 0; pos += FrameSamples) {
            ByteBuffer.wrap(frameIn).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, pos, FrameSamples);
            result = audioProcessing.processStream(frameIn, streamConfig, streamConfig, frameOut);
            ByteBuffer.wrap(frameOut).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, pos, FrameSamples);
        }
        return result;
    }

    public void close() {
        audioProcessing.dispose();
    }
}
