// Stand-in server (not the app's code): the radio & tones JSON API (/api/client/...), the ringtone term suggestions
// (/solr/tones/terms), Twitter's OAuth 1.0a token steps (/oauth/...) and the media these name (/media/...). Answers from
// radio.json and from what earlier requests stored in memory: users, sessions, tastes, favourites, OAuth tokens.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.StandInServer.first;

public final class ApiHandler implements HttpHandler {
	/** Where Twitter sends the browser when the request token named no callback (the app's registered one). */
	private static final String TWITTER_CALLBACK = "http://www.tones.example/complete/twitter/";
	private static final int SKIPS_PER_HOUR = 6;
	private static final String[] KINDS = {"fan", "add", "ban"};
	private static final List<String> ALL = List.of("tracks", "track_artists");

	private final StandInServer s;
	private final Map<Long, Map<String, Object>> stations, artists, albums, tracks, tones, users;
	private final Map<Long, List<Long>> artistTracks = new HashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	/** "s<station>" (the station's own, also changed by callers without a session) or "u<user>:<station>". */
	private final Map<String, List<Set<Long>>> tastes = new HashMap<>();
	private final Map<String, Deque<Long>> history = new HashMap<>();
	private final Map<String, String[]> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Random random = new SecureRandom();

	static final class Fail extends Exception {
		final int status, code;
		final String user;

		Fail(int status, int code, String message) { this(status, code, message, ""); }

		Fail(int status, int code, String message, String user) {
			super(message);
			this.status = status;
			this.code = code;
			this.user = user;
		}
	}

	public ApiHandler(StandInServer s) {
		this.s = s;
		stations = table("stations");
		artists = table("artists");
		albums = table("albums");
		tracks = table("tracks");
		tones = table("ringtones");
		users = table("users");
		for (Map<String, Object> st : stations.values()) st.put("artist_ids", longs(st.get("artist_ids")));
		for (Map.Entry<Long, Map<String, Object>> a : artists.entrySet()) {
			long best = 0, seeds = Long.MAX_VALUE;
			for (Map<String, Object> st : stations.values()) {
				List<Long> ids = seeds(st);
				if (ids.contains(a.getKey()) && ids.size() < seeds) { best = num(st.get("id")); seeds = ids.size(); }
			}
			a.getValue().put("station_id", best);
		}
		for (long t : tracks.keySet()) artistTracks.computeIfAbsent(artistOf(t), k -> new ArrayList<>()).add(t);
		for (Map<String, Object> u : users.values()) u.put("fan_station_ids", longs(u.get("fan_station_ids")));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String key) {
		Object l = s.radio.get(key);
		return l == null ? List.of() : (List<Map<String, Object>>) l;
	}

