/*
 * Transport with no connection at all: connect always succeeds and both streams are null.
 */
package slide.carFrenzy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MySocketDummy extends MySocket
{
	public boolean connect() throws IOException
	{
		return true;
	}
	
	InputStream getInputStream() throws IOException
	{
		return null;
	}
	
	OutputStream getOutputStream() throws IOException
	{
		return null;
	}

	void close()
	{
	}
}
