package jirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's jobs, each against a fake server on a loopback port of the test's choosing.
 */
public class IRCManagerTest
{
	private static final char[] PASSWORD = "changeit".toCharArray();

	private BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private BlockingQueue<String> rawLines = new LinkedBlockingQueue<String>();
	private IRCManager irc = new IRCManager();
	private IRCProfile profile;
	private FakeServer server;

	/**
	 * Records every event but onRawLine as its name and arguments, a User as nick!user@host.
	 */
	private IRCListener recorder = (IRCListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IRCListener.class }, (proxy, method, args) ->
	{
		if (method.getName().equals("equals"))
			return proxy == args[0];
		if (method.getName().equals("hashCode"))
			return System.identityHashCode(proxy);
		if (method.getName().equals("onRawLine"))
		{
			rawLines.add((String) args[1]);
			return null;
		}
		List<String> words = new ArrayList<String>();
		words.add(method.getName());
		for (int i = 1; i < args.length; i++)
		{
			Object a = args[i];
			words.add(a instanceof User ? ((User) a).getNick() + "!" + ((User) a).getUserName() + "@" + ((User) a).getHostName() : String.valueOf(a));
		}
		events.add(String.join(" ", words));
		return null;
	});

	@BeforeClass
	public static void trustTheTestCertificate()
	{
		System.setProperty("javax.net.ssl.trustStore", IRCManagerTest.class.getResource("/trusted.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@After
	public void closeServer() throws IOException
	{
		if (server != null)
			server.close();
	}

	private String nextEvent() throws InterruptedException
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	private String nextRaw() throws InterruptedException
	{
		return rawLines.poll(5, TimeUnit.SECONDS);
	}

	private void connect(ServerSocket listener, boolean ssl) throws IOException
	{
		connect(listener, "127.0.0.1", ssl);
	}

	private void connect(ServerSocket listener, String host, boolean ssl) throws IOException
	{
		server = new FakeServer(listener);
		profile = new IRCProfile(host, server.getPort(), "user", "Real Name", new String[] { "me", "me2" }, ssl);
		irc.addIRCListener(recorder);
		irc.connect(profile);
	}

	/**
	 * Connects, reads the registration and sends the welcome.
	 */
	private void register() throws Exception
	{
		connect(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), false);
		server.accept();
		assertEquals("USER user 0 * :Real Name", server.read());
		assertEquals("NICK me", server.read());
		server.send(":irc.test 001 me :Welcome");
		assertEquals("onConnect irc.test", nextEvent());
		assertEquals("onServerNumeric 1 :irc.test 001 me :Welcome", nextEvent());
		assertEquals(":irc.test 001 me :Welcome", nextRaw());
	}

	private ServerSocket tlsListener(String keystore) throws Exception
	{
		return tlsListener(keystore, InetAddress.getLoopbackAddress());
	}

	private ServerSocket tlsListener(String keystore, InetAddress address) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/" + keystore + ".p12"), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory().createServerSocket(0, 50, address);
	}

	@Test
	public void registersAndAnswersPing() throws Exception
	{
		register();
		server.send("PING :12345");
		assertEquals("PONG :12345", server.read());
	}

	@Test
	public void connectsOverTlsToATrustedServer() throws Exception
	{
		connect(tlsListener("trusted"), true);
		assertEquals("USER user 0 * :Real Name", server.accept().read());
		server.send(":irc.test 001 me :Welcome");
		assertEquals("onConnect irc.test", nextEvent());
	}

	/**
	 * The trusted certificate names 127.0.0.1 alone; the test hosts file gives bridge.example
	 * 127.0.0.3.
	 */
	@Test
	public void untrustedOrMisnamedTlsServerEndsInDisconnect() throws Exception
	{
		ServerSocket[] listeners = { tlsListener("untrusted"), tlsListener("trusted", InetAddress.getByName("127.0.0.3")) };
		String[] hosts = { "127.0.0.1", "bridge.example" };
		for (int c = 0; c < hosts.length; c++)
		{
			connect(listeners[c], hosts[c], true);
			try
			{
				server.accept().read();
			}
			catch (IOException e)
			{
				// the client refused the certificate
			}
			assertEquals(hosts[c], "onDisconnect", nextEvent());
			for (int i = 0; i < 50 && irc.getProfiles().length > 0; i++)
				Thread.sleep(100);
			assertEquals(0, irc.getProfiles().length);
			irc.quit(profile);
			server.close();
		}
	}

	@Test
	public void serverLinesBecomeEvents() throws Exception
	{
		register();
		String[][] lineAndEvent = {
			{ ":al!a@host JOIN :#c", "onJoin al!a@host #c" },
			{ ":al!a@host PART #c", "onPart al!a@host #c null" },
			{ ":al!a@host PART #c :see you later", "onPart al!a@host #c see you later" },
			{ ":op!o@h KICK #c al :too loud", "onKick op!o@h #c al too loud" },
			{ ":op!o@h INVITE me :#secret", "onInvite op!o@h me #secret" },
			{ ":al!a@host QUIT :gone home", "onQuit al!a@host gone home" },
			{ ":op!o@h MODE #c +o al", "onModeChange op!o@h #c +o al" },
			{ ":op!o@h TOPIC #c :new topic", "onTopicChange op!o@h #c new topic" },
			{ ":irc.test NOTICE me :server says", "onNotice null!null@irc.test me server says" },
			{ ":al!a@host NOTICE me :hi there", "onNotice al!a@host me hi there" },
			{ ":al!a@host PRIVMSG #c :a: b :c", "onMessage al!a@host #c a: b :c" },
			{ ":al!a@host PRIVMSG me :\u0001VERSION\u0001", "onCTCP al!a@host me \u0001VERSION\u0001" },
			{ ":irc.test 372 me :- motd", "onServerNumeric 372 :irc.test 372 me :- motd" },
			{ ":me!user@h NICK :other", "onNickChange me!user@h other" },
		};
		for (String[] pair : lineAndEvent)
		{
			server.send(pair[0]);
			assertEquals(pair[1], nextEvent());
			assertEquals(pair[0], nextRaw());
		}
		assertEquals("other", irc.getNick(profile));

		server.send("ERROR :Closing link");
		assertEquals("ERROR :Closing link", nextRaw());
		assertEquals("Closing link", irc.getLastError(profile));

		String tooLong = ":al!a@host PRIVMSG #c :" + "x".repeat(500);
		server.send(tooLong, ":al!a@host PRIVMSG #c :short");
		assertEquals(tooLong, nextRaw());
		assertEquals("onMessage al!a@host #c short", nextEvent());
	}

	@Test
	public void commandsWriteTheirLines() throws Exception
	{
		register();
		irc.joinChannel(profile, "#c", "key");
		irc.partChannel(profile, "#c", "bye all");
		irc.sendAction(profile, "#c", "waves");
		irc.sendNotice(profile, "bob", "hi");
		irc.kick(profile, "#c", "bob", "too loud");
		irc.invite(profile, "bob", "#c");
		irc.setMode(profile, "me +i");
		irc.setMode(profile, "#c", "+m");
		irc.setNick(profile, "newme");
		irc.identify(profile, "secret");
		irc.sendRawLine(profile, "WHOIS bob");
		for (String line : new String[] { "JOIN #c key", "PART #c :bye all", "PRIVMSG #c :\u0001ACTION waves\u0001",
				"NOTICE bob :hi", "KICK #c bob :too loud", "INVITE bob :#c", "MODE me +i", "MODE #c +m", "NICK newme",
				"NickServ IDENTIFY secret", "WHOIS bob" })
			assertEquals(line, server.read());
	}

	@Test
	public void quitSendsQuitAndDisconnects() throws Exception
	{
		register();
		irc.quit(profile, "done here");
		assertEquals("QUIT :done here", server.read());
		assertEquals("onDisconnect", nextEvent());
		assertNull(server.read());
		assertEquals(0, irc.getProfiles().length);
	}

	@Test
	public void refusedConnectionEndsInDisconnect() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		connect(closed, false);
		assertEquals("onDisconnect", nextEvent());
	}

	@Test
	public void getNickGivesTheNickTheServerAccepted() throws Exception
	{
		connect(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), false);
		server.accept().expect("NICK me");
		server.send(":irc.test 433 * me :Nickname is already in use");
		assertEquals("onServerNumeric 433 :irc.test 433 * me :Nickname is already in use", nextEvent());
		irc.setNick(profile, "me_1");
		assertEquals("NICK me_1", server.read());
		server.send(":irc.test 001 me_1 :Welcome");
		assertEquals("onConnect irc.test", nextEvent());
		assertEquals("me_1", irc.getNick(profile));
	}

	@Test
	public void listenerAddedTwiceGetsEachEventOnce() throws Exception
	{
		irc.addIRCListener(recorder);
		register();
		assertEquals(1, irc.getIRCListeners().length);
		irc.removeIRCListener(recorder);
		assertEquals(0, irc.getIRCListeners().length);
		server.send(":al!a@host JOIN :#c");
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void serverPopulatesFromTheWelcomeLines()
	{
		Server s = new Server();
		assertEquals('+', s.getPrefix('v'));
		s.populate(":irc.test 002 me :Your host is irc.test, running version ngircd-26.1");
		s.populate(":irc.test 003 me :This server was created Mon Jan 1 2024");
		s.populate(":irc.test 005 me NETWORK=TestNet PREFIX=(ov)!~ :are supported on this server");
		assertEquals("irc.test", s.getServerName());
		assertEquals("ngircd-26.1", s.getVersionString());
		assertEquals("Mon Jan 1 2024", s.getCreationTime());
		assertEquals("TestNet", s.getNetworkName());
		assertEquals('!', s.getPrefix('o'));
		assertEquals('~', s.getPrefix('v'));
		assertEquals(0, s.getPrefix('x'));
	}

	@Test
	public void usersWithTheSameNickUserAndHostAreEqual()
	{
		User user = new User("al", "a", "host");
		assertTrue(new HashSet<Object>(Arrays.asList(user, new User(null, null, "irc.test"))).contains(new User("al", "a", "host")));
		assertFalse(user.equals(new User("al", "b", "host")));
	}
}
