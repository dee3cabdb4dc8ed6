/**
 * Repeatedly sleeps one second and then calls the plugin's PollData, until Stop sets the flag
 * checked before each sleep.
 */
class PollDataThread extends Thread
{
	private RBSControl plugin;
	private volatile boolean bStopped;

	public PollDataThread(RBSControl plugin)
	{
		this.plugin = plugin;
		bStopped = false;
	}

	public void Stop()
	{
		bStopped = true;
	}
      
	public void run() 
	{
		while (!bStopped) 
		{
			try
			{
				Thread.sleep(1000);
				plugin.PollData();
			}
			catch (InterruptedException e) {}
		}
	}
}
