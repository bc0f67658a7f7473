/*
 * Runs on the handler's thread once the decoder is idle, applying the seek and then calling the
 * seek callback.
 */
package com.dranolio.audio;

class SeekCompletionTask implements Runnable
{
	final SeekTask task;

    SeekCompletionTask(SeekTask task)
    {
        this.task = task;
    }
	
	@Override
	public void run()
	{
        this.task.player.seekSamples(task.positionMs);

        if (this.task.callback != null)
            this.task.callback.onSeekDone();
	}
}
