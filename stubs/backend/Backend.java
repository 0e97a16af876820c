/*
 * Stand-in for the app's own backend server: the work behind the Thrift services "ComApi"
 * (getInfo with a {'t':CODE,'c':[{...}]} request) and "AdvertUtil". Users, the income ledger,
 * withdrawals, messages and teams are kept in memory; adverts, exam questions and the app config
 * come from the seed files.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorranix.util.AdvertUtil;
import com.dorranix.util.ComApi;
import com.dorranix.util.Result;

public class Backend implements ComApi.Iface, AdvertUtil.Iface {

	/** Levels from the first (E) to the last (X). */
	private static final String LEVELS = "EDCBAX";

	static class User {
		String id, imei = "", devid = "", channel = "", mobile = "", passwd = "", name = "", avatar = "", sex = "",
				interest = "", occupation = "", birthday = "", payid = "", thirdkey = "", level = "", inviter = "";
		boolean device, exam, rule, task;
		int linked;
	}

	/** One credit in the income ledger. */
	static class Entry {
		String user, category, keyword, date;
		int amount;
	}

	/** An install (1), open (2), share (6) or InMobi open (10) of an advert. */
	static class Act {
		String user, adid, infrom, date;
		int type;
	}

	/** Daily check-ins of an opened app. */
	static class Signup {
		String user, adid, infrom, time;
		int times;
	}

	static class Withdrawal {
		String user, typedesc, status, token, account, time;
		int money;
	}

	static class Msg {
		String id, to, from, title, content, crttime;
		int status;
		boolean pushed;
	}

	private final String mWebBase;
	private final Map<String, JSONObject> mAdverts = new LinkedHashMap<String, JSONObject>();
	private final JSONObject mSlots;
	private final JSONObject mConfig;
	private final JSONArray mQuestions;
	private String mLastModify;

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final List<Entry> mLedger = new ArrayList<Entry>();
	private final List<Act> mActs = new ArrayList<Act>();
	private final List<Signup> mSignups = new ArrayList<Signup>();
	private final List<Withdrawal> mWithdrawals = new ArrayList<Withdrawal>();
	private final List<Msg> mMessages = new ArrayList<Msg>();
	private final Map<String, Integer> mBudgetUsed = new HashMap<String, Integer>();
	private final List<JSONObject> mEventLogs = new ArrayList<JSONObject>();
	private int mNextUser = 200001, mNextMessage = 1, mLinks;

	/**
	 * Reads the seed files; webBase ("http://127.0.0.1:8090") is put before seed URLs that start
	 * with "/".
	 */
	public Backend(Path seed, String webBase) throws IOException, JSONException {
		mWebBase = webBase;
		JSONObject adverts = read(seed.resolve("adverts.json"));
		JSONArray list = adverts.getJSONArray("adverts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject ad = list.getJSONObject(i);
			mAdverts.put(ad.getString("adId"), ad);
		}
		mSlots = adverts.getJSONObject("slots");
		mConfig = read(seed.resolve("appconfig.json"));
		mQuestions = read(seed.resolve("questions.json")).getJSONArray("qslist");
		mLastModify = now();
	}

	static JSONObject read(Path file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	/** ComApi: one request text in, {status, message} out; never throws. */
	@Override
	public synchronized Result getInfo(String request) {
		try {
			JSONObject req = new JSONObject(request);
			JSONArray c = req.optJSONArray("c");
			if (c == null) {
				c = new JSONArray();
			}
			JSONObject p = c.optJSONObject(0);
			return handle(req.getInt("t"), p != null ? p : new JSONObject(), c);
		} catch (Exception e) {
			return new Result(1, "请求格式错误");
		}
	}

	private Result handle(int t, JSONObject p, JSONArray c) throws JSONException {
		switch (t) {
			case 1001:
				return advertDetail(p.optString("adid"));
			case 1003:
				return ok(new JSONObject().put("adlist", advertList(mAdverts.keySet())));
			case 1007:
				return ok(mLastModify);
			case 1009:
				return slotList(p.optString("keyid"));
			case 2001:
				return findUser(p.optString("userkey"));
			case 2004:
				return updateUser(p);
			case 2007:
				return login(p);
			case 2008:
				return addDevice(p.optString("imei"), p.optString("channelid"));
			case 2009:
				return collegeStep(p);
			case 2010:
				return messages(p.optString("userid"), p.optInt("status"), false);
			case 2011:
				return setMessages(p.optString("msgids"), p.optInt("status"));
			case 2013:
				return team(p.optString("userid"));
			case 2014:
				return register(p);
			case 2015:
				return remind(p);
			case 2017:
				return dropChild(p.optString("userid"));
			case 2018:
				return messages(p.optString("userid"), 0, true);
			case 3001:
				return incomeSummary(p);
			case 3002:
				return history(p.optString("userid"), "install");
			case 3003:
				return dayDetail(p, "install");
			case 3004:
				return history(p.optString("userid"), "share");
			case 3005:
				return dayDetail(p, "share");
			case 3006:
				return history(p.optString("userid"), "flip");
			case 3007:
				return history(p.optString("userid"), "umbrella");
			case 3008:
				return history(p.optString("userid"), "other");
			case 3009:
				return dayDetail(p, "other");
			case 3011:
				return addIncome(p);
			case 3012:
				return withdraw(p);
			case 3013:
				return actions(p.optString("userid"), p.optInt("acttype"));
			case 3014:
				return history(p.optString("userid"), null);
			case 3015:
				return withdrawals(p.optString("userid"));
			case 3016:
				return shareList(p);
			case 4002:
				return questions();
			case 4003:
				for (int i = 0; i < c.length(); i++) {
					mEventLogs.add(c.getJSONObject(i));
				}
				return ok("succeed");
		}
		return new Result(1, "未知的请求");
	}

	/* ---------------------------------------- AdvertUtil: the payloads of the comapi twins */

	@Override
	public synchronized Result adDetail(String adid) {
		return call(1001, "{'adid':" + JSONObject.quote(adid) + "}");
	}

	@Override
	public synchronized Result taskList(String userid, short page) {
		try {
			List<String> ids = new ArrayList<String>();
			for (JSONObject ad : mAdverts.values()) {
				String adid = ad.getString("adId");
				if (ad.getInt("adType") == 2 && ad.getInt("adIncome") > 100 && ad.getDouble("adPkgSize") <= 30
						&& act(userid, adid, 2, null) == null) {
					ids.add(adid);
				}
			}
			return ok(new JSONObject().put("adlist", advertList(ids)));
		} catch (Exception e) {
			return new Result(1, "请求格式错误");
		}
	}

	@Override
	public synchronized Result adList(String keyid, short page) {
		return call(mSlots.has(keyid) ? 1009 : 1003, "{'keyid':" + JSONObject.quote(keyid) + "}");
	}

	@Override
	public synchronized Result taskDone(String userid, String adid) {
		return call(3011, "{'userid':" + JSONObject.quote(userid) + ",'type':2,'income':0,'keyword':"
				+ JSONObject.quote(adid) + ",'infrom':1}");
	}

	@Override
	public synchronized Result taskDoneList(String userid) {
		return call(3013, "{'userid':" + JSONObject.quote(userid) + ",'acttype':2}");
	}

	@Override
	public synchronized Result setAdPkgName(String adid, String pkgname) {
		try {
			JSONObject ad = mAdverts.get(adid);
			if (ad == null) {
				return new Result(1001, "广告不存在");
			}
			ad.put("adPackname", pkgname);
			mLastModify = now();
			return ok("succeed");
		} catch (Exception e) {
			return new Result(1, "请求格式错误");
		}
	}

	@Override
	public synchronized Result getLastModify() {
		return ok(mLastModify);
	}

	private Result call(int t, String params) {
		try {
			return handle(t, new JSONObject(params), new JSONArray());
		} catch (Exception e) {
			return new Result(1, "请求格式错误");
		}
	}

	/* ---------------------------------------------------------------------------- adverts */

	private Result advertDetail(String adid) throws JSONException {
		if (!mAdverts.containsKey(adid)) {
			return new Result(1001, "广告不存在");
		}
		return ok(new JSONObject().put("advert", advertList(Collections.singleton(adid))));
	}

	private Result slotList(String keyid) throws JSONException {
		JSONArray slot = mSlots.optJSONArray(keyid);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; slot != null && i < slot.length(); i++) {
			ids.add(slot.getString(i));
		}
		return ok(new JSONObject().put("adlist", advertList(ids)));
	}

	/** Every advert key as text, with today's used budget and seed paths made full URLs. */
	private JSONArray advertList(Iterable<String> ids) throws JSONException {
		JSONArray list = new JSONArray();
		for (String adid : ids) {
			JSONObject ad = mAdverts.get(adid);
			if (ad == null) {
				continue;
			}
			JSONObject json = new JSONObject();
			Iterator<String> keys = ad.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				json.put(key, ad.get(key).toString());
			}
			json.put("adUrl", url(ad.getString("adUrl")));
			StringBuilder images = new StringBuilder();
			for (String image : ad.getString("adImages").split(",")) {
				images.append(images.length() > 0 ? "," : "").append(url(image));
			}
			json.put("adImages", images.toString());
			json.put("adYusuanDailyUsed", String.valueOf(budgetUsed(adid)));
			list.put(json);
		}
		return list;
	}

	String url(String value) {
		return value.startsWith("/") ? mWebBase + value : value;
	}

	synchronized JSONObject advert(String adid) {
		return mAdverts.get(adid);
	}

	private int budgetUsed(String adid) {
		Integer used = mBudgetUsed.get(adid + "|" + today());
		return used != null ? used : 0;
	}

	/* ------------------------------------------------------------------- users and accounts */

	synchronized User user(String id) {
		return mUsers.get(id);
	}

	private User byMobile(String mobile) {
		if (mobile.equals("")) {
			return null;
		}
		for (User u : mUsers.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	private User newUser() {
		User u = new User();
		u.id = String.valueOf(mNextUser++);
		mUsers.put(u.id, u);
		return u;
	}

	private Result addDevice(String imei, String channel) {
		for (User u : mUsers.values()) {
			if (u.device && u.imei.equals(imei)) {
				return ok(u.id);
			}
		}
		User u = newUser();
		u.device = true;
		u.imei = imei;
		u.channel = channel;
		return ok(u.id);
	}

	private Result findUser(String userkey) throws JSONException {
		User u = mUsers.get(userkey);
		if (u == null) {
			u = byMobile(userkey);
		}
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		JSONObject config = new JSONObject();
		for (String key : new String[] { "lockIncome", "lockTime", "lockTimes", "examIncome", "ruleIncome",
				"baseIncome", "adNum" }) {
			config.put(key, String.valueOf(mConfig.getInt(key)));
		}
		return ok(new JSONObject().put("user", userJson(u)).put("appconfig", config));
	}

	private JSONObject userJson(User u) throws JSONException {
		User inviter = mUsers.get(u.inviter);
		return new JSONObject().put("userId", u.id).put("userMobile", u.mobile)
				.put("umtelephone", inviter != null ? inviter.mobile : "").put("userName", u.name)
				.put("level", level(u)).put("userImages", u.avatar).put("childs", String.valueOf(teamSize(u)))
				.put("userPayid", u.payid).put("doExam", u.exam ? "1" : "0").put("doTask", u.task ? "1" : "0")
				.put("readRule", u.rule ? "1" : "0").put("birthday", u.birthday)
				.put("occupation", u.occupation.equals("") ? "0" : u.occupation).put("thirdkey", u.thirdkey);
	}

	private Result register(JSONObject p) {
		String mobile = p.optString("mobile").trim();
		if (mobile.equals("") || p.optString("passwd").equals("")) {
			return new Result(1, "手机号和密码不能为空");
		}
		if (byMobile(mobile) != null) {
			return new Result(4001, "该手机号已经注册");
		}
		User inviter = byMobile(p.optString("ummobile").trim());
		if (!p.optString("ummobile").trim().equals("")) {
			String error = inviterError(null, inviter);
			if (error != null) {
				return new Result(4002, error);
			}
		}
		User u = newUser();
		u.mobile = mobile;
		u.passwd = p.optString("passwd").toLowerCase();
		u.name = p.optString("username");
		u.sex = p.optString("sex");
		u.devid = p.optString("devid");
		if (inviter != null) {
			link(u, inviter);
		}
		return ok(u.id);
	}

	private Result login(JSONObject p) throws JSONException {
		User u = byMobile(p.optString("mobile").trim());
		if (u == null) {
			return new Result(2001, "该手机号尚未注册");
		}
		if (!u.passwd.equalsIgnoreCase(p.optString("passwd"))) {
			return new Result(2002, "密码错误");
		}
		u.devid = p.optString("devid");
		return ok(new JSONObject().put("user", userJson(u)));
	}

	/** 2004: only the fields sent non-empty change. */
	private Result updateUser(JSONObject p) {
		User u = mUsers.get(p.optString("userid"));
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		String mobile = p.optString("mobile").trim();
		User other = byMobile(mobile);
		if (other != null && other != u) {
			return new Result(4001, "该手机号已经注册");
		}
		String ummobile = p.optString("ummobile").trim();
		User inviter = byMobile(ummobile);
		if (!ummobile.equals("")) {
			String error = inviterError(u, inviter);
			if (error != null) {
				return new Result(4002, error);
			}
		}
		if (!mobile.equals("")) {
			u.mobile = mobile;
		}
		if (!p.optString("passwd").equals("")) {
			u.passwd = p.optString("passwd").toLowerCase();
		}
		if (!p.optString("avatar").equals("")) {
			u.avatar = p.optString("avatar").substring(p.optString("avatar").lastIndexOf("/") + 1);
		}
		if (!p.optString("accountid").equals("")) {
			u.payid = p.optString("accountid");
		}
		if (inviter != null) {
			link(u, inviter);
		}
		u.name = keep(u.name, p, "username");
		u.imei = keep(u.imei, p, "imei");
		u.thirdkey = keep(u.thirdkey, p, "thirdkey");
		u.sex = keep(u.sex, p, "sex");
		u.interest = keep(u.interest, p, "interest");
		u.occupation = keep(u.occupation, p, "occupation");
		u.birthday = keep(u.birthday, p, "birthday");
		return ok("succeed");
	}

	private static String keep(String value, JSONObject p, String key) {
		return p.optString(key).equals("") ? value : p.optString(key);
	}

	/* ------------------------------------------------------------------------ college, team */

	/** 2009: type 1 exam passed, 3 handbook read, 2 five download tasks done (level E). */
	private Result collegeStep(JSONObject p) {
		User u = mUsers.get(p.optString("userid"));
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		int type = p.optInt("type");
		if (type == 1 && !u.exam) {
			u.exam = true;
			credit(u, "other", "exam", mConfig.optInt("examIncome"));
		} else if (type == 3 && !u.rule) {
			u.rule = true;
			credit(u, "other", "rule", mConfig.optInt("ruleIncome"));
		} else if (type == 2) {
			u.task = true;
			if (u.level.equals("")) {
				u.level = "E";
			}
		}
		return ok("succeed");
	}

	private String inviterError(User u, User inviter) {
		if (inviter == null) {
			return "该邀请人手机号尚未注册";
		}
		if (level(inviter).equals("")) {
			return "该邀请人尚未加入糖果学院";
		}
		for (User a = inviter; a != null; a = mUsers.get(a.inviter)) {
			if (a == u) {
				return "不能邀请自己或自己的伙伴";
			}
		}
		if (u != null && u.inviter.equals(inviter.id)) {
			return null;
		}
		if (children(inviter).size() >= 3) {
			return "邀请人伙伴已满";
		}
		return null;
	}

	private void link(User u, User inviter) {
		if (!u.inviter.equals(inviter.id)) {
			u.inviter = inviter.id;
			u.linked = ++mLinks;
		}
	}

	private List<User> children(User u) {
		List<User> list = new ArrayList<User>();
		for (User c : mUsers.values()) {
			if (c.inviter.equals(u.id)) {
				list.add(c);
			}
		}
		Collections.sort(list, (a, b) -> a.linked - b.linked);
		return list;
	}

	/** Team size, the user included. */
	private int teamSize(User u) {
		int size = 1;
		for (User c : children(u)) {
			size += teamSize(c);
		}
		return size;
	}

	/**
	 * "" until the five tasks are done, then E; D with three partners who all have a level; C
	 * with a team of 13 and each partner's of 4; B with 65 and two partners at C; A with 600 and
	 * three partners at B; X with three partners at A.
	 */
	private String level(User u) {
		if (u.level.equals("")) {
			return "";
		}
		List<User> childs = children(u);
		int[] counts = new int[LEVELS.length()];
		boolean small = false;
		for (User c : childs) {
			int rank = LEVELS.indexOf(level(c));
			for (int i = 0; i <= rank; i++) {
				counts[i]++;
			}
			small |= teamSize(c) < 4;
		}
		int team = teamSize(u);
		int rank = 0;
		if (childs.size() >= 3 && counts[0] >= 3) {
			rank = 1;
			if (team >= 13 && !small) {
				rank = 2;
				if (team >= 65 && counts[2] >= 2) {
					rank = 3;
					if (team >= 600 && counts[3] >= 3) {
						rank = 4;
						if (counts[4] >= 3) {
							rank = 5;
						}
					}
				}
			}
		}
		return String.valueOf(LEVELS.charAt(rank));
	}

	private int vipstep(User u) {
		if (!level(u).equals("")) {
			return 3;
		}
		return u.exam ? 2 : u.rule ? 1 : 0;
	}

	private Result team(String userid) throws JSONException {
		User u = mUsers.get(userid);
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		JSONObject user = new JSONObject().put("childCount", teamSize(u)).put("userLevel", level(u))
				.put("userIncomeUm", sum(u.id, "umbrella", null));
		return ok(new JSONObject().put("user", user).put("childs", nodes(u, 2)));
	}

	private JSONArray nodes(User u, int depth) throws JSONException {
		JSONArray list = new JSONArray();
		if (depth == 0) {
			return list;
		}
		for (User c : children(u)) {
			list.put(new JSONObject().put("userName", c.name).put("userId", c.id).put("childCount", teamSize(c))
					.put("userLevel", level(c)).put("vipstep", vipstep(c)).put("image", c.avatar)
					.put("userIncomeUm", sum(c.id, "umbrella", null)).put("childs", nodes(c, depth - 1)));
		}
		return list;
	}

	/** 2017: the partner leaves its inviter's team. */
	private Result dropChild(String userid) {
		User u = mUsers.get(userid);
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		u.inviter = "";
		return ok("succeed");
	}

	/* ---------------------------------------------------------------------------- messages */

	private void message(String to, String from, String title, String content) {
		Msg m = new Msg();
		m.id = String.valueOf(mNextMessage++);
		m.to = to;
		m.from = from;
		m.title = title;
		m.content = content;
		m.crttime = now();
		mMessages.add(m);
	}

	/**
	 * 2010 status 0: unread; 8: unread and not yet notified (the first returned, which the app
	 * notifies, is then notified); 10: all not deleted.
	 * 2018 (notices): unread withdrawal notices. Newest first.
	 */
	private Result messages(String userid, int status, boolean notices) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			Msg m = mMessages.get(i);
			if (!m.to.equals(userid) || m.status == 2 || (status != 10 && m.status != 0)
					|| (status == 8 && m.pushed) || (notices && !m.from.equals("10000"))) {
				continue;
			}
			if (status == 8 && list.length() == 0) {
				m.pushed = true;
			}
			list.put(new JSONObject().put("id", m.id).put("title", m.title).put("name", m.title)
					.put("content", m.content).put("msgfrom", m.from).put("crttime", m.crttime)
					.put("status", String.valueOf(m.status)));
		}
		return ok(new JSONObject().put("usermessage", list));
	}

	/** 2011: 1 read, 2 deleted. */
	private Result setMessages(String msgids, int status) {
		for (String id : msgids.split(",")) {
			for (Msg m : mMessages) {
				if (m.id.equals(id.trim()) && m.status != 2) {
					m.status = status;
				}
			}
		}
		return ok("succeed");
	}

	private Result remind(JSONObject p) {
		if (!mUsers.containsKey(p.optString("touserid"))) {
			return new Result(2001, "用户不存在");
		}
		message(p.optString("touserid"), p.optString("fromuserid"), p.optString("title"), p.optString("message"));
		return ok("succeed");
	}

	/* ----------------------------------------------------------------- income and actions */

	/** Credits within the advert's daily budget; the ledger keeps only non-zero credits. */
	private void credit(User u, String category, String keyword, int amount) {
		JSONObject ad = mAdverts.get(keyword);
		if (ad != null) {
			int used = budgetUsed(keyword);
			amount = Math.min(amount, ad.optInt("adYusuanDaily") - used);
			if (amount > 0) {
				mBudgetUsed.put(keyword + "|" + today(), used + amount);
			}
		}
		if (amount > 0) {
			Entry e = new Entry();
			e.user = u.id;
			e.category = category;
			e.keyword = keyword;
			e.date = today();
			e.amount = amount;
			mLedger.add(e);
		}
	}

	/** The user's action of that type on the advert (on that day, when date is given). */
	private Act act(String userid, String adid, int type, String date) {
		for (Act a : mActs) {
			if (a.user.equals(userid) && a.adid.equals(adid) && a.type == type && (date == null || a.date.equals(date))) {
				return a;
			}
		}
		return null;
	}

	private void addAct(User u, String adid, int type, String infrom) {
		Act a = new Act();
		a.user = u.id;
		a.adid = adid;
		a.type = type;
		a.infrom = infrom;
		a.date = today();
		mActs.add(a);
	}

	/**
	 * 3011: type 1 install, 2 open, 6 share (once per user and advert), 10 InMobi open (once a
	 * day), 8/9 daily check-in of an opened app, 5 unlock. The amounts are the advert's and the
	 * config's, not the request's; an open sent with income 0 is a download task's (no credit).
	 */
	private Result addIncome(JSONObject p) {
		User u = mUsers.get(p.optString("userid"));
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		int type = p.optInt("type");
		String adid = p.optString("keyword").trim();
		if (type == 5) {
			credit(u, "flip", "flip", mConfig.optInt("lockIncome"));
			return ok("succeed");
		}
		JSONObject ad = mAdverts.get(adid);
		if (ad == null) {
			return new Result(1001, "广告不存在");
		}
		String today = today();
		if (type == 1 || type == 2 || type == 6) {
			if (act(u.id, adid, type, null) != null) {
				return ok("repeat");
			}
			boolean task = type == 2 && (p.optInt("infrom") == 1 || p.optInt("income") == 0);
			addAct(u, adid, type, task ? "1" : "2");
			if (type == 2 && !task) {
				credit(u, "install", adid, ad.optInt("adInsIncome"));
			}
			if (type == 2 && ad.optInt("adSignTimes") > 0) {
				Signup s = new Signup();
				s.user = u.id;
				s.adid = adid;
				s.infrom = task ? "1" : "2";
				s.time = today;
				mSignups.add(s);
			}
			if (type == 6) {
				credit(u, "share", adid, ad.optInt("adSIncome"));
			}
			return ok("succeed");
		}
		if (type == 10) {
			if (act(u.id, adid, 10, today) != null) {
				return ok("repeat");
			}
			addAct(u, adid, 10, "2");
			credit(u, "install", adid, ad.optInt("adInsIncome"));
			return ok("succeed");
		}
		if (type == 8 || type == 9) {
			for (Signup s : mSignups) {
				if (s.user.equals(u.id) && s.adid.equals(adid)) {
					if (s.time.equals(today) || s.times >= ad.optInt("adSignTimes")) {
						return ok("repeat");
					}
					s.times++;
					s.time = today;
					credit(u, "other", adid, ad.optInt(s.infrom.equals("1") ? "adSignIncomeUm" : "adSignIncome"));
					return ok("succeed");
				}
			}
			return new Result(3011, "尚未报名该应用");
		}
		return new Result(1, "未知的收入类型");
	}

	/** 3013: installs, opens and shares (acttype 2: opens only) and the open check-ins. */
	private Result actions(String userid, int acttype) throws JSONException {
		JSONArray actlist = new JSONArray();
		for (Act a : mActs) {
			if (a.user.equals(userid) && (acttype == 2 ? a.type == 2 : a.type != 10)) {
				actlist.put(new JSONObject().put("adid", a.adid).put("type", String.valueOf(a.type))
						.put("infrom", a.infrom).put("memberid", a.user));
			}
		}
		JSONArray signlist = new JSONArray();
		for (Signup s : mSignups) {
			JSONObject ad = mAdverts.get(s.adid);
			if (s.user.equals(userid) && ad != null && s.times < ad.getInt("adSignTimes")) {
				signlist.put(new JSONObject().put("adid", s.adid).put("sigtimes", String.valueOf(s.times))
						.put("time", s.time).put("infrom", s.infrom).put("adlogo", ad.getString("adLogo"))
						.put("adsignincome", ad.get("adSignIncome").toString())
						.put("adsignincomeum", ad.get("adSignIncomeUm").toString())
						.put("adname", ad.getString("adTitle")).put("adpackname", ad.getString("adPackname")));
			}
		}
		return ok(new JSONObject().put("actlist", actlist).put("signlist", signlist));
	}

	/** 3016: the adverts count as shared, without credit. */
	private Result shareList(JSONObject p) {
		User u = mUsers.get(p.optString("userid"));
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		for (String adid : p.optString("adids").split(",")) {
			adid = adid.trim();
			if (mAdverts.containsKey(adid) && act(u.id, adid, 6, null) == null) {
				addAct(u, adid, 6, "2");
			}
		}
		return ok("succeed");
	}

	/** Sum of the user's ledger in a category (null: all) on a day (null: all days). */
	private int sum(String userid, String category, String date) {
		int sum = 0;
		for (Entry e : mLedger) {
			if (e.user.equals(userid) && (category == null || e.category.equals(category))
					&& (date == null || e.date.equals(date))) {
				sum += e.amount;
			}
		}
		return sum;
	}

	private int withdrawn(String userid) {
		int sum = 0;
		for (Withdrawal w : mWithdrawals) {
			if (w.user.equals(userid) && !w.status.equals("2")) {
				sum += w.money;
			}
		}
		return sum;
	}

	private Result incomeSummary(JSONObject p) throws JSONException {
		String userid = p.optString("userid");
		String date = p.optString("date").equals("") ? today() : p.optString("date");
		JSONObject total = new JSONObject()
				.put("current_income", String.valueOf(sum(userid, null, null) - withdrawn(userid)))
				.put("all_income", String.valueOf(sum(userid, null, null)))
				.put("withdraw_income", String.valueOf(withdrawn(userid)))
				.put("download_income", String.valueOf(sum(userid, "install", null)))
				.put("flip_income", String.valueOf(sum(userid, "flip", null)))
				.put("ohter_income", String.valueOf(sum(userid, "other", null)))
				.put("share_income", String.valueOf(sum(userid, "share", null)))
				.put("umbrella_income", String.valueOf(sum(userid, "umbrella", null)));
		JSONObject day = new JSONObject().put("flip", String.valueOf(sum(userid, "flip", date)))
				.put("other", String.valueOf(sum(userid, "other", date)))
				.put("share", String.valueOf(sum(userid, "share", date)))
				.put("install", String.valueOf(sum(userid, "install", date)))
				.put("umbrella", String.valueOf(sum(userid, "umbrella", date)));
		return ok(new JSONObject().put("totalincome", total).put("todayincome", day));
	}

	/** Income by day, newest first: one category (3002-3008) or all of them (3014, key "time"). */
	private Result history(String userid, String category) throws JSONException {
		TreeMap<String, Integer> days = new TreeMap<String, Integer>(Collections.reverseOrder());
		for (Entry e : mLedger) {
			if (e.user.equals(userid) && (category == null || e.category.equals(category))) {
				days.put(e.date, (days.containsKey(e.date) ? days.get(e.date) : 0) + e.amount);
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> day : days.entrySet()) {
			list.put(new JSONObject().put(category == null ? "time" : "date", day.getKey())
					.put("income", String.valueOf(day.getValue())));
		}
		JSONObject message = new JSONObject().put("income_list", list);
		if (category != null) {
			message.put("income_sum", String.valueOf(sum(userid, category, null)));
		}
		return ok(message);
	}

	/** One day of a category by keyword (an advert id, or exam/rule for the college steps). */
	private Result dayDetail(JSONObject p, String category) throws JSONException {
		String userid = p.optString("userid");
		String date = p.optString("date");
		Map<String, int[]> rows = new LinkedHashMap<String, int[]>();
		for (Entry e : mLedger) {
			if (e.user.equals(userid) && e.category.equals(category) && e.date.equals(date)) {
				int[] row = rows.get(e.keyword);
				if (row == null) {
					rows.put(e.keyword, row = new int[2]);
				}
				row[0] += e.amount;
				row[1]++;
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, int[]> row : rows.entrySet()) {
			JSONObject ad = mAdverts.get(row.getKey());
			JSONObject json = new JSONObject().put("keyword", row.getKey())
					.put("income", String.valueOf(row.getValue()[0]))
					.put("adlogo", ad != null ? ad.getString("adLogo") : "")
					.put("adname", ad != null ? ad.getString("adTitle") : "");
			if (category.equals("share")) {
				json.put("actcount", row.getValue()[1]);
			}
			list.put(json);
		}
		return ok(new JSONObject().put("income_list", list));
	}

	/* ------------------------------------------------------------- withdrawals, donations */

	/**
	 * 3012: a withdrawal (pending until the operator settles it) or a donation ('donate':1),
	 * once per token.
	 */
	private Result withdraw(JSONObject p) {
		User u = mUsers.get(p.optString("userid"));
		if (u == null) {
			return new Result(2001, "用户不存在");
		}
		String token = p.optString("token");
		for (Withdrawal w : mWithdrawals) {
			if (w.user.equals(u.id) && !token.equals("") && w.token.equals(token)) {
				return ok("succeed");
			}
		}
		if (!u.passwd.equalsIgnoreCase(p.optString("passwd"))) {
			return new Result(2002, "密码错误");
		}
		boolean donate = p.optInt("donate") == 1;
		int money = p.optInt("money");
		if (money <= 0) {
			return new Result(3012, "请输入正确的糖块数");
		}
		if (money > sum(u.id, null, null) - withdrawn(u.id)) {
			return new Result(3012, "余额不足");
		}
		String account = p.optString("accountid");
		if (!donate && (account.equals("") || u.payid.equals(""))) {
			return new Result(3012, "请先绑定支付宝账户");
		}
		Withdrawal w = new Withdrawal();
		w.user = u.id;
		w.typedesc = donate ? "donate" : "pay";
		w.status = donate ? "0" : "1";
		w.token = token;
		w.account = account;
		w.money = money;
		w.time = now();
		mWithdrawals.add(w);
		return ok("succeed");
	}

	/**
	 * The operator's payout of every pending withdrawal: done ("0") or failed ("2", the candies
	 * go back to the balance), each with a notice message "<0|2>|<money>|<date>".
	 */
	public synchronized void settle(boolean paid) {
		for (Withdrawal w : mWithdrawals) {
			if (w.status.equals("1")) {
				w.status = paid ? "0" : "2";
				message(w.user, "10000", "提现通知", w.status + "|" + w.money + "|" + today());
			}
		}
	}

	/** The advert event counters the app has uploaded (t:4003), in the order they came. */
	public synchronized List<JSONObject> eventLogs() {
		return new ArrayList<JSONObject>(mEventLogs);
	}

	private Result withdrawals(String userid) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = mWithdrawals.size() - 1; i >= 0; i--) {
			Withdrawal w = mWithdrawals.get(i);
			if (w.user.equals(userid)) {
				list.put(new JSONObject().put("status", w.status).put("typedesc", w.typedesc).put("income", w.money)
						.put("time", w.time));
			}
		}
		return ok(new JSONObject().put("income_list", list));
	}

	/* -------------------------------------------------------------------------------- exam */

	private Result questions() throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < mQuestions.length() && i < 6; i++) {
			list.put(mQuestions.get(i));
		}
		return ok(new JSONObject().put("qslist", list));
	}

	/* ------------------------------------------------------------------------------ helpers */

	private static Result ok(Object message) {
		return new Result(0, message.toString());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
