/*
 * While the owner is running, plays queued frames, or idleBuffer when the queue is empty, through
 * the track in chunks. Afterwards it stops the track and signals stop().
 */
package com.symevan;

//音频播放
final class PlaybackRunnable implements Runnable
{
	private AudioTransmitter owner;
	
	PlaybackRunnable(AudioTransmitter transmitter) {
		this.owner = transmitter;
	}

	@Override
	public final void run() {
	  	{
		    short[] buffer = null;
	  	    owner.audioTrack.play();
		    while (owner.running) {
		      try {
		        synchronized (owner.pendingBuffers) {
		          if (!owner.pendingBuffers.isEmpty()) {
		            // The head is taken under the list lock; buffer stays null when nothing was
		            // queued.
		            buffer = (short[])owner.pendingBuffers.remove(0);
		          }
		        }
		        if (buffer == null)
		          buffer = owner.idleBuffer;
		        int k = buffer.length;
		        int i = 0;
		        // Writes full chunks while more than one chunk remains. The final write is the
		        // remainder, or a full chunk on an exact fit.
		        while (i + owner.minBufferSize < k) {
		          int j = i + owner.minBufferSize;
		          this.owner.audioTrack.write(buffer, i, owner.minBufferSize);
		          i = j;
		        }
		        if (i + owner.minBufferSize == k)
		          owner.audioTrack.write(buffer, i, owner.minBufferSize);
		        else {
		          owner.audioTrack.write(buffer, i, k - i);
		        }
		        buffer = null;
		      }
		      catch (Exception e) {
		      }
		    }
		    try
		    {
		      if (owner.audioTrack != null)
		        owner.audioTrack.stop();
		    }
		    catch (Exception e) {
		    }
		    // Lets the waiting stop() call continue.
		    owner.stopRequested = true;
		  }
	}
};
