/*
 * Runs each server helper against a live backend, against a closed port and against Thrift
 * failures, then checks the text it returns. The first test chains its requests: the user id from
 * t:2008 is built into the t:3011 request. The two failure tests point both helpers somewhere else
 * by reassigning the shared static SystemSetting.NEW_SERVER_PORT.
 */
package com.dorranix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorranix.AppTestBase;

/** What ComApiServer and AdvertServer hand their callers: the envelope, or "-1" / "-2". */
@RunWith(RobolectricTestRunner.class)
public class ServerEnvelopeTest extends AppTestBase {

	@Test
	public void messageIsNestedWhenItIsAnObjectAndKeptAsTextOtherwise() throws Exception {
		// The message holds an object with adlist, and the test expects nine adverts in it.
		JSONObject ads = comapi("{'t':1003,'c':[{}]}");
		assertEquals(0, ads.getInt("status"));
		assertEquals(9, ads.getJSONObject("message").getJSONArray("adlist").length());

		// t:2008 answers with a bare user id, so the message stays a String of digits and is not
		// nested.
		JSONObject device = comapi("{'t':2008,'c':[{'imei':'dev-1','channelid':'dorranix'}]}");
		assertTrue(device.get("message") instanceof String);
		String userid = device.getString("message");
		assertTrue(userid.matches("\\d+"));

		JSONObject unlock = comapi("{'t':3011,'c':[{'userid':'" + userid + "','type':5,'income':1,'keyword':'','infrom':1}]}");
		assertEquals("succeed", unlock.get("message"));

		// The entries after the service and method names are the method's parameters: slot key
		// "100010" and page "1".
		JSONObject slot = new JSONObject(AdvertServer.getInfo("adList", new String[] { "advert", "adList", "100010", "1" }));
		assertEquals(0, slot.getInt("status"));
		assertEquals("16", slot.getJSONObject("message").getJSONArray("adlist").getJSONObject(0).getString("adId"));
	}

	@Test
	public void noServerGivesMinusOne() throws Exception {
		// Binding to port 0 takes a free loopback port, and closing the socket leaves nothing
		// listening there, so both connections fail and both calls give "-1".
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SystemSetting.NEW_SERVER_PORT = socket.getLocalPort();
		}
		assertEquals("-1", ComApiServer.getInfo("comapi", new String[] { "comapi", "{'t':1003,'c':[{}]}" }));
		assertEquals("-1", AdvertServer.getInfo("getLastModify", new String[] { "advert", "getLastModify" }));
	}

	@Test
	public void thriftErrorGivesMinusTwo() throws Exception {
		// a method name the client does not know, or a params count that does not fit the method
		assertEquals("-2", AdvertServer.getInfo("adDetail", new String[] { "advert", "adDetail" }));

		// a server whose services fail inside: Thrift answers with an application exception
		InvocationHandler fails = (proxy, method, args) -> {
			throw new IllegalStateException("service down");
		};
		// Registers both services by name on one multiplexed processor, so a call to either
		// service reaches a handler that always throws.
		TMultiplexedProcessor processor = new TMultiplexedProcessor();
		processor.registerProcessor("ComApi", new ComApi.Processor<ComApi.Iface>(
				(ComApi.Iface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComApi.Iface.class }, fails)));
		processor.registerProcessor("AdvertUtil", new AdvertUtil.Processor<AdvertUtil.Iface>(
				(AdvertUtil.Iface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AdvertUtil.Iface.class }, fails)));
		// TServerSocket binds in its constructor, so the port can be read before serve() starts,
		// and early connections wait in the backlog.
		TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		TServer failing = new TSimpleServer(new TServer.Args(socket).processor(processor));
		// serve() blocks, so it runs on its own thread; the stop() in finally ends it whether or
		// not the asserts pass.
		new Thread(failing::serve).start();
		SystemSetting.NEW_SERVER_PORT = socket.getServerSocket().getLocalPort();
		try {
			assertEquals("-2", ComApiServer.getInfo("comapi", new String[] { "comapi", "{'t':1003,'c':[{}]}" }));
			assertEquals("-2", AdvertServer.getInfo("getLastModify", new String[] { "advert", "getLastModify" }));
		} finally {
			failing.stop();
		}
	}
}
