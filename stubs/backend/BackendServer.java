/*
 * Stand-in for the app's own backend server, on loopback: the Thrift side (a blocking, unframed
 * binary server multiplexing "ComApi" and "AdvertUtil", which util/ComApiServer and
 * util/AdvertServer call) and the HTTP side (advert images and APK files, the share, invite and
 * help pages, and the InMobi offer that service/LockInitThread posts for). The literal example
 * hosts in the app reach the HTTP side by the JVM's http.proxyHost/http.proxyPort setting.
 */
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.json.JSONObject;

import com.dorranix.util.AdvertUtil;
import com.dorranix.util.ComApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

	private final Path mSeed;
	private final ExecutorService mThreads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private HttpServer mHttp;
	private TServerSocket mSocket;
	private TServer mThrift;
	private Backend mBackend;
	private JSONObject mOffer;
	private String mShareKey;

	private BackendServer(Path seed) {
		mSeed = seed;
	}

	/**
	 * Starts both sides on 127.0.0.1 (a port of 0 takes a free one), with the seed files under
	 * the system property backend.seed, by default stubs/backend/seed.
	 */
	public static BackendServer start(int thriftPort, int httpPort) throws IOException {
		BackendServer server = new BackendServer(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed")));
		try {
			server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
			server.mHttp.createContext("/", server::serve);
			server.mHttp.setExecutor(server.mThreads);
			server.mBackend = new Backend(server.mSeed, "http://127.0.0.1:" + server.getHttpPort());
			server.mOffer = Backend.read(server.mSeed.resolve("inmobi.json"));
			server.mShareKey = Backend.read(server.mSeed.resolve("share.json")).getString("key");

			server.mSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), thriftPort));
			TMultiplexedProcessor processor = new TMultiplexedProcessor();
			processor.registerProcessor("ComApi", new ComApi.Processor<ComApi.Iface>(server.mBackend));
			processor.registerProcessor("AdvertUtil", new AdvertUtil.Processor<AdvertUtil.Iface>(server.mBackend));
			server.mThrift = new TThreadPoolServer(new TThreadPoolServer.Args(server.mSocket).processor(processor)
					.protocolFactory(new TBinaryProtocol.Factory()).executorService(server.mThreads));
		} catch (Exception e) {
			server.stop();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		server.mHttp.start();
		server.mThreads.execute(server.mThrift::serve);
		return server;
	}

	public int getThriftPort() {
		return mSocket.getServerSocket().getLocalPort();
	}

	public Backend getBackend() {
		return mBackend;
	}

	public int getHttpPort() {
		return mHttp.getAddress().getPort();
	}

	public void stop() {
		if (mThrift != null) {
			mThrift.stop();
		}
		if (mSocket != null) {
			mSocket.close();
		}
		if (mHttp != null) {
			mHttp.stop(0);
		}
		mThreads.shutdownNow();
	}

	/** Ports as arguments (Thrift, then HTTP), by default 9090 and 8090. */
	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9090,
				args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("backend: thrift port " + server.getThriftPort() + ", http port " + server.getHttpPort());
	}

	/* -------------------------------------------------------------------------------- HTTP */

	/** By path, so that a proxied request (with an absolute URI) is answered the same way. */
	private void serve(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (path.startsWith("/image/") || path.startsWith("/apk/")) {
				sendFile(ex, mSeed.resolve(path.startsWith("/image/") ? "image" : "apk").resolve(name));
			} else if (path.equals("/slock/in")) {
				JSONObject offer = new JSONObject();
				Iterator<String> keys = mOffer.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					offer.put(key, mBackend.url(mOffer.getString(key)));
				}
				send(ex, 200, "application/json; charset=utf-8", offer.toString());
			} else if (path.equals("/operator/settle")) {
				mBackend.settle(query(ex, "paid").equals("1"));
				send(ex, 200, "text/plain; charset=utf-8", "settled");
			} else if (path.equals("/share/advert")) {
				shareAdvert(ex);
			} else if (path.equals("/share/invite")) {
				invite(ex);
			} else if (path.equals("/share/nu")) {
				sendFile(ex, mSeed.resolve("web").resolve("nu.html"));
			} else if (name.endsWith(".html")) {
				sendFile(ex, mSeed.resolve("web").resolve(name));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		}
	}

	/** The whole file, or from byte N on (206) for "Range: bytes=N-". */
	private void sendFile(HttpExchange ex, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			send(ex, 404, "text/plain; charset=utf-8", "not found");
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String name = file.getFileName().toString();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=utf-8");
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.matches("bytes=\\d+-");
		int start = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (start >= data.length && partial) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return;
		}
		if (partial) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		ex.sendResponseHeaders(partial ? 206 : 200, data.length - start);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data, start, data.length - start);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static String query(HttpExchange ex, String key) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ html(title) + "</title></head>\n<body>\n<h1>" + html(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** ?p= is util.dmSecret's text of USERID&adId: AES/ECB/PKCS5Padding, URL-safe Base64. */
	private void shareAdvert(HttpExchange ex) throws Exception {
		String[] param;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mShareKey.getBytes(StandardCharsets.UTF_8), "AES"));
			param = new String(cipher.doFinal(Base64.getUrlDecoder().decode(query(ex, "p"))), StandardCharsets.UTF_8)
					.split("&");
		} catch (Exception e) {
			send(ex, 400, "text/html; charset=utf-8", page("链接无效", "<p>分享链接无效。</p>"));
			return;
		}
		JSONObject ad = param.length == 2 ? mBackend.advert(param[1]) : null;
		if (ad == null) {
			send(ex, 404, "text/html; charset=utf-8", page("广告已下线", "<p>该广告已经下线。</p>"));
			return;
		}
		String link = ad.getInt("adType") == 2 ? "/apk/" + ad.getString("adUrl").substring(ad.getString("adUrl").lastIndexOf('/') + 1)
				: mBackend.url(ad.getString("adUrl"));
		send(ex, 200, "text/html; charset=utf-8", page(ad.getString("adTitle"),
				"<p>用户 " + html(param[0]) + " 分享给你</p>\n<img src=\"/image/" + html(ad.getString("adLogo")) + "\">\n<p>"
						+ html(ad.getString("adSubtitle")) + "</p>\n<p>" + html(ad.getString("adDisc")) + "</p>\n<p><a href=\""
						+ html(link) + "\">" + (ad.getInt("adType") == 2 ? "下载应用" : "查看详情") + "</a></p>"));
	}

	/** ?u=USERID: the inviter's name and the mobile an invitee types in when registering. */
	private void invite(HttpExchange ex) throws IOException {
		Backend.User u = mBackend.user(query(ex, "u"));
		if (u == null) {
			send(ex, 404, "text/html; charset=utf-8", page("邀请无效", "<p>邀请人不存在。</p>"));
			return;
		}
		send(ex, 200, "text/html; charset=utf-8", page((u.name.equals("") ? "你的好友" : u.name) + "邀请你一起收集糖块",
				"<p>锁屏就能赚糖块，100块糖可兑换1元。</p>\n<p>注册时填写邀请人手机号：" + html(u.mobile) + "</p>"));
	}
}
