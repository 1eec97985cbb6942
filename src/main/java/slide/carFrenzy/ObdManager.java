package slide.carFrenzy;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;

public class ObdManager
{
	private static boolean m_isAwake = false;
	private static boolean m_isConnecting = false;
	private static boolean m_isConnected = false;
	private static ObdRunnable m_obdRunnable;
	private static Thread m_obdThread;
	private static ArrayList<String> m_commands = new ArrayList<String>();
	private static boolean m_needStopCurrent = false;
	private static String m_connType;
	private static boolean m_didAutoTurnBluetoothOn = false;
	private static boolean m_isWaitingClose = false;

	public static String ObdDebug = "";
	public static int ObdDebugLength = 0;
	private static SimpleDateFormat ObdLogFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private static long m_lastStartupCmd = 0;
	private static long DelayBetweenStartupCmds = 250;

	private static boolean UseDummySocket = false;
	
	public static void OnCreate()
	{
	}
	
	public static void OnResume()
	{
		AddDebug("ObdManager OnResume");
		m_isAwake = true;
		CheckObd(true/*allowStartBT*/);
	}
	
	public static void OnPause()
	{
		AddDebug("ObdManager OnPause");
		m_isAwake = false;
		CheckObd(true/*allowStartBT*/);
	}

	/**
	 * "--clear--" empties the queue and aborts the batch in progress; otherwise one
	 * backtick-separated batch is appended.
	 */
	public static void ObdQueue(String commands_)
	{
		AddDebug("***** ObdQueue " + commands_);
		
		if(commands_.equals("--clear--"))
		{
			m_commands.clear();
			m_needStopCurrent = true;
		}
		else
		{
			// At most one repeater stays queued; the new one replaces any earlier ones.
			if(commands_.startsWith("--rpt--`"))
			{
				//Remove any previous repeater commands, so we only have one
				for(int i = m_commands.size() - 1; i >= 0; i--)
				{
					if(m_commands.get(i).startsWith("--rpt--`"))
						m_commands.remove(i);
				}
			}
			
			m_commands.add(commands_);
		}
		
		CheckObd(true/*allowStartBT*/);
	}
	
	//Check if it's ok to connect to the OBD
	public static void CheckObd(boolean allowStartBT_)
	{
		boolean needObd = true;
		if(!m_isAwake || m_commands.size() < 1)
			needObd = false;

		AddDebug("CheckObd = " + needObd);
		
		// While the worker lingers before disconnecting, waking it reuses the open link instead of
		// starting a new one.
		if(needObd && m_isWaitingClose && m_obdRunnable != null)
		{
			//Short circuit. Wake the runnable that is waiting to close instead of reconnecting
			m_obdRunnable.notifierMethod();
		}
		else if(needObd && !m_isConnected && !m_isConnecting)
		{
			StartObd(allowStartBT_);
		}
	}
	
	private static void StartObd(boolean allowStartBT_)
	{
		ObdDebug = "";
		ObdDebugLength = 0;
		AddDebug("StartObd");
		
		m_connType = SlideUtil.GetPrefString("conn_type", "bluetooth");
		m_needStopCurrent = false;
		
		boolean canStartNow = true;
		
		if(m_connType.equals("bluetooth") && allowStartBT_)
		{
			m_didAutoTurnBluetoothOn = false;
			
			//Check bluetooth is on and turn it on if optioned
			if(!BluetoothUtil.IsBluetoothOn())
			{
				// Connection is deferred until Bluetooth is on; a later CheckObd must start it.
				canStartNow = false;
				
				if(SlideUtil.GetPrefBool("bt_auto", true/*default*/))
				{
					//Turn bluetooth on
					m_didAutoTurnBluetoothOn = true;
					ObdStateChangedSafe("bt`C`");
					BluetoothUtil.TurnBluetoothOn();
				}
				else
				{
					ObdStateChangedSafe("bt`F`bt_not_enabled");
				}
			}
		}
		
		// A non-null runnable means a worker still exists, so no second thread is started.
		if(canStartNow && m_obdRunnable == null)
		{
			Log.d("dd","cp1 *** CREATE NEW ***");

			m_isConnected = false;
			m_isConnecting = true;
			m_obdRunnable = new ObdRunnable();
			m_obdThread = new Thread(m_obdRunnable);
			m_obdThread.start(); //Will call run()
		}
	}
	
