/*
 * Polls the decoder every 50 ms on a background thread until it is no longer busy, then posts a
 * SeekCompletionTask to the handler so the seek itself runs on the handler's thread.
 */
package com.dranolio.audio;

import android.os.Handler;

class SeekTask implements Runnable
{
	final AudioPlayer				player;
	final Handler					handler;
	final int						positionMs;
	final AudioPlayer.SeekCallback	callback;

	SeekTask(AudioPlayer player, Handler handler, int positionMs, final AudioPlayer.SeekCallback callback)
	{
        this.player = player;
        this.handler = handler;
        this.positionMs = positionMs;
        this.callback = callback;
	}

	@Override
	public void run()
	{
		while (player.decoder.isBusy())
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

		handler.post(new SeekCompletionTask(this));
	}
}
