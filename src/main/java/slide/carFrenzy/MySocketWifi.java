/*
 * Plain TCP transport to the host and port stored in preferences.
 */
package slide.carFrenzy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MySocketWifi extends MySocket
{
	private Socket m_socket = null;
	
	public boolean connect() throws IOException
	{
		m_socket = new Socket();
		
		// Waits at most 15000 ms. A timeout or refusal throws IOException to the caller, so a
		// normal return is always true.
		m_socket.connect(new InetSocketAddress(SlideUtil.GetPrefString("wifi_address", "192.168.0.10"), SlideUtil.GetPrefInt("wifi_port", 35000)), 15000);
		m_socket.setKeepAlive(true);		
		
		return true;
	}
	
	InputStream getInputStream() throws IOException
	{
		return m_socket.getInputStream();
	}
	
	OutputStream getOutputStream() throws IOException
	{
		return m_socket.getOutputStream();
	}

	void close()
	{
		try
		{
			if(m_socket != null)
			{
				m_socket.close();
		    	m_socket = null;
			}
		}
		catch(Exception ex_)
		{
			Log.d("dd","cp1 close m_socket: ex " + ex_.getMessage() + "," + SlideUtil.Stack2String(ex_));
		}
	}
}