	private Map<Long, Map<String, Object>> table(String key) {
		Map<Long, Map<String, Object>> m = new LinkedHashMap<>();
		for (Map<String, Object> e : list(key)) m.put(num(e.get("id")), new LinkedHashMap<>(e));
		return m;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/media/")) media(ex, path.substring(7));
			else if (path.startsWith("/oauth/")) oauth(ex, path.substring(7));
			else if (path.equals("/solr/tones/terms")) terms(ex);
			else if (path.startsWith("/api/client/")) {
				String call = path.substring(12).replaceAll("/+$", "");
				byte[] body = call.endsWith("-item-tastes") ? StandInServer.body(ex) : null;
				Map<String, List<String>> p = StandInServer.params(ex);
				Object r;
				synchronized (this) { r = api(ex, call, p, body); }
				StandInServer.json(ex, 200, map("success", true, "result", r));
			} else throw new Fail(404, 11, "No such API: " + path);
		} catch (Fail f) {
			StandInServer.json(ex, f.status, map("success", false, "error", f.code, "message", f.getMessage(), "user_message", f.user));
		} catch (RuntimeException e) {
			StandInServer.json(ex, 500, map("success", false, "error", -1, "message", String.valueOf(e), "user_message", ""));
		}
	}

	@SuppressWarnings("unchecked")
	private Object api(HttpExchange ex, String call, Map<String, List<String>> p, byte[] body) throws Fail {
		Long uid = user(ex);
		String q = low(first(p, "query"));
		switch (call) {
		case "config/preauth": {
			Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) s.radio.get("config"));
			c.put("google_image_domain", "127.0.0.1:" + s.port());
			c.put("ringtone_providers", map("m", map("search_root_url", s.root() + "/solr/tones/", "api_root_url", s.root())));
			return c;
		}
		case "stations/get-recommended": {
			int max = intp(p, "max_per_slot", -1);
			List<Object> slots = new ArrayList<>();
			Set<Long> all = new LinkedHashSet<>();
			for (Map<String, Object> sl : list("station_slots")) {
				List<Long> ids = longs(sl.get("station_ids"));
				ids.retainAll(stations.keySet());
				if (max >= 0 && ids.size() > max) ids = new ArrayList<>(ids.subList(0, max));
				all.addAll(ids);
				slots.add(map("name", sl.get("name"), "station_ids", ids));
			}
			return map("slots", slots, "stations", views(all, this::station));
		}
		case "stations/read": return map("stations", read(stations, p, this::station));
		case "stations/search-by-string": {
			need(q, "query");
			Map<Long, Integer> sc = new LinkedHashMap<>();
			for (Map<String, Object> st : stations.values()) {
				StringBuilder b = new StringBuilder().append(st.get("description")).append(' ').append(st.get("tags"));
				for (long a : seeds(st)) b.append(' ').append(artists.get(a).get("name"));
				sc.put(num(st.get("id")), score(q, (String) st.get("name"), b.toString()));
			}
			return map("stations", views(ranked(sc), this::station));
		}
		case "stations/search-by-tag": {
			String tag = low(first(p, "tag"));
			need(tag, "tag");
			List<Long> ids = new ArrayList<>();
			for (Map<String, Object> st : stations.values()) if (hasTag(st, tag)) ids.add(num(st.get("id")));
			return map("stations", views(ids, this::station));
		}
		case "stations/search-by-artist-id": {
			long a = id(p, "id", artists);
			List<Long> ids = new ArrayList<>();
			for (Map<String, Object> st : stations.values()) if (seeds(st).contains(a)) ids.add(num(st.get("id")));
			return map("stations", views(ids, this::station));
		}
		case "stations/get-related": {
			long st = id(p, "id", stations);
			Map<Long, Integer> sc = new LinkedHashMap<>();
			for (long o : stations.keySet()) if (o != st) sc.put(o, overlap(st, o));
			return map("stations", views(page(ranked(sc), p, 50), this::station));
		}
		case "stations/get-recommended-artist-ids": {
			long st = id(p, "id", stations);
			Set<Long> known = new HashSet<>();
			for (int k = 0; k < 3; k++) {
				known.addAll(tastes("s" + st, st).get(k));
				if (uid != null) known.addAll(tastes("u" + uid + ":" + st, st).get(k));
			}
			Map<Long, Integer> sc = new LinkedHashMap<>();
			for (long o : stations.keySet()) {
				int ov = o == st ? 0 : overlap(st, o);
				if (ov > 0) for (long a : seeds(stations.get(o))) if (!known.contains(a)) sc.merge(a, ov, Integer::sum);
			}
			return map("artists", views(page(ranked(sc), p, 25), this::artist));
		}
		case "stations/get-item-tastes": {
			long st = id(p, "id", stations);
			List<String> b = p.getOrDefault("bucket", List.of());
			int pre = intp(p, "prefetch_limit", 100);
			Map<String, Object> r = new LinkedHashMap<>();
			if (b.contains("station_tastes")) r.put("station_tastes", tasteView(tastes("s" + st, st), b, pre));
			if (b.contains("user_tastes")) r.put("user_tastes", tasteView(uid == null ? empty() : tastes("u" + uid + ":" + st, st), b, pre));
			return r;
		}
		case "stations/set-item-tastes":
		case "stations/clear-item-tastes": {
			Map<String, Object> j;
			try {
				j = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				throw new Fail(400, 1, "body is not a JSON object");
			}
			long st = num(j.get("id"));
			if (!stations.containsKey(st)) throw new Fail(404, 1, "no station " + st);
			boolean set = call.startsWith("stations/set");
			List<long[]> ops = new ArrayList<>();
			for (int k = 0; k < 2; k++) {
				String key = k == 0 ? "artist_ids" : "track_ids";
				Object ids = set ? ((Map<String, Object>) j.getOrDefault("tastes", Map.of())).get(key) : j.get(key);
				for (int w = 0; w < 3 && ids != null; w++)
					for (long x : longs(set ? ((Map<String, Object>) ids).get(KINDS[w]) : w == 0 ? ids : null)) {
						if (!(k == 0 ? artists : tracks).containsKey(x)) throw new Fail(400, 1, "unknown id " + x + " in " + key);
						ops.add(new long[]{k * 3, set ? w : -1, x});
					}
			}
			List<Set<Long>> t = tastes(uid == null ? "s" + st : "u" + uid + ":" + st, st);
			for (long[] o : ops) {
				int b = (int) o[0], w = (int) o[1];
				for (int i = 0; i < 3; i++) if (w < 0 || (w == 2 ? i < 2 : i == 2)) t.get(b + i).remove(o[2]);
				if (w >= 0) t.get(b + w).add(o[2]);
			}
			return map("station_tastes", tasteView(tastes("s" + st, st), ALL, 100),
					"user_tastes", tasteView(uid == null ? empty() : t, ALL, 100));
		}
		case "artists/search-by-string": {
			need(q, "query");
			Map<Long, Integer> sc = new LinkedHashMap<>();
			for (Map.Entry<Long, Map<String, Object>> a : artists.entrySet()) sc.put(a.getKey(), score(q, (String) a.getValue().get("name"), ""));
			return map("artists", views(page(ranked(sc), p, 20), this::artist));
		}
		case "artists/read": return map("artists", read(artists, p, this::artist));
		case "tracks/read": return map("tracks", read(tracks, p, this::track));
		case "tracks/suggest-for-artist-id": {
			long a = id(p, "id", artists);
			String f = low(first(p, "filter"));
			List<Long> ids = new ArrayList<>();
			for (long t : artistTracks.getOrDefault(a, List.of())) if (low((String) tracks.get(t).get("title")).contains(f)) ids.add(t);
			ids = page(ids, p, 20);
			return map("all_track_ids", ids, "all_tracks", views(ids, this::track));
		}
		case "ringtones/get-recommended": {
			int max = intp(p, "max_per_slot", 25);
			List<Object> slots = new ArrayList<>();
			for (Map<String, Object> sl : list("tone_slots")) {
				List<Long> ids = sl.get("tag") != null ? tonesByTag(low((String) sl.get("tag"))) : longs(sl.get("ringtone_ids"));
				ids.retainAll(tones.keySet());
				if (max >= 0 && ids.size() > max) ids = new ArrayList<>(ids.subList(0, max));
				slots.add(map("name", sl.get("name"), "ringtone_ids", ids, "ringtones", views(ids, this::tone)));
			}
			return map("slots", slots);
		}
		case "ringtones/search-by-tag": {
			String tag = low(first(p, "tag"));
			need(tag, "tag");
			return map("ringtones", views(page(tonesByTag(tag), p, 20), this::tone));
		}
		case "ringtones/search-by-string": {
			need(q, "query");
			Map<Long, Integer> sc = new LinkedHashMap<>();
			for (Map.Entry<Long, Map<String, Object>> r : tones.entrySet())
				sc.put(r.getKey(), score(q, (String) r.getValue().get("name"), r.getValue().get("ext_owner_name") + " " + r.getValue().get("tags")));
			return map("ringtones", views(page(ranked(sc), p, 20), this::tone));
		}
		case "ringtones/get-for-ext-profile-id": {
			Long owner = parse(first(p, "id"));
			String ns = first(p, "namespace");
			if (owner == null) throw new Fail(400, 1, "id required");
			List<Long> ids = new ArrayList<>();
			for (Map<String, Object> r : tones.values())
				if (num(r.get("ext_owner_id")) == owner && (ns == null || ns.equals(r.get("ext_ns")))) ids.add(num(r.get("id")));
			return map("ringtones", views(page(ids, p, 20), this::tone));
		}
		case "ringtones/read": return map("ringtones", read(tones, p, this::tone));
		case "profiles/station-tastes/set-taste":
		case "profiles/station-tastes/clear-taste": {
			if (uid == null) throw new Fail(400, 2, "login required");
			long st = id(p, "id", stations);
			List<Long> fav = (List<Long>) users.get(uid).get("fan_station_ids");
			fav.remove(st);
			if (call.endsWith("set-taste")) fav.add(st);
			return map("fan_station_ids", fav);
		}
		case "media/get-next-station-track": return nextTrack(p, uid);
		case "auth/login": return login(ex, p);
		case "auth/reset-password": {
			String e = first(p, "email");
			if (e != null && e.indexOf('@') < 0 && e.indexOf('%') >= 0) e = StandInServer.decode(e);
			Map<String, Object> u = byEmail(e);
			if (u == null || u.get("password") == null) throw new Fail(400, 1, "no e-mail account " + e);
			return map("email", u.get("email"));
		}
		case "auth/logout": {
			String sid = sid(ex);
			if (sid == null || sessions.remove(sid) == null) throw new Fail(400, 2, "not logged in");
			ex.getResponseHeaders().add("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
			return null;
		}
		default: throw new Fail(404, 11, "No such API: " + call);
		}
	}

	private Object nextTrack(Map<String, List<String>> p, Long uid) throws Fail {
		long st = id(p, "station_id", stations);
		String who = (uid == null ? "anon:" : "u" + uid + ":") + st;
		if ("true".equals(first(p, "skip"))) {
			Deque<Long> sk = history.computeIfAbsent("skip " + who, k -> new ArrayDeque<>());
			long now = System.currentTimeMillis();
			while (!sk.isEmpty() && sk.peekFirst() < now - 3600_000) sk.pollFirst();
			if (sk.size() >= SKIPS_PER_HOUR) throw new Fail(400, 101, "skip limit exceeded");
			sk.addLast(now);
		}
		List<Set<Long>> a = tastes("s" + st, st), b = uid == null ? a : tastes("u" + uid + ":" + st, st);
		Set<Long> banA = new HashSet<>(a.get(2)), banT = new HashSet<>(a.get(5)), arts = new LinkedHashSet<>();
		banA.addAll(b.get(2));
		banT.addAll(b.get(5));
		for (List<Set<Long>> t : List.of(a, b)) {
			arts.addAll(t.get(0));
			arts.addAll(t.get(1));
			for (long x : t.get(3)) arts.add(artistOf(x));
		}
		Long asked = parse(first(p, "artist_id"));
		List<Long> cand = new ArrayList<>();
		for (Set<Long> from : asked != null && artists.containsKey(asked) ? List.of(Set.of(asked), arts) : List.of(arts)) {
			for (long x : from) if (!banA.contains(x)) for (long t : artistTracks.getOrDefault(x, List.of())) if (!banT.contains(t)) cand.add(t);
			if (!cand.isEmpty()) break;
		}
		if (cand.isEmpty()) throw new Fail(400, 104, "no more songs");
		Deque<Long> h = history.computeIfAbsent("play " + who, k -> new ArrayDeque<>());
		List<Long> fresh = new ArrayList<>(cand);
		fresh.removeAll(h);
		if (fresh.isEmpty()) fresh = cand;
		long tr = fresh.get(random.nextInt(fresh.size()));
		h.addLast(tr);
		while (h.size() > Math.min(20, cand.size() - 1)) h.pollFirst();
		Map<String, Object> t = track(tr);
		long al = num(t.get("album_id")), ar = num(t.get("artist_id"));
		String url = s.root() + "/media/stream/" + ("true".equals(first(p, "high_quality")) ? "hq/" : "") + tr + ".mp3";
		return map("track_id", tr, "tracks", List.of(t), "artists", List.of(artist(ar)), "albums", List.of(album(al)),
				"artist_id", ar, "album_id", al, "url", url, "rtmp_resource", null, "duration_ms", t.get("duration_ms"), "offset_ms", 0);
	}

	private Object login(HttpExchange ex, Map<String, List<String>> p) throws Fail {
		if (!"2".equals(first(p, "v"))) throw new Fail(400, 4, "unsupported client: v=2 expected");
		String be = String.valueOf(first(p, "backend")), tok = first(p, "access_token");
		Map<String, Object> u;
		if (be.equals("email")) {
			String e = first(p, "email"), pw = first(p, "password");
			u = byEmail(e);
			if ("true".equals(first(p, "create"))) {
				if (e == null || !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pw == null || pw.length() < 6)
					throw new Fail(400, 1, "invalid e-mail or password", "Enter a valid e-mail and a password of 6 or more characters.");
				if (u != null) throw new Fail(400, 5, "account exists", "An account with this e-mail already exists.");
				u = newUser(e, pw, e.substring(0, e.indexOf('@')));
			} else if (u == null) throw new Fail(400, 10, "Email does not exist for authentication.");
			else if (!Objects.equals(pw, u.get("password")) || pw == null) throw new Fail(400, 9, "wrong password", "Wrong e-mail or password.");
		} else if (be.equals("facebook") || be.equals("google-oauth2")) {
			String pre = be.equals("facebook") ? "local-facebook:" : "local-google:";
			if (tok == null || !tok.startsWith(pre) || tok.indexOf('@') < 0) throw new Fail(400, 5, "invalid " + be + " token", "Sign-in failed.");
			String e = tok.substring(pre.length());
			u = byEmail(e);
			if (u == null) u = newUser(e, null, e.substring(0, e.indexOf('@')));
			u.put(be, true);
		} else if (be.equals("twitter")) {
			String[] a = tok == null ? null : accessTokens.get(tok);
			if (a == null || !a[0].equals(first(p, "secret"))) throw new Fail(400, 5, "invalid twitter token", "Sign-in failed.");
			u = null;
			for (Map<String, Object> v : users.values()) if (a[1].equals(v.get("twitter"))) u = v;
			if (u == null) (u = newUser(null, null, a[1])).put("twitter", a[1]);
		} else throw new Fail(400, 1, "unknown backend " + be);
		String sid = token();
		sessions.put(sid, num(u.get("id")));
		ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sid + "; Path=/");
		return map("user_id", num(u.get("id")), "profiles", List.of(profile(u)));
	}

	private Map<String, Object> newUser(String email, String password, String name) {
		long id = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
		Map<String, Object> u = map("id", id, "email", email, "password", password, "name", name, "username", name, "fan_station_ids", new ArrayList<Long>());
		users.put(id, u);
		return u;
	}

	private Map<String, Object> byEmail(String e) {
		for (Map<String, Object> u : users.values()) if (e != null && e.equalsIgnoreCase((String) u.get("email"))) return u;
		return null;
	}

	private Map<String, Object> profile(Map<String, Object> u) {
		long id = num(u.get("id"));
		Object name = u.get("name");
		Map<String, Object> m = map("id", id, "name", name, "username", u.get("username"), "image_url", img("u", id), "age", num(u.get("age")),
				"gender", u.get("gender"), "fan_station_ids", u.get("fan_station_ids"), "edit_station_ids", List.of(), "own_station_ids", List.of());
		if (u.get("password") != null) m.put("email", map("id", u.get("email"), "name", name));
		if (u.get("facebook") != null) m.put("facebook", map("id", "fb" + id, "username", u.get("username"), "name", name));
		if (u.get("google-oauth2") != null) m.put("google_oauth2", map("id", "g" + id, "name", name));
		if (u.get("twitter") != null) m.put("twitter", map("id", String.valueOf(twitterId((String) u.get("twitter"))), "screen_name", u.get("twitter"), "name", name));
		return m;
	}

	// ---- tastes ----

	private List<Set<Long>> empty() {
		List<Set<Long>> t = new ArrayList<>();
		for (int i = 0; i < 6; i++) t.add(new LinkedHashSet<>());
		return t;
	}

	/** artist fan, add, ban, then track fan, add, ban. A station's own tastes start with its seed artists as "add". */
	private List<Set<Long>> tastes(String key, long station) {
		return tastes.computeIfAbsent(key, k -> {
			List<Set<Long>> t = empty();
			if (k.startsWith("s")) t.get(1).addAll(seeds(stations.get(station)));
			return t;
		});
	}

	private Map<String, Object> tasteView(List<Set<Long>> t, List<String> buckets, int prefetch) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int k = 0; k < 2; k++) r.put(k == 0 ? "artist_ids" : "track_ids", map("fan", t.get(k * 3), "add", t.get(k * 3 + 1), "ban", t.get(k * 3 + 2)));
		List<Long> fan = new ArrayList<>(t.get(3));
		fan = fan.subList(0, Math.min(fan.size(), Math.max(0, prefetch)));
		if (buckets.contains("tracks")) r.put("tracks", views(fan, this::track));
		if (buckets.contains("track_artists")) {
			Set<Long> as = new LinkedHashSet<>();
			for (long x : fan) as.add(artistOf(x));
			as.removeAll(t.get(0));
			as.removeAll(t.get(1));
			r.put("track_artists", views(as, this::artist));
		}
		return r;
	}

	// ---- views (the shapes the app's Gson models read) ----

	private String img(String kind, long id) { return s.root() + "/media/img/" + kind + id + "-g.jpeg"; }

	private Map<String, Object> station(long id) {
		Map<String, Object> st = stations.get(id);
		return map("id", id, "name", st.get("name"), "description", st.get("description"), "image_url", img("s", id), "owner_id", 0, "tags", st.get("tags"));
	}

	private Map<String, Object> artist(long id) {
		return map("id", id, "station_id", artists.get(id).get("station_id"), "name", artists.get(id).get("name"), "image_url", img("a", id));
	}

	private Map<String, Object> album(long id) {
		long a = num(albums.get(id).get("artist_id"));
		return map("id", id, "title", albums.get(id).get("title"), "artist_id", a, "artist", artist(a), "image_url", img("l", id),
				"image_url_thumb", img("l", id).replace("g.jpeg", "s.jpeg"));
	}

	private Map<String, Object> track(long id) {
		Map<String, Object> t = tracks.get(id);
		long al = num(t.get("album_id")), a = artistOf(id);
		return map("id", id, "title", t.get("title"), "album_id", al, "artist_id", a, "duration_ms", num(t.get("duration_ms")),
				"artist", artists.get(a).get("name"), "album_title", albums.get(al).get("title"), "image_url", img("l", al));
	}

	private Map<String, Object> tone(long id) {
		Map<String, Object> m = new LinkedHashMap<>(tones.get(id));
		m.remove("tags");
		m.remove("secs");
		m.put("preview_url", s.root() + "/media/preview/" + id + ".mp3");
		m.put("image_url", img("r", id));
		return m;
	}

	private static List<Object> views(Collection<Long> ids, LongFunction<Object> view) {
		List<Object> l = new ArrayList<>();
		for (long id : ids) l.add(view.apply(id));
		return l;
	}

	private static List<Object> read(Map<Long, ?> table, Map<String, List<String>> p, LongFunction<Object> view) throws Fail {
		List<String> ids = p.getOrDefault("id", List.of());
		List<Long> found = new ArrayList<>();
		for (String i : ids) {
			Long id = parse(i);
			if (id != null && table.containsKey(id)) found.add(id);
		}
		if (!ids.isEmpty() && found.isEmpty()) throw new Fail(404, 1, "not found: " + ids);
		return views(found, view);
	}

	// ---- data helpers ----

	private long artistOf(long track) { return num(albums.get(num(tracks.get(track).get("album_id"))).get("artist_id")); }

	@SuppressWarnings("unchecked")
	private static List<Long> seeds(Map<String, Object> st) { return (List<Long>) st.get("artist_ids"); }

	private static boolean hasTag(Map<String, Object> e, String tag) {
		for (Object t : (List<?>) e.getOrDefault("tags", List.of())) if (low((String) t).equals(tag)) return true;
		return false;
	}

	private List<Long> tonesByTag(String tag) {
		List<Long> ids = new ArrayList<>();
		for (Map<String, Object> r : tones.values()) if (hasTag(r, tag)) ids.add(num(r.get("id")));
		return ids;
	}

	private int overlap(long a, long b) {
		Map<String, Object> x = stations.get(a), y = stations.get(b);
		int n = 0;
		for (Object t : (List<?>) x.get("tags")) if (hasTag(y, low((String) t))) n++;
		for (long id : seeds(x)) if (seeds(y).contains(id)) n++;
		return n;
	}

	private static int score(String q, String name, String other) {
		String n = low(name);
		return n.startsWith(q) ? 3 : n.contains(q) ? 2 : low(other).contains(q) ? 1 : 0;
	}

	private static List<Long> ranked(Map<Long, Integer> sc) {
		List<Long> l = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : sc.entrySet()) if (e.getValue() > 0) l.add(e.getKey());
		l.sort((a, b) -> sc.get(b) - sc.get(a));
		return l;
	}

	private static <T> List<T> page(List<T> l, Map<String, List<String>> p, int limit) {
		int off = Math.min(l.size(), Math.max(0, intp(p, "offset", 0))), lim = intp(p, "limit", limit);
		return new ArrayList<>(l.subList(off, lim < 0 ? l.size() : (int) Math.min(l.size(), (long) off + lim)));
	}

	private static long id(Map<String, List<String>> p, String name, Map<Long, ?> table) throws Fail {
		Long id = parse(first(p, name));
		if (id == null) throw new Fail(400, 1, name + " required");
		if (!table.containsKey(id)) throw new Fail(404, 1, "not found: " + name + "=" + id);
		return id;
	}

	private static void need(String v, String name) throws Fail {
		if (v.isEmpty()) throw new Fail(400, 1, name + " required");
	}

	private static Long parse(String v) {
		try { return Long.valueOf(v.trim()); } catch (RuntimeException e) { return null; }
	}

	private static int intp(Map<String, List<String>> p, String name, int def) {
		Long v = parse(first(p, name));
		return v == null ? def : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}

	static long num(Object o) { return o == null ? 0 : ((Number) o).longValue(); }

	private static List<Long> longs(Object o) {
		List<Long> l = new ArrayList<>();
		if (o != null) for (Object x : (List<?>) o) l.add(num(x));
		return l;
	}

	private static String low(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private String token() { return Long.toUnsignedString(random.nextLong(), 36); }

	private static String sid(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) if (c.trim().startsWith("sessionid=")) return c.trim().substring(10);
		return null;
	}

	private Long user(HttpExchange ex) {
		Long u = sessions.get(String.valueOf(sid(ex)));
		return u != null && users.containsKey(u) ? u : null;
	}

	// ---- Solr terms, media, Twitter OAuth ----

	private void terms(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = StandInServer.params(ex);
		String pre = low(first(p, "terms.prefix"));
		int lim = intp(p, "terms.limit", 10);
		Map<String, Integer> c = new TreeMap<>();
		synchronized (this) {
			for (Map<String, Object> r : tones.values()) {
				String n = low((String) r.get("name"));
				Set<String> ts = new HashSet<>(Arrays.asList(n.split("[^\\p{L}\\p{N}]+")));
				ts.add(n);
				for (String t : ts) if (!t.isEmpty() && t.startsWith(pre)) c.merge(t, 1, Integer::sum);
			}
		}
		List<String> keys = new ArrayList<>(c.keySet());
		keys.sort((a, b) -> c.get(b) - c.get(a));
		List<Object> flat = new ArrayList<>();
		for (String k : keys.subList(0, lim < 0 ? keys.size() : Math.min(lim, keys.size()))) { flat.add(k); flat.add(c.get(k)); }
		Map<String, Object> r = map("responseHeader", map("status", 0, "QTime", 0));
		// terms.fl is not read: terms always come from ringtone names and are listed under name,
		// whatever field Solr was asked for.
		if ("true".equals(first(p, "terms"))) r.put("terms", List.of("name", flat));
		StandInServer.json(ex, 200, r);
	}

	private void media(HttpExchange ex, String path) throws IOException, Fail {
		Matcher m = Pattern.compile("(stream/|stream/hq/|preview/)(\\d+)\\.mp3").matcher(path);
		if (m.matches()) {
			boolean tone = m.group(1).equals("preview/");
			double secs;
			synchronized (this) {
				Map<String, Object> e = (tone ? tones : tracks).get(Long.parseLong(m.group(2)));
				if (e == null) throw new Fail(404, 1, "no such media " + path);
				secs = tone ? num(e.get("secs")) : num(e.get("duration_ms")) / 1000.0;
			}
			audio(ex, StandInServer.mp3(secs));
			return;
		}
		m = Pattern.compile("img/([salru])(\\d+)-([gms])\\.jpeg(?:=s(\\d+))?").matcher(path);
		Map<Long, ?> t = m.matches() ? Map.of("s", stations, "a", artists, "l", albums, "r", tones, "u", users).get(m.group(1)) : null;
		if (t == null || !t.containsKey(Long.parseLong(m.group(2)))) throw new Fail(404, 1, "no such media " + path);
		int size = m.group(4) != null ? Math.max(16, Math.min(1024, Integer.parseInt(m.group(4)))) : new int[]{300, 150, 64}["gms".indexOf(m.group(3))];
		StandInServer.send(ex, 200, "image/jpeg", image(m.group(1) + m.group(2), size));
	}

	private static void audio(HttpExchange ex, byte[] d) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String r = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r == null ? "" : r);
		// Only one bytes=first-last or bytes=first- range is served; a suffix range or a list of
		// ranges gets the whole file with 200, which HTTP permits.
		if (!m.matches()) { StandInServer.send(ex, 200, "audio/mpeg", d); return; }
		long from = Long.parseLong(m.group(1)), to = m.group(2).isEmpty() ? d.length - 1 : Math.min(d.length - 1, Long.parseLong(m.group(2)));
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
		StandInServer.send(ex, 206, "audio/mpeg", Arrays.copyOfRange(d, (int) from, (int) to + 1));
	}

	/** A square with a diagonal shade of a colour taken from the key: one look per station, artist, album, tone, user. */
	private synchronized byte[] image(String key, int size) throws IOException {
		byte[] b = images.get(key + "/" + size);
		if (b != null) return b;
		int rgb = Color.HSBtoRGB((key.hashCode() * 0x9E3779B1 >>> 8) / 16777216f, .55f, .9f);
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				double f = 1 - .45 * (x + y) / (2.0 * size);
				im.setRGB(x, y, (int) ((rgb >> 16 & 255) * f) << 16 | (int) ((rgb >> 8 & 255) * f) << 8 | (int) ((rgb & 255) * f));
			}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		images.put(key + "/" + size, b = o.toByteArray());
		return b;
	}

	private String twitterName() {
		for (Map<String, Object> u : users.values()) if (u.get("twitter") != null) return (String) u.get("twitter");
		return "standin_bird";
	}

	private static long twitterId(String screenName) { return 100000L + (screenName.hashCode() & 0x7fffffffL); }

	/** twitter4j's three OAuth 1.0a steps; the oauth_* values come in the Authorization header. Signatures are not checked. */
	private void oauth(HttpExchange ex, String step) throws IOException, Fail {
		Map<String, String> a = new HashMap<>();
		for (Map.Entry<String, List<String>> e : StandInServer.params(ex).entrySet()) a.put(e.getKey(), e.getValue().get(0));
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
			while (m.find()) a.put(m.group(1), StandInServer.decode(m.group(2)));
		}
		String text, type = "text/plain; charset=utf-8";
		synchronized (this) {
			String t = a.get("oauth_token");
			String[] r = t == null ? null : requestTokens.get(t);
			switch (step) {
			case "request_token": {
				// Only the key's presence is checked; Twitter also rejects consumer keys it does
				// not know.
				if (a.getOrDefault("oauth_consumer_key", "").isEmpty()) throw new Fail(401, 5, "oauth_consumer_key missing");
				String cb = a.get("oauth_callback"), sec = token();
				t = "rt" + token();
				// For a missing or oob callback, Twitter would show the user a PIN; here the
				// browser is sent to the fixed callback with the verifier instead.
				requestTokens.put(t, new String[]{sec, cb == null || cb.equals("oob") ? TWITTER_CALLBACK : cb, null, null});
				text = "oauth_token=" + t + "&oauth_token_secret=" + sec + "&oauth_callback_confirmed=true";
				break;
			}
			case "authenticate":
			case "authorize": {
				if (r == null) throw new Fail(400, 1, "unknown oauth_token");
				// No sign-in or consent is asked, as Twitter would ask: the verifier is issued at
				// once, for the first user with a Twitter name or the fixed standin_bird.
				r[2] = token();
				r[3] = twitterName();
				String url = r[1] + (r[1].contains("?") ? "&" : "?") + "oauth_token=" + t + "&oauth_verifier=" + r[2];
				type = "text/html; charset=utf-8";
				text = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Authorize app</title></head>"
						+ "<body><h3>Sign in with Twitter</h3><p>Let the app use your account @" + r[3] + "?</p>"
						+ "<p><a id=\"allow\" href=\"" + url.replace("&", "&amp;") + "\">Authorize app</a></p></body></html>";
				break;
			}
			case "access_token": {
				if (r == null || r[2] == null || !r[2].equals(a.get("oauth_verifier"))) throw new Fail(401, 5, "oauth_token and oauth_verifier do not match");
				requestTokens.remove(t);
				// Twitter assigns user ids; here the id comes from the screen name's hash, so one
				// name always gets the same id and the same token prefix.
				long id = twitterId(r[3]);
				String at = id + "-" + token(), sec = token();
				accessTokens.put(at, new String[]{sec, r[3]});
				text = "oauth_token=" + at + "&oauth_token_secret=" + sec + "&user_id=" + id + "&screen_name=" + r[3];
				break;
			}
			default: throw new Fail(404, 11, "no such OAuth step " + step);
			}
		}
		StandInServer.send(ex, 200, type, text);
	}
}
