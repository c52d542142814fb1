package net.evledex.nmea;

import java.util.ArrayList;

/**
 * NMEAProcessor is a class which stores NMEA sentences added with the <code>feed</code> method.<br>
 * It processes them and provides the sentences via its listener on the <code>NMEAProcessorListener</code> interface.
 */
public class NMEAProcessor
{
	private String tempBuffer = "";
	private ArrayList<String> sentences = new ArrayList<String>();
	
	private volatile boolean threadLoop = true;
	private ArrayList<NMEAProcessorListener> listeners = new ArrayList<NMEAProcessorListener>();

	public class MonitorObject
	{
	}
		
	MonitorObject myMonitorObject = new MonitorObject();
	
	private Runnable procCode = new Runnable()
	{
		public void run()
		{
			System.out.println("procThread: started");
			
			// Takes one sentence at a time in arrival order, waiting on the monitor while the
			// queue is empty; feed and Stop wake it.
			while(threadLoop && procThread == Thread.currentThread())
			{
				if(sentences.size() > 0)
				{
					String sentence;
					synchronized(sentences)
					{
						sentence = sentences.get(0);
						sentences.remove(0);
					}
					
					// Listeners run on this thread, outside the queue lock, so feed can keep
					// adding while they work.
					notifyListeners(sentence);
				}
				else
				{
					synchronized(myMonitorObject)
					{
						try
						{
							if(sentences.isEmpty() && threadLoop) myMonitorObject.wait(); // re-checked under the monitor: a feed between the check above and here is not lost
						}
						catch(InterruptedException ie)
						{							
						}
					}
				}
			}

			System.out.println("procThread: finished");
		}
	};
	
	volatile Thread procThread = null;
	
	/**
	 * Add a new listener to the ones already present.
	 * Duplicates will be preserved, so that removeListener can eventually be called multiple times
	 * @param  listener The listener to be added
	 */
	public void addListener(NMEAProcessorListener listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Remove a listener from the list of present ones.
	 * The first found only copy will be removed.
	 * @param  listener The listener to be removed
	 */
	public void removeListener(NMEAProcessorListener listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Remove all the listeners from the list of present ones.
	 */
	public void clearListeners()
	{
		synchronized(listeners)
		{
			listeners.clear();
		}
	}

	private void notifyListeners(String sentence)
	{
		ArrayList<NMEAProcessorListener> copy;
		synchronized(listeners)
		{
			copy = new ArrayList<NMEAProcessorListener>(listeners);
		}
		for(NMEAProcessorListener l : copy)
			l.NMEAProcessorSentenceReceived(this, sentence);
	}
	
	public void Start()
	{
		// Stop clears procThread, so each Start creates a new thread.
		Thread oldThread = procThread;
		Stop();
		if(oldThread != null && oldThread != Thread.currentThread())
		{
			try
			{
				oldThread.join();
			}
			catch(InterruptedException ie)
			{
				Thread.currentThread().interrupt();
			}
		}
		
		if(procThread == null)
		{
			threadLoop = true;
			procThread = new Thread(procCode);
			procThread.start();
		}
	}
	
	public void Stop()
	{
		if(procThread!=null)
		{
			threadLoop = false;
			synchronized(myMonitorObject)
			{
				myMonitorObject.notify();
			}
			procThread = null;
		}
	}
	
	/**
	 * Add the given data to the internal buffer which must be already split in lines. The lines delimited must be CR-LF.<br>
	 * One text line can be splitted in more feed calls. 
	 * The contents of the internal buffer will be splitted by the CR character and the complete lines (NMEA sentences) 
	 * will be passed to the event.
	 * @param  data The text (data) to be added to the internal buffer
	 */
	public void feed(String data)
	{
		// Example: feeding "A\r\nB" queues "A\r" and keeps "B"; a later "C\r\n" yields "BC\r".
		// Queued sentences keep their CR.
		String[] pieces = data.split("\n", -1);
		
		int flag = 0;
		for(String piece : pieces)
		{
			// Only the first piece continues the partial line left by the previous call.
			if(flag++ == 0)
			{
				piece = tempBuffer + piece;
				tempBuffer = "";
			}
				
			if(piece.endsWith("\r"))
			{
				synchronized(sentences)
				{
					sentences.add(piece);
				}
			}
			else
			{
				tempBuffer += piece;
			}
		}
		
		// Wakes the processing thread so it drains whatever is now queued.
		synchronized(myMonitorObject)
		{
			myMonitorObject.notify();
		}
	}
}