	static void ObdStateChangedSafe(final String msg_)
	{
		if(SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(new Runnable()
		{
		   public void run()
		   {
			   ObdStateChanged(msg_);
		   }
		});
		else
		{
			ObdStateChanged(msg_);
		}
	}

	static void ObdSendSafe(final String msg_)
	{
		if(SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(new Runnable()
		{
		   public void run()
		   {
			   ObdSend(msg_);
		   }
		});
		else
		{
			ObdSend(msg_);
		}
	}

	static void ObdResponseSafe(final String msg_)
	{
		if(SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(new Runnable()
		{
		   public void run()
		   {
			   ObdResponse(msg_);
		   }
		});
		else
		{
			ObdResponse(msg_);
		}
	}
	
	public static synchronized void AddDebug(String text_)
	{
		Log.d("dd", "cp1 " + text_);
		// Caps the log buffer at about 101 entries; later lines go only to logcat.
		if(ObdDebugLength <= 100)
		{
			ObdDebug += ObdLogFormat.format(System.currentTimeMillis()) + "    " + text_ + "\n";
			ObdDebugLength++;
		}
	}
	
	public static void SendDebugInfo()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"debug.log@mail.example"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "OBD Car Wizard Debug Log");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Device Model = " + android.os.Build.MODEL + "\n" + "Device Code = " + android.os.Build.DEVICE + "\n" + "SDK = " + Build.VERSION.SDK + "\n\n" + ObdDebug);
		sendIntent.setType("message/rfc822");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SlideUtil.m_context.startActivity(Intent.createChooser(sendIntent, "Send Mail..."));
	}
	
	//Implemented in native code
	public static native void ObdStateChanged(String msg_);
	
	public static native void ObdResponse(String msg_);
	
	public static native void ObdSend(String msg_);

	/**
	 * Worker thread: connects, drains the shared command queue, then closes and clears the static
	 * references.
	 */
	static class ObdRunnable implements Runnable
	{
		MySocket m_socket;
		
		public void run()
		{
			SlideUtil.ShowNotification(R.string.notification_title_connecting, R.string.notification_text_connecting);
			ObdManager.ObdStateChangedSafe("obd`C`");
			
			try
		    {
				if(UseDummySocket)
				{
					m_socket = new MySocketDummy();
				}
				else if(m_connType.equals("bluetooth"))
				{
					m_socket = new MySocketBluetooth();
				}
				else if(m_connType.equals("wifi"))
				{
					m_socket = new MySocketWifi();
				}
				
				// An unknown conn type leaves m_socket null; the resulting NullPointerException is
				// caught below as a connect error.
				m_isConnected = m_socket.connect();
				
				AddDebug("connected = " + m_isConnected);
       	    }
			catch(Exception ex2_)
		    {
				AddDebug("connect error");
				ObdManager.ObdStateChangedSafe("obd`F`");
				AddDebug("fail1: ex " + ex2_.getMessage() + "," + SlideUtil.Stack2String(ex2_));
		    }
			
			if(m_isConnected)
		    {
				ObdManager.ObdStateChangedSafe("obd`S`");
				
			    try
			    {
			        OutputStream outStream = m_socket.getOutputStream();
			        InputStream inStream = m_socket.getInputStream();
			        
					// Repeaters are never removed, so a queued repeater loops until cleared or the
					// app pauses; commands queued after it run between its rounds.
					while(m_commands.size() >= 1 && m_isAwake)
					{
						String data = m_commands.get(0);
						
						boolean isRepeater = data.startsWith("--rpt--`");
						// Strips the 8-character "--rpt--`" prefix.
						if(isRepeater)
							data = data.substring(8);
						
						String[] cmdsToSend = data.split("`");
						
						for(String cmdToSend : cmdsToSend)
						{
							// Empty segments from consecutive backticks act as a 500 ms pause.
							if(cmdToSend.length() >= 1)
							{
								//Send the command and get the response
								String rcvDataStr = SendCommand(inStream, outStream, cmdToSend);
								
								// An empty reply to ATD is treated as a dead link: close, wait 3
								// s, reconnect and resend once.
								if(cmdToSend.equals("ATD") && rcvDataStr.equals(""))
								{
									//Check for a "NO RESPONSE" from the ATD and if so re-open the connection
									ObdManager.AddDebug("NO RESPONSE - REOPEN SOCKET!");
									m_socket.close();
									waiterMethod(3000);
									m_socket.connect();
							        outStream = m_socket.getOutputStream();
							        inStream = m_socket.getInputStream();
									
									//Send the same command again
									SendCommand(inStream, outStream, cmdToSend);
								}
							}
							else
							{
								waiterMethod(500);
							}

							if(m_needStopCurrent || !m_isAwake)
							{
								m_needStopCurrent = false;
								break;
							}
						}
						
						//Repeater requests stay in the queue, and nothing is removed while the activity is paused
						if(!isRepeater && m_commands.size() >= 1 && m_isAwake)
						{
							try
							{
							  // Swallows errors if the queue was cleared meanwhile from another
							  // thread.
							  m_commands.remove(0);
							}
							catch(Exception ex_)
							{}
						}
						//A repeater goes behind the commands queued after it, so they run before its next round
						else if(isRepeater && m_commands.size() > 1 && m_isAwake)
						{
							try
							{
							  m_commands.add(m_commands.remove(0));
							}
							catch(Exception ex_)
							{}
						}
						
						//Nothing left to do, so wait before disconnecting
						if(m_commands.size() < 1 || !m_isAwake)
						{
							String obdDisconnect = SlideUtil.GetPrefString("obd_disconnect", "0.5");
							// "never" keeps the link open until CheckObd wakes the worker; an
							// unparsable value falls back to 0.5 minutes.
							if(!obdDisconnect.equals("never"))
							{
								float minutes = 0.5f;
								try
								{
									minutes = Float.parseFloat(obdDisconnect);
								}
								catch(Exception ex_)
								{}
								
								AddDebug("StopObd Delay " + minutes);
								if(minutes > 0)
								{
									m_isWaitingClose = true;
									// Minutes to millis, e.g. 0.5 gives 30000 ms; CheckObd can
									// notify to end this early.
									waiterMethod((long)(60000 * minutes));
								}
								m_isWaitingClose = false;
							}
							else
							{
								m_isWaitingClose = true;
								// wait(0) has no time limit.
								waiterMethod(0);
								m_isWaitingClose = false;
							}
						}
					}
			    }
			    catch(Exception ex1_)
			    {
			    	AddDebug("fail2: ex " + ex1_.getMessage() + "," + SlideUtil.Stack2String(ex1_));
			    }
		    }
			
			//---------------- CLOSE -----------------
			
        	CloseSocket();
			SlideUtil.CancelNotification();
			
			AddDebug("m_didAutoTurnBluetoothOn "+m_didAutoTurnBluetoothOn);
			if(m_connType.equals("bluetooth") && m_didAutoTurnBluetoothOn && SlideUtil.GetPrefBool("bt_auto", true/*default*/))
			{
				//For bluetooth only, auto turn off the bluetooth radio
				if(SlideUtil.GetPrefBool("bt_auto_if_off", true/*default*/))
					BluetoothUtil.TurnBluetoothOff();
			}
		}
		
		private String SendCommand(InputStream inStream_, OutputStream outStream_, String cmdToSend_) throws Exception
		{
			String inputBuf = "";
			
			//Make sure that any AT command waits at least DelayBetweenStartupCmds millis after the previous one
			boolean isStartupCmd = cmdToSend_.toLowerCase().startsWith("at");
			if(isStartupCmd)
			{
				long diff = System.currentTimeMillis() - m_lastStartupCmd;
				if(diff < DelayBetweenStartupCmds)
					waiterMethod(DelayBetweenStartupCmds - diff);
				
				m_lastStartupCmd = System.currentTimeMillis();
			}
			
			AddDebug("Send: " + cmdToSend_);
			ObdSendSafe(cmdToSend_);

			if(!UseDummySocket)
			{
				outStream_.write((cmdToSend_ + "\r").getBytes());
				outStream_.flush();

				StringBuilder inputSb = new StringBuilder();

				for(;;)
				{
					//Blocks until a byte is returned
					byte rcvByte = (byte)inStream_.read();
					// End of stream (-1) ends the read; the cast to byte also maps a 0xFF byte to
					// -1.
					if(rcvByte <= -1)
						break;
						
					char rcvChar = (char)rcvByte;
					// '>' is the prompt that ends a reply.
					if(rcvChar == '>')
						break;

					inputSb.append(rcvChar);
				}

				//Remove all spaces and breaks so we can parse more easily
				inputBuf = inputSb.toString().replaceAll("\\s", "");
			}
			else
			{
				//Dummy
				if(!isStartupCmd)
				{
					waiterMethod(new Random().nextInt(300) + 200);
					inputBuf = "SEARCHING...UNABLETOCONNECT";
				}
				else
				{
					inputBuf = "OK";
				}
			}
			
			inputBuf = inputBuf.toUpperCase();
			
			AddDebug("Receive: " + inputBuf);
			ObdResponseSafe(cmdToSend_ + "`" + inputBuf);
					
			return inputBuf;
		}
		
		/**
		 * Clearing m_obdRunnable lets StartObd create a new worker next time.
		 */
		private void CloseSocket()
		{
			m_socket.close();
			
			//Reset connection flags
			m_isConnecting = false;
			m_isConnected = false;
			
			ObdManager.ObdStateChangedSafe("obd`D`");
			AddDebug("closed");
			
			//Clear runnable for next time
			m_obdRunnable = null;
			m_obdThread = null;
		}

		synchronized void waiterMethod(long time_)
		{
			try
			{
				// Returns early when notifierMethod is called on this runnable.
				wait(time_);
			}
			catch(InterruptedException exc_)
			{ }
		}

		public synchronized void notifierMethod()
		{
			notify();
		}
	}
	
}
