package jirc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A fake IRC server for the tests: it accepts one client on a loopback address, reads the lines
 * the client sends and writes server lines to it.
 */
public class FakeServer implements Closeable
{
	private ServerSocket listener;
	private Socket client;
	private BufferedReader in;
	private PrintWriter out;

	public FakeServer(String address, int port) throws IOException
	{
		// Binding to one address lets several fake servers share port 6667 on different loopback
		// addresses.
		this(new ServerSocket(port, 50, InetAddress.getByName(address)));
	}

	public FakeServer(ServerSocket listener) throws IOException
	{
		this.listener = listener;
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	public FakeServer accept() throws IOException
	{
		// Ten-second timeouts on accept and on reads make a silent or absent client fail the test
		// instead of hanging it.
		listener.setSoTimeout(10000);
		client = listener.accept();
		client.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		// This writer does not flush on its own, so send flushes once after writing all of its
		// lines.
		out = new PrintWriter(client.getOutputStream());
		return this;
	}

	/**
	 * Reads the client's next line; null when the client closed the connection.
	 */
	public String read() throws IOException
	{
		return in.readLine();
	}

	/**
	 * Skips the client's lines up to the first that starts with <code>start</code>.
	 */
	public String expect(String start) throws IOException
	{
		for (String line = read(); line != null; line = read())
			if (line.startsWith(start))
				return line;
		throw new AssertionError("The client closed the connection before sending " + start);
	}

	public void send(String... lines)
	{
		for (String line : lines)
			out.print(line + "\r\n");
		out.flush();
	}

	public void close() throws IOException
	{
		// client is still null if accept never returned.
		if (client != null)
			client.close();
		listener.close();
	}
}
