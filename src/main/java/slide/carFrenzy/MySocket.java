/*
 * Transport the OBD worker opens with connect, then uses for its streams, then closes.
 */
package slide.carFrenzy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MySocket
{
	abstract boolean connect() throws IOException;
	abstract InputStream getInputStream() throws IOException;
	abstract OutputStream getOutputStream() throws IOException;
	abstract void close();
}
