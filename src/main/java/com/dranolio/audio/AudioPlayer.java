/*
 * Plays PCM through a streaming 16-bit AudioTrack, fed by a background thread that pulls one
 * buffer at a time from AudioDecoder.read, starting at position. play, pause and stop coordinate
 * that thread through the volatile playing flag and join. seek and playWhenReady wait on a
 * separate polling thread while the decoder is busy. The end is detected either by the track's
 * notification marker or by a delayed check after the decoder returns no frames. endNotified lets
 * only the first of these reach the completion listener after each seek.
 */
package com.dranolio.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.dranolio.karaokemode.JNI;
import com.dranolio.karaokemode.MainActivity;

import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
	AudioDecoder		decoder			= null;

	// player properties
	private AudioTrack 	track			= null;
	private int			bufferSize;
	private volatile boolean	playing;
	public 	int			sampleRate;
	public 	int			channels;

	/**
	 * Frame where the current run started; the track's head position counts frames played since
	 * then.
	 */
	private int			position;
	
	private Thread		playThread;

	private ShortBuffer	sampleBuffer;
	private short[]		pcmBuffer;

	private CompletionListener
						listener;

	public interface CompletionListener
	{
		void onComplete();
	}

	public AudioPlayer(AudioDecoder decoder)
	{
		this.decoder = decoder;
		sampleRate = decoder.getSampleRate();
		channels = decoder.getChannels();

		position = 0;

        // The no-argument Handler binds to the constructing thread's Looper, so delayed completion
        // checks run there.
        handler = new Handler();

		bufferSize		= AudioTrack.getMinBufferSize(sampleRate,
			(channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT);

		// Sized as in AudioDecoder, so sampleBuffer and pcmBuffer hold exactly one decoder read.
		if (bufferSize < channels * sampleRate * 2)
			bufferSize	= channels * sampleRate * 2;

		bufferSize = decoder.rawInfo.getRecommendedPlayerBufferSize(bufferSize);

		sampleBuffer	= ShortBuffer.allocate(bufferSize / 2);
		pcmBuffer		= new short[bufferSize / 2];

		recreateTrack();

        playThread = null;
        playing = true;

		listener 		= null;
	}

	private	Handler		handler;

    private void scheduleCompletionCheck()
    {
        // Notifies completion one second after the decoder ran out, in case the marker is not
        // reached.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notifyCompletion();
            }
        }, 1000);
    }

	private void recreateTrack()
	{
		if (track != null)
		{
			try
			{
				track.stop();
				track.release();
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		track = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			sampleRate,
			(channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT,
			bufferSize,
			AudioTrack.MODE_STREAM);

		track.flush();

		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
		{
			@Override
			public void onMarkerReached(AudioTrack track)
			{
				stop();

                // The marker fired, so the delayed check is dropped.
                handler.removeCallbacksAndMessages(null);

                notifyCompletion();
			}

			@Override
			public void onPeriodicNotification(AudioTrack track)
			{
			}
		});
	}

	/**
	 * true means completion is armed; compareAndSet lets only one caller reach onComplete until
	 * seekSamples re-arms it.
	 */
	private	AtomicBoolean	endNotified = new AtomicBoolean(true);
	
	private	void	notifyCompletion()
	{
		if (endNotified.compareAndSet(true, false))
		{
			if (listener != null)
                listener.onComplete();
		}
	}

	public boolean isPaused()
	{
		// A missing track counts as paused.
		return (track == null) || (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
	}

	public	boolean	isPlaying()
	{
		return (track != null) && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	public	void	pause()
	{
		if (isPlaying())
		{
			track.pause();
			playing = false;
		}
	}

	public	void	release()
	{
		stop();

		if (track != null)
		{
			track.release();
			track = null;

			sampleBuffer = null;
		}
	}

	public void play()
	{
		if (isPlaying())
			return;

		// A paused track resumes where its head stopped: the frames it played join the seek point,
		// and stop() ends the old thread before the head starts again from 0.
		if (isPaused())
		{
			position += track.getPlaybackHeadPosition();
			stop();
			// The marker is relative to the restarted head; for example, 441000 total frames with
			// position 220500 gives 220499.
			track.setNotificationMarkerPosition(decoder.getTotalSamples() - 1 - position);
		}

		playing = true;

		track.flush();

		try
		{
			track.play();
		}

		catch (Exception e)
		{
			playing = false;
			return;
		}

		playThread = new Thread()
		{
			public void run()
			{
				// The local copy advances as frames are written, while the field keeps the start
				// point that getPositionMs adds the head position to.
				int position = AudioPlayer.this.position;

				while (playing)
				{
					int frames = decoder.read(sampleBuffer, position);

					if (frames > 0)
					{
						sampleBuffer.position(0);
						// The whole buffer is copied but only frames * channels shorts are
						// written, so a short final read does not play leftover samples.
						sampleBuffer.limit(sampleBuffer.capacity());

						sampleBuffer.get(pcmBuffer);

						track.write(pcmBuffer, 0, frames * channels);

						position += frames;
					}

					else if (frames == 0)
					{
						// End of data: the loop stops and the delayed completion check is
						// scheduled.
						playing = false;
						AudioPlayer.this.scheduleCompletionCheck();
					}

					else
					{
						try
						{
							// -1 means the decoder is still loading, so the same position is
							// retried after 50 ms.
							Thread.sleep(50);
						}

						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};

		playThread.start();
	}

	public void stop()
	{
		if (isPlaying() || isPaused())
		{
			// Makes the play loop exit; join waits for it before the track is flushed.
			playing = false;

			// pause / stop / flush audio track

			if (track != null)
			{
				track.pause();
				track.stop();
			}

			if (playThread != null)
			{
				try
				{
					playThread.join();
				}

				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				playThread = null;
			}
		}

		if (track != null)
			track.flush();
	}

	public void setCompletionListener(CompletionListener listener)
	{
		this.listener = listener;
	}

	public interface ReadyCallback
	{
		void onReady();
	}
	
	public	void	playWhenReady(final ReadyCallback readyCallback)
	{
		stop();

		if (!decoder.isBusy())
		{
			if (readyCallback != null)
			{
				readyCallback.onReady();
			}
		}

		else
		{
			// Posting through a Handler created here runs onReady on the calling thread.
			final Handler	handler	= new Handler();		

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (decoder.isBusy())
					{
						try
						{
							Thread.sleep(50);
						}

						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (readyCallback != null)
							{
								readyCallback.onReady();
							}
						}
					});

				}
			}).start();
		}
	}

	public interface SeekCallback
	{
		void onSeekDone();
	}
	
	public	void	seek(int positionMs, final SeekCallback seekCallback)
	{
		stop();

		if (!decoder.isBusy())
		{
			seekSamples(positionMs);

			if (seekCallback != null)
			{
				seekCallback.onSeekDone();
			}
		}

		else
		{
			final Handler	handler	= new Handler();		

			new Thread(new SeekTask(this, handler, positionMs, seekCallback)).start();
		}
	}

	void	seekSamples(int positionMs)
	{
		int pos = decoder.msToFrames(positionMs);
		
		if (pos < 0)
		{
			pos = 0;
		}

		JNI.seekAudioSample(pos, MainActivity.viewMode, MainActivity.dimensions);

		position = pos;
		if (position > decoder.getTotalSamples())
			position = decoder.getTotalSamples();

		
		// Resets the decoder so the next read reloads, moves the marker, cancels a pending delayed
		// check and re-arms completion.
		decoder.reset();
		track.setNotificationMarkerPosition(decoder.getTotalSamples() - 1 - position);
		
		handler.removeCallbacksAndMessages(null);
		endNotified.set(true);
	}

	public	int	getPositionMs()
	{
		double pos;
		
		if (track != null)
		{
			if (track.getState() == AudioTrack.STATE_INITIALIZED)
			{
				// For example, position 44100 plus head 22050 at 44100 Hz gives 66150 * 1000 /
				// 44100 = 1500 ms.
				pos = this.position + track.getPlaybackHeadPosition();
			}
			
			else
			{
				pos = this.position;
			}
		}

		else
		{
			pos = this.position;
		}
		
		pos *= 1000.0 / sampleRate;
		
		return (int)pos;
	}
}
