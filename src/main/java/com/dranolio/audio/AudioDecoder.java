/*
 * Decodes PCM for playback through native calls, using two direct buffers so one chunk is served
 * while the next one loads in the background. read() returns one player buffer of frames per call.
 * When the position passes the end of the current chunk, it swaps buffers and asks the native side
 * to refill the used-up one. A read that does not follow on from the previous one starts a full
 * reload through fillNextBuffer. The flags pending and loading mark these in-flight loads, and
 * isBusy reports them. loadWaveform separately fetches per-block gains and reports progress and
 * completion to the listener.
 */
package com.dranolio.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.Toast;

import com.dranolio.karaokemode.JNI;
import com.dranolio.karaokemode.MainActivity;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class AudioDecoder
{
	private DecoderListener	listener;

	public int	blockCodecFrames	= 4;
	public int	totalSamples		= 0;
	public int	estimatedSamples	= 0;

	public int	channels			= 0;
	public int	sampleRate			= 0;

	public MainActivity activity;

	private ByteBuffer	tempBuffer	= null;
	/**
	 * Position of the last read that returned data; a request counts as sequential only when it is
	 * exactly one player buffer past this.
	 */
	private int			lastRequested	= -1;
	private int			requestedPosition	= -1;

	private int[]		waveform;

	public RawAudioInfo rawInfo;

	/**
	 * First frame after the chunk held by currentBuffer, so currentBuffer covers bufferStart -
	 * chunkFrames up to bufferStart; it is -1 after a reload so the next read swaps at once.
	 */
	private int		bufferStart = 0;
	/**
	 * Start frames of the next chunk to load into bufferA or bufferB, written when the other
	 * buffer's load completes.
	 */
	private int		bufferStartA = 0;
	private int		bufferStartB = 0;

	/**
	 * pending marks a swap fill in flight, and the next swap must wait for it; loading marks a
	 * reload from a new position.
	 */
	private	boolean	pending = false;
	private boolean	loading = false;

	private ByteBuffer	currentBuffer = null;

	private ByteBuffer	bufferA = null;
	private ByteBuffer	bufferB = null;

	/**
	 * Guards the swap state shared between read() and the native completion callbacks.
	 */
	private final Object lock = new Object();

	private int		bufferSize;
	private int		chunkBytes;

	private JNI.JniCallback readCallback =  new JNI.JniCallback() {
	
		@Override
		public void onProgress(int progress) {
		}
		
		@Override
		public void onError(String error) {
		}
		
		@Override
		public void onComplete(String result) {
			int	chunkFrames = chunkBytes / (channels * 2);

			synchronized (lock)
			{
				// When a swap fill finishes, currentBuffer holds the playing data and the other
				// buffer was filled from bufferStart, so currentBuffer's next chunk begins one
				// chunk later; for example, bufferStart 176400 with chunkFrames 176400 gives
				// 352800.
				if (currentBuffer == bufferA)
				{
					bufferStartA = bufferStart + chunkFrames;
				}

				else
				{
					bufferStartB = bufferStart + chunkFrames;
				}

				pending = false;
			}
		}
		
		@Override
		public void onCancelled() {
		}
	};

	/**
	 * Loads chunkFrames frames from requestedPosition into bufferB. On completion it sets
	 * currentBuffer to bufferA and bufferStart to -1. The next read then swaps, so bufferB, which
	 * holds the loaded chunk, becomes current and bufferA starts loading from loadPosition +
	 * chunkFrames.
	 */
	private	void	fillNextBuffer()
	{
		int chunkFrames = chunkBytes / (channels * 2);
		// A later read may change requestedPosition while this loads; the callback uses this one.
		final int loadPosition = requestedPosition;

		jni.requestRawSamples(bufferB, loadPosition, chunkFrames, new JNI.JniCallback() {
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onError(String error) {
			}
			
			@Override
			public void onComplete(String result) {
				bufferStartA = loadPosition + chunkFrames;
				
				synchronized (lock)
				{
					// One player buffer before the loaded position, so the retried read at
					// loadPosition passes the sequential check.
					lastRequested = loadPosition - bufferSize / (channels * 2);
					currentBuffer = bufferA;
					bufferStart = -1;
					loading = false;
					pending = false;
				}
			}
			
			@Override
			public void onCancelled() {
			}
		});
	}

	private	JNI				jni;

	public AudioDecoder(MainActivity activity, int trackIndex, DecoderListener listener)
	{
		this.activity = activity;

		this.listener = listener;

		jni = new JNI(activity);

		rawInfo = jni.getRawAudioInfo(trackIndex);

		channels = rawInfo.nChannels;
		totalSamples = rawInfo.estimatedNumSamples;
		estimatedSamples = totalSamples;
		sampleRate = rawInfo.sampleRate;

		// Computed the same way as in AudioPlayer, so the player's sample buffer holds one read's
		// worth.
		int				bufferSize		= AudioTrack.getMinBufferSize(sampleRate,
			(channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT);

		// At least one second of 16-bit audio, for example 176400 bytes for stereo at 44100 Hz.
		if (bufferSize < channels * sampleRate * 2)
			bufferSize	= channels * sampleRate * 2;

		bufferSize = rawInfo.getRecommendedPlayerBufferSize(bufferSize);

		this.bufferSize	= bufferSize;

		// A chunk is four player buffers, so sequential reads swap on every fourth call.
		chunkBytes = this.bufferSize * 4;

		bufferA = ByteBuffer.allocateDirect(chunkBytes);
		bufferB = ByteBuffer.allocateDirect(chunkBytes);

		currentBuffer = bufferA;
	}
	
	public int		getChannels()
	{
		return channels;
	}

	public int		getSampleRate()
	{
		return sampleRate;
	}

	public 	boolean	isBusy()
	{
		return loading | pending;
	}

	public	void	release()
	{
		bufferA = null;
		bufferB = null;
		currentBuffer = null;

		tempBuffer = null;
	}

	public int[]	getWaveform()
	{
		return waveform;
	}

	/**
	 * Throws NullPointerException until loadWaveform completes, because waveform stays null before
	 * then.
	 */
	public int		getWaveformLength()
	{
		return waveform.length;
	}

	public	int		getTotalSamples()
	{
		return totalSamples;
	}
	
	public	int		getEstimatedSamples()
	{
		return estimatedSamples;
	}
	
	
	private int	progress = 0;
	private Runnable	progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (listener != null)
				listener.onProgress(progress);
		}
	};

	public	void		loadWaveform(int trackIndex)
	{
		if (rawInfo != null)
		{
			blockCodecFrames = 8;
			// One gain per 8 codec frames: for example, 441000 samples with a frameSize of 1000
			// give 441 frames and 55 gains by integer division, each stored as a 4-byte int.
			int waveLen = rawInfo.estimatedNumSamples / rawInfo.frameSize / 8;

			tempBuffer = ByteBuffer.allocateDirect(waveLen * 4);

			jni.requestFrameGains(tempBuffer, blockCodecFrames, trackIndex, new JNI.JniCallback()
															{
																public void onProgress(int progress)
																{
																	if (listener != null)
																	{
																		AudioDecoder.this.progress = progress;
																		// Progress reaches the listener on the UI thread.
																		activity.runOnUiThread(progressUpdater);
																	}
																}

																public void onError(String error)
																{
																	if (listener != null)
																	{
																		listener.onError();
																	}
																}

																public void onComplete(String result)
																{
																	waveform = new int[tempBuffer.capacity() / 4];

                                                                    IntBuffer intBuf =
                                                                            tempBuffer.asIntBuffer();
                                                                    intBuf.get(waveform);

                                                                    tempBuffer.clear();
                                                                    tempBuffer	= null;

																	if (listener != null)
																	{
																		listener.onLoaded(AudioDecoder.this);
																	}
																}

																public void onCancelled()
																{
																}
															});
		}

		else
		{
			Toast.makeText(this.activity, "Something went wrong! :/", Toast.LENGTH_LONG).show();
		}
	}

	public interface DecoderListener
	{
		void onLoaded(AudioDecoder decoder);
		void onError();
		void onProgress(int progress);
	}

	/**
	 * Copies one player buffer of frames from position into dest. Returns the count before
	 * totalSamples, 0 at the end, or -1 while a reload or swap fill is in flight; on -1 the caller
	 * retries the same position.
	 */
	public int	read(ShortBuffer dest, int position)
	{
		int playerBufferBytes = bufferSize;
		int playerBufferFrames = playerBufferBytes / (channels * 2);

		int chunkFrames = chunkBytes / (channels * 2);

		requestedPosition = position;

		synchronized (lock)
		{
			// non-sequential request: reload from the requested position
			if (requestedPosition - lastRequested != playerBufferFrames)
			{
				// Only one reload runs at a time; later non-sequential requests just return -1
				// until it finishes.
				if (!loading)
				{
					fillNextBuffer();
					loading = true;
				}

				return -1;
			}

			// Past the current chunk: the filled buffer becomes current and the used-up one starts
			// loading the following chunk.
			if (position >= bufferStart)
			{					
				if (pending)
				{
					// lastRequested stays unchanged on -1, so the retry at this position still
					// passes the sequential check.
					return -1;
				}

				else
				{
					ByteBuffer fillable;
					
					if (currentBuffer == bufferA)
					{
						fillable = bufferA;
						currentBuffer = bufferB;
						bufferStart = bufferStartA;
					}

					else
					{
						fillable = bufferB;
						currentBuffer = bufferA;
						bufferStart = bufferStartB;
					}

					pending = true;
					jni.requestRawSamples(fillable, bufferStart, chunkFrames, readCallback);
				}
			}
		}

		lastRequested = position;

		// Frame offset within currentBuffer's chunk; for example, bufferStart 352800, chunkFrames
		// 176400 and position 220500 give 44100.
		int outStart = position - (bufferStart - chunkFrames);
		int outEnd = outStart + playerBufferFrames;

		ShortBuffer buf = currentBuffer.asShortBuffer();

		// The ShortBuffer view counts 16-bit samples, so frame offsets are scaled by channels.
		int startPos = outStart * channels;
		int endPos = outEnd * channels;

		if (startPos >= 0 && startPos <= buf.limit())
			buf.position(outStart * channels);

		if (endPos >= 0 && endPos <= buf.capacity())
			buf.limit(outEnd * channels);

		try
		{
			dest.position(0);
			// An overflow of dest throws BufferOverflowException, which is caught and printed.
			dest.put(buf);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		int read = playerBufferFrames;

		// Clamp at the track end; for example, totalSamples 441000, position 420000 and 44100
		// frames per buffer return 21000. Negative counts become 0, which the player treats as end
		// of data.
		if (totalSamples - position < playerBufferFrames)
		{
			read = totalSamples - position;
		}

		if (read < 0)
		{
			read = 0;
		}
 
		return read;
	}

	public	int		getChunkFrames()
	{
		return 1024;
	}

	// rounds the position down to a multiple of the frame size
	public	int		msToFrames(int ms)
	{
		// For example, 1500 ms at 44100 Hz is 66150 samples, which rounds down to 66000 with a
		// frameSize of 1000.
		float samples	= ms / 1000.0f * sampleRate;
		int alignment	= rawInfo.frameSize;
		return (int)(samples / alignment) * alignment;
	}

	public	void	reset()
	{
		// With lastRequested at -1, the next read fails the sequential check and reloads, unless
		// its position equals playerBufferFrames - 1.
		loading = false;
		lastRequested = -1;
	}
}
