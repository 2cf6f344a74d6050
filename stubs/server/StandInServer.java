// Stand-in for the app's backend (xcgg/*_api.php and the uploads host), which can't be had.
// Keeps users, sessions, projects, logs, pictures and versions in memory, seeded from stubs/seed.txt.
// Run: java stubs/server/StandInServer.java <seedFile> <keystore.p12>  (HTTPS 127.0.0.1:443 for the api; files also on HTTP 127.0.0.1:80)

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	static final String UP = "http://uploads.decoration.example/";
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static class User { int uid; String name, pwd, real, type, face; }
	static class Plan { int id, foreman; List<Integer> team = new ArrayList<>(); String image, community, consumer, address; }
	static class Item { int id, plan, worker, days, status, percent; String phase, name, desc; LocalDate start; }
	static class Log { int id, progress, uid, status, percent; String time, reason, content;
		List<Pic> files = new ArrayList<>(); List<Comment> comments = new ArrayList<>(); }
	static class Pic { int id; String name, desc; Map<Integer, Integer> likes = new LinkedHashMap<>(); } // uid -> zan id
	static class Comment { int id, log, uid; String time, content; }
	record Version(int code, String name, int force, String content) {}
	static class ApiErr extends RuntimeException { final int code; ApiErr(int c, String m) { super(m); code = c; } }

	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<String, Integer> sessions = new HashMap<>();
	static final Map<Integer, Plan> plans = new LinkedHashMap<>();
	static final Map<Integer, Item> items = new LinkedHashMap<>();
	static final Map<Integer, Log> logs = new LinkedHashMap<>();
	static final List<Version> versions = new ArrayList<>();
	static final List<Map<String, String>> appLogs = new ArrayList<>();
	static final Map<String, byte[]> store = new HashMap<>(); // served files by path
	static final long START = System.currentTimeMillis();
	static int seq, nextLog = 1, nextPic = 1, nextComment = 1, nextZan = 1, colour;

	public static void main(String[] args) throws Exception {
		seed(Path.of(args[0]));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) { ks.load(in, "changeit".toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", StandInServer::handle);
		https.createContext("/", StandInServer::handle);
		http.start();
		https.start();
		System.out.println("StandInServer ready");
		System.out.flush();
	}

	// ---------- seed ----------

	static void seed(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String kind = line.substring(0, line.indexOf('|'));
			int n = switch (kind) { case "user" -> 7; case "plan", "log" -> 8; case "item" -> 11; case "file" -> 6; case "comment" -> 5; default -> 5; };
			String[] f = line.split("\\|", n);
			switch (kind) {
				case "user" -> { User u = new User(); u.uid = num(f[1]); u.name = f[2]; u.pwd = f[3]; u.real = f[4]; u.type = f[5]; u.face = f[6];
					users.put(u.uid, u);
					if (!u.face.isEmpty()) saveFace(u.face, solid(160, 160, "png")); }
				case "plan" -> { Plan p = new Plan(); p.id = num(f[1]); p.foreman = num(f[2]);
					for (String t : f[3].split(",")) if (!t.isBlank()) p.team.add(num(t));
					p.image = f[4]; p.community = f[5]; p.consumer = f[6]; p.address = f[7];
					plans.put(p.id, p); store.put(p.image, solid(320, 200, ext(p.image))); }
				case "item" -> { Item it = new Item(); it.id = num(f[1]); it.plan = num(f[2]); it.phase = f[3]; it.name = f[4]; it.worker = num(f[5]);
					it.start = LocalDate.parse(f[6]); it.days = num(f[7]); it.status = num(f[8]); it.percent = num(f[9]); it.desc = f[10];
					items.put(it.id, it);
					Matcher m = Pattern.compile("src=\"" + Pattern.quote(UP) + "([^\"]+)\"").matcher(it.desc);
					while (m.find()) store.putIfAbsent(m.group(1), solid(320, 240, ext(m.group(1)))); }
				case "log" -> { Log l = new Log(); l.id = num(f[1]); l.progress = num(f[2]); l.uid = items.get(l.progress).worker;
					l.status = num(f[3]); l.percent = num(f[4]); l.time = f[5]; l.reason = f[6]; l.content = f[7];
					logs.put(l.id, l); nextLog = Math.max(nextLog, l.id + 1); }
				case "file" -> { Pic p = new Pic(); p.id = num(f[1]); p.name = f[3]; p.desc = f[5];
					for (String t : f[4].split(",")) if (!t.isBlank()) p.likes.put(num(t), nextZan++);
					logs.get(num(f[2])).files.add(p); nextPic = Math.max(nextPic, p.id + 1);
					byte[] full = solid(640, 480, ext(p.name));
					store.put(p.name.replace("_tiny", ""), full); store.put(p.name, scaled(full, ext(p.name), 160, 160, false)); }
				case "comment" -> { Comment c = new Comment(); c.id = nextComment++; c.log = num(f[1]); c.uid = num(f[2]); c.time = f[3]; c.content = f[4];
					logs.get(c.log).comments.add(c); }
				case "version" -> { Version v = new Version(num(f[1]), f[2], num(f[3]), f[4]); versions.add(v);
					store.put("apk/DecorationManager" + v.name() + ".apk", ("PK\3\4 stand-in APK " + v.name() + "\n").repeat(512).getBytes(StandardCharsets.UTF_8)); }
				default -> throw new IOException("unknown seed line: " + line);
			}
		}
	}

	// ---------- HTTP ----------

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Matcher m = Pattern.compile("/xcgg/(worker|foreman|user)_api\\.php").matcher(path);
			if (m.matches() && !(ex instanceof HttpsExchange)) { send(ex, 403, "text/plain", "https only".getBytes()); return; } // the api takes https alone
			if ("POST".equals(ex.getRequestMethod()) && m.matches()) {
				Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String body;
				synchronized (StandInServer.class) {
					try {
						body = "{\"errcode\":0,\"msg\":\"ok\",\"result\":" + json(api(m.group(1), p)) + "}";
					} catch (ApiErr e) {
						body = "{\"errcode\":" + e.code + ",\"msg\":" + json(e.getMessage()) + ",\"result\":\"\"}";
					} catch (RuntimeException e) {
						e.printStackTrace();
						body = "{\"errcode\":1,\"msg\":" + json("参数错误: " + e) + ",\"result\":\"\"}";
					}
				}
				send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			byte[] data;
			synchronized (StandInServer.class) { data = store.get(path.substring(1)); }
			if (data == null || !"GET".equals(ex.getRequestMethod())) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
			String e = ext(path);
			send(ex, 200, switch (e) { case "jpg", "jpeg" -> "image/jpeg"; case "png", "gif", "bmp" -> "image/" + e;
				case "apk" -> "application/vnd.android.package-archive"; default -> "application/octet-stream"; }, data);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	// ---------- API ----------

	static Object api(String file, Map<String, String> p) {
		String method = p.getOrDefault("api_method", "");
		if (file.equals("user") && method.equals("login")) return login(p);
		if (file.equals("user") && method.equals("app_log")) {
			appLogs.add(p);
			System.err.println("app_log: " + p.getOrDefault("msg", "").lines().findFirst().orElse(""));
			// 收到的报告存为 app_log/<n>.log（n 从 1 起），GET 可取回
			StringBuilder r = new StringBuilder();
			for (String k : List.of("type", "phone_model", "client_version", "system_version", "msg"))
				r.append(k).append('=').append(p.getOrDefault(k, "")).append('\n');
			store.put("app_log/" + appLogs.size() + ".log", r.toString().getBytes(StandardCharsets.UTF_8));
			return "";
		}
		Integer uid = sessions.get(p.get("session_id"));
		if (uid == null) throw new ApiErr(10002, "登录失效");
		User me = users.get(uid);
		switch (file + "." + method) {
			// ----- worker -----
			case "worker.get_task_list": {
				List<Object> out = new ArrayList<>();
				for (Plan pl : plans.values()) {
					List<Item> mine = itemsOf(pl.id, uid);
					if (!pl.team.contains(uid) && mine.isEmpty()) continue;
					out.add(m("plan_id", pl.id, "proj_id", pl.id, "address", pl.address,
							// 进行中 counts status 2 only, as TaskDetailedActivity counts it on return; a delayed item counts as unwork
							"unwork", mine.stream().filter(i -> i.status == 1 || i.status == 4).count(),
							"working", mine.stream().filter(i -> i.status == 2).count(),
							"finish", mine.stream().filter(i -> i.status == 3).count(), "image", pl.image));
				}
				return out;
			}
			case "worker.get_task_by_id": {
				List<Object> out = new ArrayList<>();
				for (Item it : itemsOf(num(p.get("plan_id")), uid))
					out.add(m("phase_name", it.phase, "progress_id", it.id, "progress_name", it.name,
							"task_time", range(it.start, end(it), "yyyy.MM.dd", "-", "MM.dd"), "status", it.status, "percent", it.percent));
				return out;
			}
			case "worker.start_plan_progress": {
				Item it = item(p);
				if (it.status == 1) it.status = 2;
				return "";
			}
			case "worker.plan_progress_desc":
				return m("detail", item(p).desc);
			case "worker.upload_img": {
				String ext = p.getOrDefault("ext", "").replace(".", "");
				String name = uniq() + "." + (ext.isEmpty() ? "jpg" : ext);
				store.put("plan_log/temp/" + name, base64(p.get("img")));
				return name;
			}
			case "worker.add_daily_log": {
				Item it = item(p);
				List<String> imgs = split(p.get("imgs"), ";"), descs = descs(p.get("describe"));
				for (String t : imgs) temp(t);
				Log l = new Log();
				l.id = nextLog++; l.progress = it.id; l.uid = uid; l.time = LocalDateTime.now().format(TIME);
				setLog(l, it, p);
				for (int i = 0; i < imgs.size(); i++) l.files.add(promote(imgs.get(i), uid, at(descs, i)));
				logs.put(l.id, l);
				return "";
			}
			case "worker.save_log": {
				Log l = logs.get(num(p.get("log_id")));
				if (l == null || l.uid != uid) throw new ApiErr(1, "日志不存在");
				Item it = items.get(l.progress);
				List<String> imgs = split(p.get("imgs"), ";"), descs = descs(p.get("desc"));
				for (String t : imgs) if (find(l, t) == null) temp(t);
				List<Pic> files = new ArrayList<>();
				for (int i = 0; i < imgs.size(); i++) {
					Pic old = find(l, imgs.get(i));
					if (old != null) { old.desc = at(descs, i); files.add(old); }
					else files.add(promote(imgs.get(i), uid, at(descs, i)));
				}
				for (Pic f : l.files) if (!files.contains(f)) { store.remove(f.name); store.remove(f.name.replace("_tiny", "")); }
				l.files = files;
				setLog(l, it, p);
				return "";
			}
			case "worker.get_log_list": {
				String kw = p.getOrDefault("keywords", "").trim();
				List<Object> out = new ArrayList<>();
				for (Log l : newest()) {
					Item it = items.get(l.progress);
					if (l.uid != uid || !(l.content.contains(kw) || it.name.contains(kw))) continue;
					Plan pl = plans.get(it.plan);
					List<Object> files = new ArrayList<>();
					for (Pic f : l.files) files.add(m("id", f.id, "file_name", f.name, "desc", f.desc, "num", f.likes.size()));
					out.add(m("progress_id", it.id, "plan_id", it.plan, "percent", l.percent, "add_time", l.time, "content", l.content,
							"progress_name", it.name, "community_name", pl.community, "consumer_address", pl.consumer,
							"delay_reason", l.reason, "log_id", l.id, "status", l.status, "files", files));
				}
				return paged(out, p, "pageSize");
			}
			case "worker.get_message_list": {
				List<Object> out = new ArrayList<>();
				for (Comment c : messages(uid)) {
					if (out.stream().anyMatch(o -> ((Map<?, ?>) o).get("logid").equals(c.log))) continue; // latest per log
					Log l = logs.get(c.log);
					User cu = users.get(c.uid);
					out.add(m("logid", l.id, "title", title(l), "lastmessage", c.content, "comm_time", c.time, "lastuname", cu.real,
							"img", cu.face.isEmpty() ? "" : UP + "user/face/" + thumb(cu.face)));
				}
				return paged(out, p, "pageSize");
			}
			case "worker.read_news": {
				List<Object> out = new ArrayList<>();
				for (Comment c : messages(uid))
					out.add(m("comment_id", c.id, "logid", c.log, "title", title(logs.get(c.log)), "comment", c.content, "comm_time", c.time, "status", 0, "confirm", 0));
				return paged(out, p, "pageSize");
			}
			case "worker.view_message": {
				Log l = logs.get(num(p.get("log_id")));
				if (l == null) throw new ApiErr(1, "日志不存在");
				Item it = items.get(l.progress);
				List<Object> files = new ArrayList<>();
				for (Pic f : l.files) files.add(m("id", f.id, "file_name", f.name, "desc", f.desc, "zan_num", f.likes.size()));
				return m("data", m("log_content", List.of(m("log_id", l.id, "plan_id", it.plan, "status", l.status, "percent", l.percent,
								"content", l.content, "add_time", l.time, "progress_name", it.name, "real_name", users.get(l.uid).real)),
						"log_attch", files, "comment", comments(l)));
			}
			// ----- foreman -----
			case "foreman.get_proj_list": {
				List<Object> out = new ArrayList<>();
				boolean legacy = !p.containsKey("pageIndex");
				for (Plan pl : myPlans(uid)) {
					List<Item> all = itemsOf(pl.id, 0);
					LocalDate s = all.stream().map(i -> i.start).min(Comparator.naturalOrder()).orElse(LocalDate.now());
					LocalDate e = all.stream().map(StandInServer::end).max(Comparator.naturalOrder()).orElse(s);
					out.add(m("plan_id", pl.id, "proj_id", pl.id, "address", pl.address, "image", pl.image,
							"sum_percent", all.stream().mapToInt(i -> i.percent).sum(), "sum_plan", Math.max(1, all.size()),
							"task_time", range(s, e, "yyyy.MM.dd", "-", "MM.dd")));
				}
				return legacy ? out : paged(out, p, "pageSize");
			}
			case "foreman.get_proj_team": {
				List<Object> out = new ArrayList<>();
				boolean legacy = !p.containsKey("pageIndex");
				for (Plan pl : myPlans(uid)) out.add(m("plan_id", pl.id, "proj_id", pl.id, "address", pl.address, "image", pl.image));
				return legacy ? out : paged(out, p, "pageSize");
			}
			case "foreman.get_plan_progress":
			case "foreman.plan_progress_info": {
				boolean info = method.equals("plan_progress_info");
				List<Item> all = itemsOf(plan(p).id, 0);
				Map<String, List<Item>> phases = new LinkedHashMap<>();
				for (Item it : all) phases.computeIfAbsent(it.phase, k -> new ArrayList<>()).add(it);
				List<Object> out = new ArrayList<>();
				phases.forEach((name, list) -> {
					List<Object> prog = new ArrayList<>();
					for (Item it : list) prog.add(info ? m("progress_name", it.name, "time", range(it.start, end(it), "yyyy-MM-dd", "~", "MM-dd"),
							"days", it.days, "percent", it.percent) : m("progress_name", it.name, "percent", it.percent));
					out.add(m("phase_name", name, "percent", list.stream().mapToInt(i -> i.percent).sum() / list.size(), "progress", prog));
				});
				if (!info) return out;
				LocalDate s = all.stream().map(i -> i.start).min(Comparator.naturalOrder()).orElse(LocalDate.now());
				LocalDate e = all.stream().map(StandInServer::end).max(Comparator.naturalOrder()).orElse(s);
				return m("proj", ChronoUnit.DAYS.between(s, e) + 1, "progress", out);
			}
			case "foreman.get_team_info": {
				int plan = plan(p).id;
				List<Object> out = new ArrayList<>();
				for (Log l : newest()) {
					Item it = items.get(l.progress);
					if (it.plan != plan) continue;
					List<Object> files = new ArrayList<>();
					for (Pic f : l.files) files.add(m("file_id", f.id, "file_name", f.name, "desc", f.desc,
							"zan_id", f.likes.containsKey(uid) ? String.valueOf(f.likes.get(uid)) : ""));
					out.add(m("progress_id", it.id, "progress_name", it.name, "progress_uid", l.uid, "real_name", users.get(l.uid).real,
							"log_id", l.id, "status", l.status, "percent", l.percent, "content", l.content, "log_time", l.time,
							"file", files, "comment", comments(l)));
				}
				return paged(out, p, p.containsKey("pageSzie") ? "pageSzie" : "pageSize");
			}
			case "foreman.relay_progress_list":
			case "foreman.relay_plan_list": {
				List<Object> out = new ArrayList<>();
				for (Log l : newest()) {
					Item it = items.get(l.progress);
					Plan pl = plans.get(it.plan);
					if (l.status != 4 || pl.foreman != uid) continue;
					User w = users.get(l.uid);
					Map<String, Object> r = m("progress_name", it.name, "address", pl.address, "plan_time", range(it.start, end(it), "yyyy.MM.dd", "-", "MM.dd"),
							"delay_time", l.time, "user_name", w.real, "delay_reason", l.reason);
					if (method.equals("relay_progress_list")) r.put("img", w.face);
					out.add(r);
				}
				return out;
			}
			case "foreman.comment": {
				Log l = logs.get(num(p.get("log_id")));
				if (l == null) throw new ApiErr(1, "日志不存在");
				String text = p.getOrDefault("comment", "");
				if (text.isBlank()) throw new ApiErr(1, "评论内容不能为空");
				Comment c = new Comment();
				c.id = nextComment++; c.log = l.id; c.uid = uid; c.time = LocalDateTime.now().format(TIME); c.content = text;
				l.comments.add(c);
				return "";
			}
			case "foreman.file_zan": {
				int id = num(p.get("file_id"));
				Pic f = logs.values().stream().flatMap(l -> l.files.stream()).filter(x -> x.id == id).findFirst()
						.orElseThrow(() -> new ApiErr(1, "图片不存在"));
				if (num(p.get("status")) == 1) f.likes.putIfAbsent(uid, nextZan++);
				else f.likes.remove(uid);
				return "";
			}
			// ----- user -----
			case "user.user_center":
				return m("real_name", me.real, "img", me.face);
			case "user.upload_img": {
				String name = uniq() + ".png";
				saveFace(name, base64(p.get("img")));
				return name;
			}
			case "user.save_img": {
				String img = p.getOrDefault("img", "");
				if (!store.containsKey("user/face/" + img)) throw new ApiErr(1, "头像不存在");
				me.face = img;
				return "";
			}
			case "user.change_pwd": {
				if (!me.pwd.equals(p.get("old_password"))) throw new ApiErr(1, "原密码错误");
				String pwd = p.getOrDefault("password", "");
				if (pwd.isEmpty()) throw new ApiErr(1, "新密码不能为空");
				me.pwd = pwd;
				return "";
			}
			case "user.detect_version": {
				int code = p.containsKey("versionCode") ? num(p.get("versionCode")) : 0;
				Version v = versions.stream().filter(x -> x.code() > code).max(Comparator.comparingInt(Version::code)).orElse(null);
				return v == null ? m("state", false) : m("state", true, "version_info", m("content", v.content(), "versionName", v.name(), "is_force", v.force()));
			}
			case "user.logout":
				sessions.remove(p.get("session_id"));
				return "";
			default:
				throw new ApiErr(1, "未知接口: " + file + "_api.php " + method);
		}
	}

	static Object login(Map<String, String> p) {
		User u = users.values().stream().filter(x -> x.name.equals(p.get("user_name")) && x.pwd.equals(p.get("password")))
				.findFirst().orElseThrow(() -> new ApiErr(1, "用户名或密码错误"));
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.uid);
		return m("session_id", sid, "uid", u.uid, "real_name", u.real, "user_type", u.type, "user_img", u.face, "user_name", u.name);
	}

	// ---------- model helpers ----------

	static Item item(Map<String, String> p) {
		Item it = items.get(num(p.get("progress_id")));
		if (it == null) throw new ApiErr(1, "任务不存在");
		return it;
	}

	static Plan plan(Map<String, String> p) {
		Plan pl = plans.get(num(p.get("plan_id")));
		if (pl == null) throw new ApiErr(1, "项目不存在");
		return pl;
	}

	/** items of a plan, of one worker (or all when worker is 0) */
	static List<Item> itemsOf(int plan, int worker) {
		return items.values().stream().filter(i -> i.plan == plan && (worker == 0 || i.worker == worker)).toList();
	}

	static List<Plan> myPlans(int foreman) {
		return plans.values().stream().filter(pl -> pl.foreman == foreman).toList();
	}

	static List<Log> newest() {
		List<Log> l = new ArrayList<>(logs.values());
		Collections.reverse(l);
		return l;
	}

	/** comments by others on the worker's own logs, newest first */
	static List<Comment> messages(int uid) {
		List<Comment> out = new ArrayList<>();
		for (Log l : logs.values()) if (l.uid == uid) for (Comment c : l.comments) if (c.uid != uid) out.add(c);
		out.sort(Comparator.comparingInt((Comment c) -> c.id).reversed());
		return out;
	}

	static List<Object> comments(Log l) {
		List<Object> out = new ArrayList<>();
		for (Comment c : l.comments) out.add(m("log_id", l.id, "real_name", users.get(c.uid).real, "content", c.content, "ctime", c.time, "uid", c.uid));
		return out;
	}

	static String title(Log l) {
		Item it = items.get(l.progress);
		return it.name + "(" + plans.get(it.plan).address + ")";
	}

	static void setLog(Log l, Item it, Map<String, String> p) {
		l.content = p.getOrDefault("content", "");
		l.reason = p.getOrDefault("reason", "");
		l.status = num(p.get("status"));
		l.percent = num(p.get("percent"));
		it.status = l.status;
		it.percent = l.percent;
	}

	static Pic find(Log l, String name) {
		return l.files.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
	}

	static byte[] temp(String name) {
		byte[] b = store.get("plan_log/temp/" + name);
		if (b == null) throw new ApiErr(1, "图片不存在: " + name);
		return b;
	}

	/** temp upload -> plan_log/<uid>/<n>_tiny.<ext> + plan_log/<uid>/<n>.<ext> */
	static Pic promote(String tempName, int uid, String desc) {
		byte[] b = temp(tempName);
		String e = tempName.contains(".") ? ext(tempName) : "jpg", base = "plan_log/" + uid + "/" + uniq();
		store.put(base + "." + e, b);
		store.put(base + "_tiny." + e, scaled(b, e, 160, 160, false));
		Pic f = new Pic();
		f.id = nextPic++; f.name = base + "_tiny." + e; f.desc = desc;
		return f;
	}

	static void saveFace(String name, byte[] png) {
		store.put("user/face/" + name, png);
		store.put("user/face/" + thumb(name), scaled(png, "png", 80, 80, true));
	}

	static String thumb(String name) {
		int i = name.lastIndexOf('.');
		return i < 0 ? name + "_80x80" : name.substring(0, i) + "_80x80" + name.substring(i);
	}

	static LocalDate end(Item it) { return it.start.plusDays(Math.max(1, it.days) - 1); }

	static String range(LocalDate s, LocalDate e, String first, String sep, String second) {
		return s.format(DateTimeFormatter.ofPattern(first)) + sep + e.format(DateTimeFormatter.ofPattern(second));
	}

	static Map<String, Object> paged(List<Object> all, Map<String, String> p, String sizeKey) {
		int index = Math.max(1, p.containsKey("pageIndex") ? num(p.get("pageIndex")) : 1);
		int size = Math.max(1, p.containsKey(sizeKey) ? num(p.get(sizeKey)) : 10);
		int from = Math.min(all.size(), (index - 1) * size), to = Math.min(all.size(), from + size);
		return m("total", all.size(), "data", new ArrayList<>(all.subList(from, to)));
	}

	// ---------- small helpers ----------

	static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { throw new ApiErr(1, "参数错误: " + s); }
	}

	static List<String> split(String s, String sep) {
		List<String> out = new ArrayList<>();
		if (s == null) return out;
		for (String x : s.split(Pattern.quote(sep))) if (!x.isEmpty()) out.add(x);
		return out;
	}

	/** A photo's description stays with its photo: "#describe;" follows each, empty ones included. */
	static List<String> descs(String s) {
		return s == null ? List.of() : List.of(s.split(Pattern.quote("#describe;")));
	}

	static String at(List<String> l, int i) { return i < l.size() ? l.get(i) : ""; }

	static String uniq() { return Long.toString(START, 36) + Long.toString(++seq, 36); }

	static String ext(String name) { return name.substring(name.lastIndexOf('.') + 1).toLowerCase(); }

	static byte[] base64(String s) {
		try { return Base64.getMimeDecoder().decode(s == null ? "" : s); } catch (IllegalArgumentException e) { throw new ApiErr(1, "图片数据错误"); }
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
		return out;
	}

	// ---------- pictures ----------

	static String format(String ext) { return ext.equals("jpeg") || ext.equals("jpg") ? "jpg" : ImageIO.getImageWritersBySuffix(ext).hasNext() ? ext : "png"; }

	static byte[] solid(int w, int h, String ext) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((colour++ * 0.618034f) % 1f, 0.5f, 0.9f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return write(im, ext);
	}

	/** a scaled copy: exactly w x h, or fitted within it; the bytes as they are if not a picture */
	static byte[] scaled(byte[] src, String ext, int w, int h, boolean exact) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(src));
			if (im == null) return src.clone();
			if (!exact) {
				double s = Math.min(1, Math.min((double) w / im.getWidth(), (double) h / im.getHeight()));
				w = Math.max(1, (int) (im.getWidth() * s));
				h = Math.max(1, (int) (im.getHeight() * s));
			}
			BufferedImage out = new BufferedImage(w, h, format(ext).equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(im, 0, 0, w, h, null);
			g.dispose();
			return write(out, ext);
		} catch (IOException e) {
			return src.clone();
		}
	}

	static byte[] write(BufferedImage im, String ext) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(im, format(ext), o);
			return o.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---------- JSON writer (ASCII only: every non-ASCII char \\u-escaped) ----------

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	static void json(StringBuilder b, Object o) {
		if (o == null) b.append("null");
		else if (o instanceof Map<?, ?> map) {
			b.append('{');
			int n = 0;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (n++ > 0) b.append(',');
				json(b, String.valueOf(e.getKey()));
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection<?> c) {
			b.append('[');
			int n = 0;
			for (Object x : c) { if (n++ > 0) b.append(','); json(b, x); }
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else {
			b.append('"');
			for (char ch : o.toString().toCharArray()) {
				switch (ch) {
					case '"' -> b.append("\\\"");
					case '\\' -> b.append("\\\\");
					case '\n' -> b.append("\\n");
					case '\r' -> b.append("\\r");
					case '\t' -> b.append("\\t");
					default -> { if (ch < 0x20 || ch > 0x7e) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch); }
				}
			}
			b.append('"');
		}
	}
}
