/*
 * Opens an RFCOMM socket to the Bluetooth device address stored in preferences. It tries the
 * secure service-record socket first, then a reflective channel-1 socket, then an insecure socket.
 * connect reports false when Bluetooth is off or the address is rejected, and it lets connection
 * IOExceptions reach the caller.
 */
package slide.carFrenzy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class MySocketBluetooth extends MySocket
{
	private BluetoothSocket m_socket = null;
	
	public boolean connect() throws IOException
	{
		try
		{
			if(BluetoothUtil.IsBluetoothOn())
			{
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				
		        // Discovery is cancelled before connecting because a discovery still in progress
		        // slows the connection.
		        btAdapter.cancelDiscovery();

		        //Get the BT device
				String deviceAddress = SlideUtil.GetPrefString("bluetooth_address", "");
		        // An address that is not valid makes getRemoteDevice throw
		        // IllegalArgumentException. The catch below turns that into a bt_no_device state
		        // message.
		        BluetoothDevice device = btAdapter.getRemoteDevice(deviceAddress);

				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		        try
		        {
		        	m_socket = device.createRfcommSocketToServiceRecord(uuid);
		        }
		        catch(Exception e_)
		        {
		        	m_socket = null;
		        }

		        //----------- fallback 1 ------------
		        if (m_socket == null)
		        {
		            try
		            {
		                // First fallback uses the hidden createRfcommSocket method through
		                // reflection and asks for channel 1.
		                Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		                m_socket = (BluetoothSocket) m.invoke(device, 1);
		            }
		            catch(Exception e_)
		            {
		            	m_socket = null;
		            }
		        }

		        //----------- fallback 2 ------------
		        if (m_socket == null)
		        {
		            // The insecure socket call exists only from API level 10 up.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
		            {
		            	try
		            	{
		                	m_socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
		            	}
		            	catch(Exception e_)
		            	{
		            		m_socket = null;
		            	}
		            }
		        }

		        m_socket.connect();
		        
				Log.d("dd","cp1 bluetooth:" + m_socket);
				return true;
			}
		}
		catch(IllegalArgumentException iae_)
		{
        	ObdManager.ObdStateChangedSafe("bt`F`bt_no_device");
		}

		return false;
	}
	
	InputStream getInputStream() throws IOException
	{
		return m_socket.getInputStream();
	}
	
	OutputStream getOutputStream() throws IOException
	{
		return m_socket.getOutputStream();
	}

	/**
	 * The socket is nulled after closing, so calling close again does nothing.
	 */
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
