// Stand-in for the XMS app's backend (the JSON API that com.jalrirel.xms.net.NetManager calls under SERVER + "/api"),
// for MobSMS's verification codes (/api/sms/code.json prints the code instead of texting it, /api/sms/check.json),
// for the OSS credential server (GET /oss) and for the Aliyun OSS bucket "gzxms" addressed path-style
// (PUT/GET /gzxms/<key>, also used by the MediaService stand-in), plus placeholder pictures (GET /img/<name>.png).
// Listens on 127.0.0.1 only; all state lives in memory, starting from /xmsserver/data.json on the class path
// ("{root}" in that file becomes this server's root URL), with the placeholder update package /xmsserver/xms.apk
// in the bucket at the version's download URL.
package xmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
	private static final int PAGE_SIZE = 10; // SysConfig.PAGE_SIZE
	private static final String[] PUBLIC_USER_KEYS = {"id", "nick_name", "avatar_url", "sex", "sign", "level", "exp", "point"};
	private static final String[] OWN_USER_KEYS = {"id", "nick_name", "avatar_url", "sex", "sign", "level", "exp", "point",
			"user_tel", "contact_name", "contact_tel", "user_addr", "invite_code"};

	private final HttpServer http;
	private final Map<String, List<JSONObject>> tables = new HashMap<>(); // 表名 → 行（data.json 的各数组）
	private final Map<String, Set<String>> rels = new HashMap<>(); // "praise|collect:<表>:<id>"、"follow:<被关注者>"、"task:<id>" → 用户id
	private final Map<String, Integer> progress = new HashMap<>(); // "<用户id>:<任务kind>" → 完成次数
	private final Map<String, String> tokens = new HashMap<>(); // token → 用户id
	private final Map<String, String> codes = new HashMap<>(); // 手机号 → 短信验证码
	private final Map<String, byte[]> objects = new HashMap<>(); // OSS key → 内容
	private final Random random = new Random();
	private JSONObject conf;
	private int seq = 1000;
	private int result; // 本次请求的 result / msg（签到重复时 201）
	private String msg;

	private interface Fn {
		Object apply(JSONObject o) throws Exception;
	}

	private static class Fail extends Exception {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		JSONObject d = new JSONObject(new String(StubServer.class.getResourceAsStream("/xmsserver/data.json").readAllBytes(),
				StandardCharsets.UTF_8).replace("{root}", root()));
		for (Iterator<String> it = d.keys(); it.hasNext(); ) {
			String k = it.next();
			JSONArray a = d.optJSONArray(k);
			for (int i = 0; a != null && i < a.length(); i++)
				t(k).add(a.getJSONObject(i));
		}
		conf = d.getJSONObject("conf");
		JSONObject r = d.getJSONObject("rel"), pr = d.getJSONObject("progress");
		for (Iterator<String> it = r.keys(); it.hasNext(); ) {
			String k = it.next();
			for (int i = 0; i < r.getJSONArray(k).length(); i++)
				rel(k).add(r.getJSONArray(k).getString(i));
		}
		for (Iterator<String> it = pr.keys(); it.hasNext(); ) {
			String k = it.next();
			progress.put(k, pr.getInt(k));
		}
		objects.put(URI.create(conf.getJSONObject("version").getString("download_url")).getPath(), // 新版本下载
				StubServer.class.getResourceAsStream("/xmsserver/xms.apk").readAllBytes());
		http.createContext("/", this::serve);
		http.start();
	}

	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String root() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).root());
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/api/")) {
				Map<String, String> p = new HashMap<>();
				parse(ex.getRequestURI().getRawQuery(), p);
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
				send(ex, 200, "application/json; charset=utf-8", api(path.substring(4), p).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/oss")) {
				// The same fixed credentials come back on every request and never change, unlike
				// an STS credential server, which gets new temporary keys from STS for each grant.
				send(ex, 200, "application/json", new JSONObject().put("StatusCode", 200).put("AccessKeyId", "STS.stub")
						.put("AccessKeySecret", "stub-secret").put("SecurityToken", "stub-token")
						.put("Expiration", "2099-12-31T23:59:59Z").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/gzxms/") && ex.getRequestMethod().equals("PUT")) {
				// Any PUT is stored without checking the request's signature, unlike OSS, which
				// refuses a request whose signature does not match. The Content-Type sent with the
				// upload is not kept either.
				byte[] body = ex.getRequestBody().readAllBytes();
				objects.put(path, body);
				StringBuilder md5 = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(body))
					md5.append(String.format("%02X", b));
				ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
				ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
				send(ex, 200, null, new byte[0]);
			} else if (objects.containsKey(path)) {
				// The type is guessed from the key's name, whereas OSS returns the Content-Type
				// stored with the object at upload. The request method is not checked here, so a
				// DELETE or POST to a stored key gets the content back with 200 and the object
				// stays; OSS deletes the object on DELETE.
				String type = URLConnection.guessContentTypeFromName(path);
				send(ex, 200, type == null ? "application/octet-stream" : type, objects.get(path));
			} else if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path));
			} else {
				// A missing path, including a missing bucket key, gets a plain-text 404, unlike
				// OSS, which answers a missing key with an XML NoSuchKey error.
				send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** k=v&k=v，宽松解析：坏的百分号编码保留原文；全角＋还原为+ */
	private static void parse(String s, Map<String, String> p) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8").replace('＋', '+');
		} catch (Exception e) {
			return s;
		}
	}

	/** 纯色占位 PNG（颜色由名字决定） */
	private static byte[] png(String name) throws IOException {
		int w = 160, h = 120, rgb = name.hashCode() | 0x808080, line = 1 + w * 3;
		byte[] raw = new byte[h * line];
		for (int i = 0; i < raw.length; i++)
			raw[i] = i % line == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((i % line - 1) % 3)));
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- API

	private JSONObject api(String path, Map<String, String> p) throws Exception {
		result = 200;
		msg = "成功";
		Object data;
		try {
			data = call(path, p);
		} catch (Fail f) {
			result = f.code;
			msg = f.getMessage();
			data = new JSONObject();
		}
		return new JSONObject().put("result", result).put("msg", msg).put("data", data);
	}

	private Object call(String path, Map<String, String> p) throws Exception {
		JSONObject asker = user(p);
		String uid = asker == null ? "" : asker.getString("id");
		Predicate<JSONObject> mix = a -> a.optInt("is_mix") == 1, post = a -> a.optInt("is_mix") == 0;
		switch (path) {
		// ---- 短信验证码、账号
		case "/sms/code.json": {
			String phone = s(p, "phone");
			if (phone.isEmpty())
				throw new Fail(400, "请输入手机号");
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(phone, code);
			System.out.println("[SMS] to " + phone + ": your code is " + code);
			return new JSONObject();
		}
		case "/sms/check.json":
			checkCode(p, "phone", false);
			return new JSONObject();
		case "/user/login/reg.json": {
			String tel = s(p, "user_tel");
			if (tel.isEmpty() || s(p, "user_pwd").isEmpty())
				throw new Fail(400, "请输入手机号和密码");
			if (find("user", "user_tel", tel) != null)
				throw new Fail(400, "该手机号已注册");
			checkCode(p, "user_tel", true);
			return login(newUser("用户" + tel.substring(Math.max(0, tel.length() - 4))).put("user_tel", tel).put("user_pwd", s(p, "user_pwd")));
		}
		case "/user/verify/find_pwd.json": {
			JSONObject u = need("user", "user_tel", s(p, "user_tel"), "该手机号未注册");
			if (s(p, "user_pwd").isEmpty())
				throw new Fail(400, "请输入新密码");
			checkCode(p, "user_tel", true);
			u.put("user_pwd", s(p, "user_pwd"));
			return new JSONObject();
		}
		case "/user/login/check.json": {
			JSONObject u = find("user", "user_tel", s(p, "user_tel"));
			if (u == null || !u.optString("user_pwd").equals(s(p, "user_pwd")))
				throw new Fail(400, "手机号或密码错误");
			return login(u);
		}
		case "/user/login/check_qq.json": {
			String openId = s(p, "open_id"), type = s(p, "type");
			if (openId.isEmpty())
				throw new Fail(400, "授权失败");
			for (JSONObject u : t("user"))
				if (openId.equals(u.optString("open_id")) && type.equals(u.optString("open_type")))
					return login(u);
			String site = type.equals("11") ? "QQ" : type.equals("2") ? "微信" : "微博";
			return login(newUser(site + "用户" + (seq + 1)).put("open_id", openId).put("open_type", type));
		}
		case "/user/login/logout.json":
			me(p);
			tokens.remove(s(p, "token"));
			return new JSONObject();
		case "/user/info/my/info.json":
			return userJson(me(p), asker);
		case "/user/info/edit.json":
		case "/user/info/edit_ext.json": {
			JSONObject me = me(p);
			if (p.containsKey("nick_name") && s(p, "nick_name").trim().isEmpty())
				throw new Fail(400, "昵称不能为空");
			for (String k : new String[]{"avatar_url", "nick_name", "sign", "contact_name", "contact_tel", "user_addr"})
				if (p.containsKey(k))
					me.put(k, s(p, k));
			if (p.containsKey("sex"))
				me.put("sex", i(p, "sex"));
			return new JSONObject();
		}
		case "/user/version.json":
			return conf.getJSONObject("version");

		// ---- 用户主页、关注
		case "/user/info/get.json": {
			JSONObject u = need("user", "id", s(p, "user_id"), "用户不存在");
			return userJson(u, asker).put("articleList", arts(articles(post.and(a -> a.optString("user_id").equals(s(p, "user_id")))), uid));
		}
		case "/user/info/attention.json":
		case "/user/info/cancel_attention.json": {
			JSONObject me = me(p), u = need("user", "id", s(p, "attention_id"), "用户不存在");
			if (u == me)
				throw new Fail(400, "不能关注自己");
			if (path.contains("cancel"))
				rel("follow:" + u.getString("id")).remove(uid);
			else if (rel("follow:" + u.getString("id")).add(uid))
				notify(u.getString("id"), me, 5, uid, "新粉丝", me.optString("nick_name") + " 关注了你");
			return new JSONObject();
		}
		case "/user/info/attention_tags.json":
		case "/user/info/cancel_attention_tags.json":
			me(p);
			if (path.contains("cancel"))
				rel("tag:" + s(p, "attention_id")).remove(uid);
			else
				rel("tag:" + s(p, "attention_id")).add(uid);
			return new JSONObject();
		case "/user/info/my/attention_list.json":
			me(p);
			return new JSONObject().put("atsUserList", arr(page(where("user", u -> rel("follow:" + u.optString("id")).contains(uid)), p), this::userRow));
		case "/user/info/my/fans_list.json":
			me(p);
			return new JSONObject().put("atsUserList", arr(page(where("user", u -> rel("follow:" + uid).contains(u.optString("id"))), p), this::userRow));

		// ---- 首页、文章、标签、搜索
		case "/article/info/home.json": {
			JSONObject ads = new JSONObject();
			for (String[] k : new String[][]{{"adImgUrl", "img_url"}, {"adTitle", "title"}, {"adType", "type"}, {"adUrl", "url"}}) {
				JSONArray a = new JSONArray();
				for (JSONObject ad : i(p, "begin") == 0 ? t("advert") : Collections.<JSONObject>emptyList())
					a.put(ad.optString(k[1]));
				ads.put(k[0], a);
			}
			return new JSONObject().put("advertList", ads).put("articleList", arts(page(articles(mix), p), uid));
		}
		case "/article/info/home_hot.json": {
			int type = i(p, "type");
			List<JSONObject> l = articles(a -> type != 1 || a.optInt("is_top") == 1);
			if (type == 2)
				l.sort(Comparator.comparingInt(a -> -rel("praise:article:" + a.optString("id")).size()));
			if (type == 3)
				l.sort(Comparator.comparingInt(a -> -comments("article", a.optString("id")).size()));
			return new JSONObject().put("articleList", arts(page(l, p), uid));
		}
		case "/search/keyword/article_tags.json":
			return new JSONObject().put("articleList", arts(page(articles(a -> a.optString("art_tags").contains(s(p, "tags"))), p), uid));
		case "/tag/hot_article.json":
		case "/tag/article.json":
		case "/tag/hot_item.json":
		case "/tag/item.json":
			return new JSONObject().put("tagList", new JSONArray(where(path.contains("item") ? "goods_tag" : "article_tag",
					g -> !path.contains("hot") || g.optInt("hot") == 1)));
		case "/article/mix_article.json":
		case "/article/article.json":
		case "/article/refresh_comment.json": {
			JSONObject a = need("article", "id", s(p, "article_id"), "文章不存在");
			List<JSONObject> cs = comments("article", a.getString("id"));
			if (path.contains("refresh"))
				return new JSONObject().put("commentList", arr(page(cs, p), c -> comment(c, uid)));
			JSONObject r = new JSONObject().put("article", art(a, uid));
			if (path.contains("mix"))
				return r.put("goodsList", arr(goodsOf(a), g -> goods(g, uid))).put("commentList", arr(cs, c -> comment(c, uid)));
			return r.put("comment", arr(cs, c -> comment(c, uid)));
		}
		case "/article/put_comment.json":
			putComment("article", need("article", "id", s(p, "article_id"), "文章不存在"), p, me(p));
			return new JSONObject();
		case "/article/collect.json":
		case "/article/cancel_collect.json":
		case "/shoucang/shoucang_article.json":
		case "/shoucang/cancel_shoucang_article.json":
		case "/article/praise_comment.json":
		case "/article/cancel_praise_comment.json":
		case "/goods/collect.json":
		case "/goods/cancel_collect.json":
		case "/shoucang/shoucang_goods.json":
		case "/shoucang/cancel_shoucang_goods.json":
		case "/goods/praise_comment.json":
		case "/goods/cancel_praise_comment.json": {
			// collect = 点赞(is_praise)，shoucang = 收藏(is_collect)，praise_comment = 评论点赞；collect_id 为对象 id
			JSONObject me = me(p);
			String table = path.contains("comment") ? "comment" : path.contains("goods") ? "goods" : "article";
			JSONObject o = need(table, "id", s(p, "collect_id"), "内容不存在");
			String key = (path.startsWith("/shoucang") ? "collect:" : "praise:") + table + ":" + o.getString("id");
			if (path.contains("cancel"))
				rel(key).remove(uid);
			else if (rel(key).add(uid) && key.startsWith("praise")) {
				step(me, "praise");
				if (table.equals("article") && post.test(o))
					notify(o.optString("user_id"), me, 3, o.getString("id"), "收到点赞", me.optString("nick_name") + " 赞了你的帖子《" + o.optString("art_title") + "》");
				if (table.equals("comment"))
					notify(o.optString("user_id"), me, o.optString("kind").equals("goods") ? 7 : 4, o.optString("obj_id"), "收到点赞",
							me.optString("nick_name") + " 赞了你的评论：" + o.optString("content"));
			}
			return new JSONObject();
		}
		case "/article/put.json": {
			JSONObject me = me(p), c = find("circle", "id", s(p, "circle_id"));
			if (s(p, "art_title").trim().isEmpty() && s(p, "art_content").trim().isEmpty())
				throw new Fail(400, "内容不能为空");
			if (c == null || c.optInt("board_id") != 6)
				throw new Fail(400, "该版块不能发帖");
			JSONArray imgs = new JSONArray();
			for (String img : s(p, "img_list").split(","))
				if (!img.trim().isEmpty())
					imgs.put(img.split(";")[0].trim());
			t("article").add(new JSONObject().put("id", next()).put("is_mix", 0).put("is_top", 0).put("user_id", uid)
					.put("board_id", 6).put("circle_id", c.getInt("id")).put("art_title", s(p, "art_title"))
					.put("art_tags", s(p, "art_tags")).put("art_content", s(p, "art_content")).put("img_url_list", imgs)
					.put("art_cover_url", imgs.length() > 0 ? imgs.getString(0) : "").put("update_dt", now()));
			step(me, "publish");
			return new JSONObject();
		}
		case "/article/del.json": {
			me(p);
			JSONObject a = need("article", "id", s(p, "article_id"), "帖子不存在");
			if (!a.optString("user_id").equals(uid))
				throw new Fail(400, "只能删除自己的帖子");
			t("article").remove(a);
			t("comment").removeIf(c -> c.optString("kind").equals("article") && c.optString("obj_id").equals(a.optString("id")));
			return new JSONObject();
		}
		case "/search/keyword/home.json":
		case "/search/keyword/type.json": {
			// home：各栏都给；type：1 文章 2 帖子 3 用户 4 商品，其余栏为 null
			int type = path.contains("type") ? i(p, "type") : 0;
			String kw = s(p, "keyword").trim().toLowerCase();
			Predicate<JSONObject> hit = o -> (o.optString("art_title") + " " + o.optString("art_tags") + " " + o.optString("art_content")
					+ " " + o.optString("title") + " " + o.optString("nick_name")).toLowerCase().contains(kw);
			return new JSONObject()
					.put("articleList", type == 0 || type == 1 ? arts(page(articles(mix.and(hit)), p), uid) : JSONObject.NULL)
					.put("userList", type == 0 || type == 3 ? arr(page(where("user", hit), p), u -> userJson(u, asker)) : JSONObject.NULL)
					.put("goodsList", type == 0 || type == 4 ? arr(page(where("goods", hit), p), g -> goods(g, uid)) : JSONObject.NULL)
					.put("userArticleList", type == 0 || type == 2 ? arts(page(articles(post.and(hit)), p), uid) : JSONObject.NULL);
		}

		// ---- 版块、圈子
		case "/board/all.json":
			return new JSONObject().put("boardList", new JSONArray(t("board")));
		case "/circle/all.json":
			return new JSONObject().put("circleList", new JSONArray(where("circle", c -> c.optString("board_id").equals(s(p, "board_id")))))
					.put("articleList", arts(page(articles(a -> a.optString("board_id").equals(s(p, "board_id"))), p), uid));
		case "/circle/circle.json":
			return new JSONObject().put("articleList", arts(page(articles(a -> a.optString("circle_id").equals(s(p, "circle_id"))), p), uid));

		// ---- 商城
		case "/goods/home.json":
			return arr(page(t("goods"), p), g -> goods(g, uid));
		case "/search/keyword/goods_tags.json": {
			// condition_type：1 推荐(原序) 2 新品 3 收藏最多 4 价格从低到高
			List<JSONObject> l = where("goods", g -> g.optString("tags").contains(s(p, "tags")));
			int type = i(p, "condition_type");
			if (type == 2)
				l.sort(Comparator.comparing((JSONObject g) -> g.optString("insert_dt")).reversed());
			if (type == 3)
				l.sort(Comparator.comparingInt(g -> -rel("collect:goods:" + g.optString("id")).size()));
			if (type == 4)
				l.sort(Comparator.comparingDouble(g -> g.optDouble("dis_price")));
			return new JSONObject().put("goodsList", arr(page(l, p), g -> goods(g, uid)));
		}
		case "/goods/goods.json":
			return new JSONObject().put("goods", new JSONArray().put(goods(need("goods", "id", s(p, "goods_id"), "商品不存在"), uid)));
		case "/goods/refresh_comment.json": {
			List<JSONObject> cs = comments("goods", need("goods", "id", s(p, "goods_id"), "商品不存在").getString("id"));
			Collections.reverse(cs);
			return arr(page(cs, p), c -> comment(c, uid));
		}
		case "/goods/put_comment.json":
			putComment("goods", need("goods", "id", s(p, "goods_id"), "商品不存在"), p, me(p));
			return new JSONObject();

		// ---- 我的
		case "/user/info/my/article_list.json":
			me(p);
			return new JSONObject().put("article", arts(page(articles(post.and(a -> a.optString("user_id").equals(uid))), p), uid));
		case "/shoucang/shoucang_list.json":
			me(p);
			return new JSONObject()
					.put("articleList", arts(page(articles(mix.and(a -> has("collect:article:" + a.optString("id"), uid) == 1)), p), uid))
					.put("userArticleList", arts(page(articles(post.and(a -> has("collect:article:" + a.optString("id"), uid) == 1)), p), uid))
					.put("goodsList", arr(page(where("goods", g -> has("collect:goods:" + g.optString("id"), uid) == 1), p), g -> goods(g, uid)));
		case "/user/info/my/comment_list.json": {
			me(p);
			List<JSONObject> l = where("comment", c -> c.optString("user_id").equals(uid));
			Collections.reverse(l);
			return new JSONObject().put("commentList", arr(page(l, p), c -> {
				JSONObject o = find(c.optString("kind"), "id", c.optString("obj_id"));
				return new JSONObject().put("type", c.optString("kind").equals("goods") ? 3 : mix.test(o) ? 1 : 2)
						.put("obj_id", c.optString("obj_id")).put("content", c.optString("content"))
						.put("title", o.optString("art_title", o.optString("title"))).put("update_dt", c.optString("update_dt"));
			}));
		}

		// ---- 积分：签到、任务、礼品、邀请、分享、举报
		case "/user/sign.json": {
			JSONObject me = me(p);
			String today = now().substring(0, 10);
			if (where("sign", g -> g.optString("user_id").equals(uid) && g.optString("insert_dt").startsWith(today)).isEmpty()) {
				int point = conf.optInt("sign_point");
				t("sign").add(new JSONObject().put("user_id", uid).put("insert_dt", now()).put("sign_title", "签到成功")
						.put("sign_content", "获得" + point + "积分"));
				addPoint(me, point);
				step(me, "sign");
			} else {
				result = 201;
				msg = "今天已经签到过了";
			}
			return new JSONObject().put("signList", new JSONArray(where("sign",
					g -> g.optString("user_id").equals(uid) && g.optString("insert_dt").startsWith(today.substring(0, 7)))));
		}
		case "/user/task/get_task.json":
		case "/user/task/pick_task.json": {
			JSONObject me = me(p);
			if (path.contains("pick")) {
				JSONObject task = need("task", "task_id", s(p, "task_id"), "任务不存在");
				int state = taskState(task, uid);
				if (state != 1)
					throw new Fail(400, state == 2 ? "奖励已领取" : "任务尚未完成");
				rel("task:" + task.optString("task_id")).add(uid);
				addPoint(me, task.optInt("point"));
			}
			return new JSONObject().put("user_point", me.optInt("point")).put("user_task_list", arr(t("task"),
					k -> copy(k).put("task_count", Math.min(done(uid, k), k.optInt("count"))).put("is_complete", taskState(k, uid))));
		}
		case "/gift/info/get_list.json":
			return new JSONObject().put("giftList", new JSONArray(page(t("gift"), p)));
		case "/gift/info/get_gift.json":
			return new JSONObject().put("gift", need("gift", "id", s(p, "gift_id"), "礼品不存在"));
		case "/gift/info/pick_gift.json": {
			JSONObject me = me(p), g = need("gift", "id", s(p, "gift_id"), "礼品不存在");
			if (g.optInt("stock") <= 0)
				throw new Fail(400, "库存不足");
			if (me.optInt("point") < g.optInt("price"))
				throw new Fail(400, "积分不足");
			me.put("point", me.optInt("point") - g.optInt("price"));
			g.put("stock", g.optInt("stock") - 1);
			t("apply").add(new JSONObject().put("user_id", uid).put("gift_id", g.getString("id")).put("status", 0).put("update_dt", now()));
			return new JSONObject();
		}
		case "/gift/info/user_apply.json": {
			me(p);
			List<JSONObject> l = where("apply", a -> a.optString("user_id").equals(uid));
			Collections.reverse(l);
			return new JSONObject().put("giftList", arr(page(l, p),
					a -> copy(find("gift", "id", a.optString("gift_id"))).put("status", a.optInt("status")).put("update_dt", a.optString("update_dt"))));
		}
		case "/user/invite/get_code.json":
			return new JSONObject().put("invite_code", me(p).optString("invite_code"));
		case "/user/invite/put_code.json": {
			JSONObject me = me(p), friend = find("user", "invite_code", s(p, "invite_code").trim());
			if (friend == null)
				throw new Fail(400, "邀请码不存在");
			if (friend == me)
				throw new Fail(400, "不能输入自己的邀请码");
			if (!me.optString("invited_by").isEmpty())
				throw new Fail(400, "您已经输入过邀请码");
			me.put("invited_by", friend.getString("id"));
			addPoint(me, conf.optInt("invite_point"));
			addPoint(friend, conf.optInt("invite_point"));
			step(friend, "invite");
			return new JSONObject();
		}
		case "/share/put.json":
			step(me(p), "share");
			t("share").add(new JSONObject().put("user_id", uid).put("type", i(p, "type")).put("update_dt", now()));
			return new JSONObject();
		case "/share/tipoff.json":
			me(p);
			if (s(p, "tipoff_content").trim().isEmpty())
				throw new Fail(400, "请填写举报原因");
			t("report").add(new JSONObject().put("user_id", uid).put("tipoff_id", s(p, "tipoff_id"))
					.put("tipoff_content", s(p, "tipoff_content")).put("type", i(p, "type")).put("update_dt", now()));
			return new JSONObject();

		// ---- 消息
		case "/message/user_message.json": {
			me(p);
			List<JSONObject> l = where("message", m -> m.optString("user_id").equals(uid));
			Collections.reverse(l);
			return new JSONObject().put("userMessageList", new JSONArray(l)).put("systemMessageList", new JSONArray(t("sys_message")));
		}
		case "/message/read_message.json":
			me(p);
			for (JSONObject m : where("message", m -> m.optString("user_id").equals(uid) && m.optString("msg_id").equals(s(p, "msg_id"))))
				m.put("status", 1);
			return new JSONObject();
		case "/message/del_all_message.json":
			me(p);
			t("message").removeIf(m -> m.optString("user_id").equals(uid));
			return new JSONObject();
		default:
			throw new Fail(404, "接口不存在：" + path);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String s(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	private static int i(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(s(p, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String next() {
		return String.valueOf(++seq);
	}

	private static JSONObject copy(JSONObject o) throws Exception {
		return new JSONObject(o.toString());
	}

	private List<JSONObject> t(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	private Set<String> rel(String key) {
		return rels.computeIfAbsent(key, k -> new LinkedHashSet<>());
	}

	private int has(String key, String uid) {
		return rel(key).contains(uid) ? 1 : 0;
	}

	private JSONObject find(String table, String key, String value) {
		for (JSONObject o : t(table))
			if (!value.isEmpty() && value.equals(o.optString(key)))
				return o;
		return null;
	}

	private JSONObject need(String table, String key, String value, String msg) throws Fail {
		JSONObject o = find(table, key, value);
		if (o == null)
			throw new Fail(400, msg);
		return o;
	}

	private List<JSONObject> where(String table, Predicate<JSONObject> f) {
		return t(table).stream().filter(f).collect(Collectors.toList());
	}

	/** begin 为页号，每页 PAGE_SIZE 条 */
	private static List<JSONObject> page(List<JSONObject> l, Map<String, String> p) {
		int from = Math.min(l.size(), Math.max(0, i(p, "begin")) * PAGE_SIZE);
		return l.subList(from, Math.min(l.size(), from + PAGE_SIZE));
	}

	private static JSONArray arr(List<JSONObject> l, Fn f) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : l)
			a.put(f.apply(o));
		return a;
	}

	private JSONObject user(Map<String, String> p) {
		String id = tokens.get(s(p, "token"));
		return id == null ? null : find("user", "id", id);
	}

	private JSONObject me(Map<String, String> p) throws Fail {
		JSONObject u = user(p);
		if (u == null)
			throw new Fail(401, "请先登录");
		return u;
	}

	private void checkCode(Map<String, String> p, String phoneKey, boolean use) throws Fail {
		String phone = s(p, phoneKey);
		if (s(p, "code").isEmpty() || !s(p, "code").equals(codes.get(phone)))
			throw new Fail(400, "验证码错误");
		if (use)
			codes.remove(phone);
	}

	private JSONObject newUser(String nick) throws Exception {
		String id = next();
		JSONObject u = new JSONObject().put("id", id).put("nick_name", nick).put("avatar_url", root() + "/img/avatar.png")
				.put("sex", 1).put("sign", "").put("level", 1).put("exp", 0).put("point", 0).put("contact_name", "")
				.put("contact_tel", "").put("user_addr", "").put("invite_code", "XM" + id);
		t("user").add(u);
		return u;
	}

	private JSONObject login(JSONObject u) throws Exception {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.getString("id"));
		return userJson(u, u).put("token", token);
	}

	/** 用户 U：自己看自己时多给手机号、联系信息、邀请码 */
	private JSONObject userJson(JSONObject u, JSONObject asker) throws Exception {
		String id = u.getString("id");
		JSONObject o = new JSONObject();
		for (String k : u == asker ? OWN_USER_KEYS : PUBLIC_USER_KEYS)
			o.put(k, u.opt(k));
		return o.put("user_id", id).put("user_point", u.optInt("point"))
				.put("attention_count", where("user", x -> rel("follow:" + x.optString("id")).contains(id)).size())
				.put("fans_count", rel("follow:" + id).size())
				.put("is_attention", asker == null ? 0 : has("follow:" + id, asker.getString("id")))
				.put("message_count", where("message", m -> m.optString("user_id").equals(id) && m.optInt("status") == 0).size());
	}

	/** 关注/粉丝行 UI */
	private Object userRow(JSONObject u) throws Exception {
		return new JSONObject().put("id", u.getString("id")).put("user_id", u.getString("id")).put("nick_name", u.optString("nick_name"))
				.put("avatar_url", u.optString("avatar_url")).put("level", u.optInt("level")).put("sex", u.optInt("sex"));
	}

	private void addPoint(JSONObject u, int n) throws Exception {
		int level = Math.max(1, u.optInt("level")), exp = u.optInt("exp") + n;
		for (; level < 10 && exp >= 100 * level * level; level++) // 与 StringUtils.getCorrectExpMax 一致
			exp -= 100 * level * level;
		u.put("point", u.optInt("point") + n).put("exp", exp).put("level", level);
	}

	private void step(JSONObject u, String kind) {
		progress.merge(u.optString("id") + ":" + kind, 1, Integer::sum);
	}

	private int done(String uid, JSONObject task) {
		return progress.getOrDefault(uid + ":" + task.optString("kind"), 0);
	}

	/** 0 未完成，1 可领取，2 已领取 */
	private int taskState(JSONObject task, String uid) {
		return has("task:" + task.optString("task_id"), uid) == 1 ? 2 : done(uid, task) >= task.optInt("count") ? 1 : 0;
	}

	private void notify(String to, JSONObject from, int type, String key, String title, String content) throws Exception {
		if (find("user", "id", to) == null || to.equals(from.getString("id")))
			return;
		String id = next();
		t("message").add(new JSONObject().put("msg_id", id).put("id", id).put("user_id", to).put("type", type).put("status", 0)
				.put("key", key).put("title", title).put("content", content).put("img_url", from.optString("avatar_url")).put("update_dt", now()));
	}

	/** 文章按 update_dt 从新到旧 */
	private List<JSONObject> articles(Predicate<JSONObject> f) {
		List<JSONObject> l = where("article", f);
		l.sort(Comparator.comparing((JSONObject a) -> a.optString("update_dt")).reversed());
		return l;
	}

	private JSONArray arts(List<JSONObject> l, String uid) throws Exception {
		return arr(l, a -> art(a, uid));
	}

	/** 文章 A：计数、is_praise/is_collect、作者快照 */
	private JSONObject art(JSONObject a, String uid) throws Exception {
		String id = a.getString("id");
		JSONObject o = copy(a).put("praise_count", rel("praise:article:" + id).size()).put("comment_count", comments("article", id).size())
				.put("is_praise", has("praise:article:" + id, uid)).put("is_collect", has("collect:article:" + id, uid))
				.put("ishave_goods", goodsOf(a).isEmpty() ? 0 : 1);
		return author(o, a.optString("user_id"));
	}

	private JSONObject author(JSONObject o, String userId) throws Exception {
		JSONObject u = find("user", "id", userId);
		for (String k : new String[]{"nick_name", "avatar_url", "level", "sex"})
			o.put(k, u == null ? null : u.opt(k));
		return o;
	}

	private List<JSONObject> goodsOf(JSONObject a) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray ids = a.optJSONArray("goods_ids");
		for (int i = 0; ids != null && i < ids.length(); i++)
			if (find("goods", "id", ids.optString(i)) != null)
				l.add(find("goods", "id", ids.optString(i)));
		return l;
	}

	/** 商品 G：openi_id 为 open_iid 的别名 */
	private JSONObject goods(JSONObject g, String uid) throws Exception {
		String id = g.getString("id");
		return copy(g).put("openi_id", g.optString("open_iid")).put("praise_count", rel("praise:goods:" + id).size())
				.put("comment_count", comments("goods", id).size()).put("is_praise", has("praise:goods:" + id, uid))
				.put("is_collect", has("collect:goods:" + id, uid));
	}

	/** kind = "article" | "goods"，按楼层 */
	private List<JSONObject> comments(String kind, String objId) {
		return where("comment", c -> c.optString("kind").equals(kind) && c.optString("obj_id").equals(objId));
	}

	/** 评论 C */
	private JSONObject comment(JSONObject c, String uid) throws Exception {
		String id = c.getString("id");
		JSONObject a = c.optString("kind").equals("article") ? find("article", "id", c.optString("obj_id")) : null;
		JSONObject o = copy(c).put("article_id", c.optString("obj_id")).put("is_lock", 0)
				.put("is_lz", a != null && a.optString("user_id").equals(c.optString("user_id")) ? 1 : 0)
				.put("is_praise", has("praise:comment:" + id, uid)).put("praise_count", rel("praise:comment:" + id).size());
		return author(o, c.optString("user_id"));
	}

	private void putComment(String kind, JSONObject obj, Map<String, String> p, JSONObject me) throws Exception {
		String content = s(p, "content").trim(), objId = obj.getString("id"), replyTo = s(p, "reply_user_id");
		if (content.isEmpty())
			throw new Fail(400, "评论内容不能为空");
		List<JSONObject> old = comments(kind, objId);
		JSONObject c = new JSONObject().put("id", next()).put("kind", kind).put("obj_id", objId).put("user_id", me.getString("id"))
				.put("content", content).put("floor", old.size() + 1).put("update_dt", now());
		boolean reply = !s(p, "reply_nick_name").isEmpty();
		if (reply) {
			c.put("reply_nick_name", s(p, "reply_nick_name")).put("reply_content", s(p, "reply_content")).put("reply_user_id", replyTo);
			for (JSONObject o : old)
				if (o.optString("user_id").equals(replyTo) && o.optString("content").equals(s(p, "reply_content")))
					c.put("reply_floor", o.optInt("floor"));
			notify(replyTo, me, kind.equals("goods") ? 6 : 2, objId, "新回复", me.optString("nick_name") + " 回复了你：" + content);
		}
		if (kind.equals("article") && obj.optInt("is_mix") == 0 && !(reply && replyTo.equals(obj.optString("user_id"))))
			notify(obj.optString("user_id"), me, 1, objId, "新评论", me.optString("nick_name") + " 评论了你的帖子：" + content);
		t("comment").add(c);
		step(me, "comment");
	}
}
