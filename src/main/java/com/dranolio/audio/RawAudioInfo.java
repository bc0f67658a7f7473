package com.dranolio.audio;

/**
 * What the native engine knows of a decoded track; built by JNI.getRawAudioInfo.
 */
public class RawAudioInfo {
	public int nChannels;
	public int sampleRate;
	public int estimatedNumSamples;
	public int frameSize;

	public RawAudioInfo(int nChannels, int sampleRate, int estimatedNumSamples, int frameSize) {
		this.nChannels = nChannels;
		this.sampleRate = sampleRate;
		this.estimatedNumSamples = estimatedNumSamples;
		this.frameSize = frameSize;
	}

	// rounds the byte size up to whole codec frames of 16-bit samples
	public int getRecommendedPlayerBufferSize(int minSize) {
		int frameBytes = frameSize * nChannels * 2;
		return (minSize + frameBytes - 1) / frameBytes * frameBytes;
	}
}
