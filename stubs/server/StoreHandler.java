// Stand-in server (not the app's code): the store's pages, JSON, files and search suggestions, from store.json plus users and purchases kept in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static server.StandInServer.*;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

@SuppressWarnings({"unchecked", "rawtypes"})
final class StoreHandler implements HttpHandler {
	private static final String P = "/nativeapps/cyrilor/", AUTH = "cyrilorauth";
	private static final String[] PROFILE = {"age", "gender", "carrier", "postalCode", "areaCode", "dmaCode", "city", "manufacturerId", "countryCode"};
	private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'>"
			+ "<style>body{font-family:sans-serif}.item{border-bottom:1px solid #ccc;padding:6px 0;overflow:hidden}.item img{float:left;margin-right:8px}"
			+ ".actionButtons a,.tabs a{text-transform:capitalize;display:inline-block;margin:4px 6px 0 0;padding:4px 8px;background:#2a6;color:#fff}.err{color:#c00}#st{position:fixed;bottom:0}</style>"
			+ "<script>var A=window.androidJsInterface,I={},U=false;"
			+ "function $(q){var n=document.querySelectorAll(q);return{attr:function(a){return n.length?n[0].getAttribute(a):undefined},hide:function(){for(var i=0;i<n.length;i++)n[i].style.display='none'}}}var jQuery=$;"
			+ "function st(t){document.getElementById('st').innerHTML=t}"
			+ "var jsFace={setBuffer:function(p){st('Buffering '+p+'%')},setProgress:function(p){st('Playing '+p+'%')},setPlayDone:function(){st('')},"
			+ "setDownloadDone:function(i){var e=document.getElementById('d'+i);if(e)e.innerHTML=I[i]&&I[i].ContentType=='ringtone'?' Downloaded. <a onclick=\"A.kickOffSetAs()\">Set as ringtone</a>':' Downloaded.'}};"
			+ "function play(i){A.playAudio(i,I[i].PreviewUrl)}function buy(i){A.launchPurchase(I[i].BuyUrl,!U,false,JSON.stringify(I[i]))}"
			+ "function get(i){var c=I[i];if(c.ContentType=='ringtone')A.getContent(i,c.Title,c.ArtistName,'ringtone',U);else A.startDownload(c.DownloadUrl,c.ArtistName,c.AlbumName,c.Title,'mp3',JSON.stringify(c))}"
			+ "function cust(i){A.customizeContent(i,I[i].Title,I[i].ArtistName)}function dim(){if(A&&A.setPageDimensions)A.setPageDimensions(document.body.scrollHeight)}</script>";

	private final StandInServer s;
	private final Map d;
	private final Map<Integer, Map> items, albums, artists, channels;
	private final List<Map> users = new CopyOnWriteArrayList<>();
	private final Map<String, Map> sessions = new ConcurrentHashMap<>();
	/** Who owns what: "u:<user id>", "p:<phone digits>" (carrier billing) or "t:<order token>" (a purchase without sign-in). */
	private final Map<String, Set<Integer>> owned = new ConcurrentHashMap<>();
	private final Set<String> usedPayKeys = ConcurrentHashMap.newKeySet();

	StoreHandler(StandInServer s) {
		this.s = s;
		d = s.store;
		items = index("items");
		albums = index("albums");
		artists = index("artists");
		channels = index("channels");
		for (Object o : (List<Object>) d.get("users")) {
			Map u = new ConcurrentHashMap<>((Map) o);
			users.add(u);
			for (Object c : (List<Object>) u.getOrDefault("owned", List.of())) own("u:" + n(u.get("id")), n(c));
		}
	}

	private Map<Integer, Map> index(String k) {
		Map<Integer, Map> m = new LinkedHashMap<>();
		for (Object o : (List<Object>) d.get(k)) m.put(id((Map) o), (Map) o);
		return m;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> p = params(ex);
		Map u = user(ex);
		if (path.startsWith("/solr/") && path.endsWith("/terms")) { terms(ex, p); return; }
		String name = path.startsWith(P) ? path.substring(P.length()) : "";
		int c = n(f(p, "c")), al = n(f(p, "al"));
		Map x = items.get(c);
		// The tones' free download names a radio.json ringtone by its ext_id.
		if (x == null && name.equals("freeRingtoneDownload.ashx"))
			for (Object o : (List<Object>) s.radio.get("ringtones")) if (n(((Map) o).get("ext_id")) == c) x = Map.of("seconds", ((Map) o).get("secs"));
		switch (name) {
			case "psmsCarrierList.ashx": {
				List<Object> l = new ArrayList<>();
				for (Object o : (List<Object>) d.get("carriers")) l.add(Map.of("displayname", o));
				json(ex, 200, Map.of("Success", "true", "carrierText", d.get("carrierText"), "items", l));
				return;
			}
			case "psmsPurchase.ashx": {
				String phone = v(p, "phonenumber").replaceAll("\\D", "");
				x = items.get(n(f(p, "contentid")));
				String err = !"POST".equals(ex.getRequestMethod()) ? "POST required" : x == null ? "Unknown content"
						: !"ringtone".equals(x.get("type")) ? "Carrier billing is for ringtones only" : phone.isEmpty() ? "No phone number" : null;
				if (err == null) own("p:" + phone, id(x));
				json(ex, 200, err == null ? Map.of("Success", true, "ContentId", id(x)) : fail(err));
				return;
			}
			case "GetData.aspx": getData(ex, p, u); return;
			case "preview.ashx":
			case "download.ashx":
			case "freeRingtoneDownload.ashx":
			case "redirectDownload.ashx": {
				String t = f(p, "t");
				if (x == null) json(ex, 404, fail("Unknown content"));
				else if (name.startsWith("preview")) send(ex, 200, "audio/mpeg", mp3("1".equals(f(p, "full")) ? sec(x) : Math.min(sec(x), 30)));
				else if (!may(u, t, c)) json(ex, 403, fail(u == null ? "Must Reauthenticate" : "You have not bought this item"));
				else if (name.startsWith("redirect")) redirect(ex, s.root() + P + "download.ashx?c=" + c + (t == null ? "" : "&t=" + t));
				else {
					ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + c + ".mp3\"");
					send(ex, 200, "audio/mpeg", mp3(sec(x)));
				}
				return;
			}
			case "image.ashx": {
				Map m = x(c);
				send(ex, m == null ? 404 : 200, "image/svg+xml", "<svg xmlns='http://www.w3.org/2000/svg' width='48' height='48'><rect width='48' height='48' fill='#2a6'/>"
						+ "<text x='24' y='32' font-size='22' text-anchor='middle' fill='#fff'>" + h((str(m, "title") + "?").substring(0, 1)) + "</text></svg>");
				return;
			}
			case "paypalResult.ashx": {
				int id = al > 0 ? al : c;
				String key = f(p, "paykey");
				String err = cd(id) == null ? "Unknown content" : key == null || !key.startsWith("PAID-") ? "The PayPal payment was not completed"
						: !usedPayKeys.add(key) ? "This PayPal payment was already used" : null;
				if (err != null) { json(ex, 200, fail(err)); return; }
				String tok = u == null ? UUID.randomUUID().toString() : null;
				buy(u == null ? "t:" + tok : "u:" + n(u.get("id")), id);
				json(ex, 200, Map.of("Success", true, "downloadableItems", dl(id, tok, "1".equals(f(p, "iscustomize")))));
				return;
			}
			case "loginWeb.aspx": login(ex, p, u); return;
			case "registration.aspx": register(ex, p); return;
			case "buy.aspx": buyPage(ex, p, u, al > 0 ? al : c); return;
			case "artist.aspx": {
				Map a = artists.get(n(f(p, "a")));
				if (a == null) { page(ex, 404, "Not found", "<p>No such artist.</p>", ""); return; }
				int aid = id(a);
				long songs = items.values().stream().filter(i -> n(i.get("artistId")) == aid).count();
				long albs = albums.values().stream().filter(i -> n(i.get("artistId")) == aid).count();
				String info = "<h3>" + h(str(a, "name")) + "</h3><p>" + h(str(a, "bio")) + "</p><p>" + songs + " songs and ringtones, " + albs + " albums</p>";
				String b = "<h2>" + h(str(a, "name")) + "</h2><div class=tabs>";
				for (String t : List.of("info", "songs", "albums"))
					b += "<a onclick=\"A.clickTab('" + t + "')\"" + (t.equals(f(p, "activeTab")) ? " style='background:#164'" : "") + ">" + t + "</a>";
				page(ex, 200, str(a, "name"), b + "</div>", "if(A)A.pageLoad(" + js(info) + "," + js(str(a, "name")) + ")");
				return;
			}
			case "album.aspx": {
				Map a = albums.get(n(f(p, "m")));
				if (a == null) { page(ex, 404, "Not found", "<p>No such album.</p>", ""); return; }
				Map m = cd(id(a));
				boolean have = songs(id(a)).stream().allMatch(i -> owns(u, i));
				page(ex, 200, str(a, "title"), "<h2>" + h(str(a, "title")) + "</h2><p>" + h(str(m, "ArtistName")) + " &middot; " + songs(id(a)).size() + " songs</p><div class=actionButtons>"
						+ (have ? "Owned" : "<a class=item-action price='" + money(a) + "' onclick='A.launchPurchase(" + h(js(m.get("BuyUrl"))) + ",!U)'>Buy album $" + money(a) + "</a>") + "</div>",
						"U=" + (u != null) + ";if(A)A.pageLoad(" + js(str(a, "title")) + "," + js(str(m, "ArtistName")) + ")");
				return;
			}
			case "home.aspx":
			case "myContent.aspx":
			case "contentType.aspx":
			case "mp3.aspx":
			case "search.aspx":
			case "pagedView.aspx":
			case "mp3More.aspx":
			case "theme.aspx":
			case "browseCatalog.aspx":
				list(ex, name.substring(0, name.length() - 5), p, u);
				return;
			default:
				page(ex, 404, "Not found", "<p>No page at " + h(path) + "</p>", "");
		}
	}

	private void list(HttpExchange ex, String name, Map<String, List<String>> p, Map u) throws IOException {
		String ct = f(p, "ct"), cat = f(p, "cat"), q = f(p, "q"), feat = f(p, "featured"), sort = f(p, "sort");
		int al = n(f(p, "al")), a = n(f(p, "a")), pg = Math.max(1, n(f(p, "page")));
		boolean albumsTab = "Albums".equalsIgnoreCase(f(p, "content"));
		Map<Integer, Object> data = new LinkedHashMap<>();
		StringBuilder b = new StringBuilder();
		String title;
		List<Integer> ids;
		Predicate<Map> keep = x -> ct == null || ct.isEmpty() || ct.equalsIgnoreCase(str(x, "type"));
		if (name.equals("home")) {
			title = "Cyrilor";
			for (Map ch : channels.values()) {
				b.append("<h3>" + h(str(ch, "name")) + "</h3>");
				((List<Object>) ch.get("items")).stream().limit(4).forEach(i -> b.append(row(n(i), u, data)));
				b.append("<p><a href='mp3.aspx?featured=" + id(ch) + "'>See all</a></p>");
			}
			ids = List.of();
		} else if (name.equals("myContent")) {
			title = "My Content";
			ids = u == null ? List.of() : Stream.of("u:" + n(u.get("id")), "p:" + phone(u)).flatMap(k -> owned.getOrDefault(k, Set.of()).stream()).distinct().sorted().toList();
			if (u == null) b.append("<p>Sign in to see what you bought.</p>");
			else if (ids.isEmpty()) b.append("<p>You have not bought anything yet.</p>");
		} else if ("list".equals(feat)) {
			title = "Featured";
			for (Map ch : channels.values())
				b.append("<div class=item><a onclick='A.clickSeeChannel(" + id(ch) + ")'>" + h(str(ch, "name")) + "</a> (" + ((List) ch.get("items")).size() + " items)</div>");
			ids = List.of();
		} else {
			if (al > 0) {
				title = albums.containsKey(al) ? str(albums.get(al), "title") : "Unknown album";
				keep = x -> n(x.get("albumId")) == al;
			} else if (a > 0) {
				title = artists.containsKey(a) ? str(artists.get(a), "name") : "Unknown artist";
				keep = keep.and(x -> n(x.get("artistId")) == a);
			} else if (q != null) {
				title = "Search: " + q;
				keep = keep.and(x -> text(x).contains(q.toLowerCase()));
			} else if (feat != null && !feat.isEmpty()) {
				Map ch = channels.get(n(feat));
				List<Object> in = ch == null ? List.of() : (List<Object>) ch.get("items");
				title = ch == null ? "Unknown channel" : str(ch, "name");
				keep = keep.and(x -> in.contains((double) id(x)));
			} else {
				boolean all = cat == null || cat.isEmpty() || cat.equalsIgnoreCase("All");
				title = (all ? "" : cat + " ") + ("ringtone".equalsIgnoreCase(ct) ? "Ringtones" : "mp3".equalsIgnoreCase(ct) ? "MP3s" : "All");
				if (!all) keep = keep.and(x -> cat.equalsIgnoreCase(str(x, "genre")));
				b.append("<select onchange='A.genreChanged(this.value)'><option>All</option>");
				items.values().stream().filter(x -> ct == null || ct.isEmpty() || ct.equalsIgnoreCase(str(x, "type"))).map(x -> str(x, "genre")).distinct().sorted()
						.forEach(g -> b.append("<option" + (g.equalsIgnoreCase(cat) ? " selected>" : ">") + h(g) + "</option>"));
				b.append("</select>");
				if ("mp3".equalsIgnoreCase(ct))
					b.append(" <span class=tabs><a onclick=\"A.clickTab('Songs')\">Songs</a><a onclick=\"A.clickTab('Albums')\">Albums</a></span>");
			}
			if ("Free".equalsIgnoreCase(f(p, "price"))) keep = keep.and(x -> dbl(x, "price") == 0);
			Comparator<Map> by = "Recent".equalsIgnoreCase(sort) ? Comparator.comparing((Map x) -> str(x, "added")).reversed()
					: Comparator.comparingInt(x -> n(x.get("rank")));
			ids = items.values().stream().filter(keep).sorted(by).map(x -> albumsTab ? n(x.get("albumId")) : id(x)).filter(i -> i > 0).distinct().toList();
			if (ids.isEmpty()) b.append("<p>Nothing found.</p>");
		}
		int pages = Math.max(1, (ids.size() + 9) / 10);
		pg = Math.min(pg, pages);
		ids.stream().skip((pg - 1) * 10L).limit(10).forEach(i -> b.append(row(i, u, data)));
		if (pages > 1) b.append("<p>" + (pg > 1 ? "<a href='" + h(link(ex, pg - 1)) + "'>Previous</a> " : "") + "Page " + pg + " of " + pages
				+ (pg < pages ? " <a href='" + h(link(ex, pg + 1)) + "'>Next</a>" : "") + "</p>");
		page(ex, 200, title, b.toString(), "U=" + (u != null) + ";I=" + Json.write(data) + ";if(A){A.setTitle(" + js(title) + ");A.setAuthStatus(U);A.getAd(''," + js(ct == null ? "" : ct)
				+ "," + js(a > 0 ? "" + a : "") + "," + js(cat == null ? "" : cat) + "," + js(feat == null ? "" : feat) + "," + js(name) + ")}");
	}

	private String row(int id, Map u, Map<Integer, Object> data) {
		Map c = cd(id), x = x(id);
		if (c == null) return "";
		data.put(id, c);
		int artist = n(c.get("ProfileId")), alb = n(x.get("albumId"));
		boolean isAlbum = albums.containsKey(id), ringtone = "ringtone".equals(x.get("type"));
		boolean have = isAlbum ? songs(id).stream().allMatch(i -> owns(u, i)) : dbl(x, "price") == 0 || owns(u, id);
		return "<div class=item><img src='" + c.get("ThumbnailSrc") + "' width=48 height=48><b>" + h(str(x, "title")) + "</b><br><a onclick='A.clickSeeArtist(" + artist + ")'>"
				+ h(str(c, "ArtistName")) + "</a> &middot; " + (isAlbum ? songs(id).size() + " songs" : (alb > 0 ? "<a onclick='A.clickSeeAlbum(" + alb + "," + artist + ")'>"
				+ h(str(c, "AlbumName")) + "</a> &middot; " : "") + h(str(x, "genre")) + (ringtone ? " ringtone" : " song") + String.format(" &middot; %d:%02d", sec(x) / 60, sec(x) % 60))
				+ "<div class=actionButtons>" + (isAlbum ? "<a onclick='A.clickSeeAlbum(" + id + "," + artist + ")'>Open</a>" : "<a onclick='play(" + id + ")'>Play</a>")
				+ (!have ? "<a class=item-action price='" + money(x) + "' onclick='buy(" + id + ")'>Buy $" + money(x) + "</a>"
				: isAlbum ? "" : "<a class=item-action price='" + money(x) + "' onclick='get(" + id + ")'>Download</a>")
				+ (ringtone ? "<a class=customize onclick='cust(" + id + ")'>Customize</a>" : "") + "<span id=d" + id + "></span></div></div>";
	}

	/** The item's or album's content data, as the pages hand it to the app (ContentItem's fields and the targeting ones). */
	private Map cd(int id) {
		boolean isAlbum = !items.containsKey(id);
		Map x = x(id);
		if (x == null) return null;
		Map alb = isAlbum ? x : albums.get(n(x.get("albumId")));
		String q = (isAlbum ? "?al=" : "?c=") + id, root = s.root() + P, type = isAlbum ? "mp3" : str(x, "type");
		List<Integer> tracks = isAlbum ? songs(id) : List.of(id);
		Map m = map("Title", str(x, "title"), "ArtistName", artist(x), "Desc", isAlbum ? "Album, " + tracks.size() + " songs" : str(x, "genre") + " " + type,
				"PreviewUrl", root + "preview.ashx?c=" + (tracks.isEmpty() ? id : tracks.get(0)), "ThumbnailSrc", root + "image.ashx?c=" + id,
				"Duration", tracks.stream().mapToInt(i -> sec(items.get(i))).sum(), "Price", dbl(x, "price"), "ContentId", id, "ContentType", type,
				"BuyUrl", root + "buy.aspx" + q, "PayPalUrl", root + "paypalResult.ashx" + q, "AlbumId", isAlbum ? id : 0, "AlbumName", str(alb, "title"),
				"RingtoneId", "ringtone".equals(type) ? id : 0, "ProfileId", n(x.get("artistId")), "Category", str(x, "genre"),
				"DownloadUrl", root + (dbl(x, "price") == 0 && !isAlbum ? "redirectDownload.ashx?c=" : "download.ashx?c=") + id);
		channels.values().stream().filter(ch -> ((List) ch.get("items")).contains((double) id)).findFirst().ifPresent(ch -> m.put("FeaturedInChannelId", id(ch)));
		return m;
	}

	private Map x(int id) { return items.containsKey(id) ? items.get(id) : albums.get(id); }

	private List<Integer> songs(int album) { return items.values().stream().filter(i -> n(i.get("albumId")) == album).map(StoreHandler::id).toList(); }

	/** The "downloadableItems" of a purchase: the item, or an album's songs. */
	private List<Object> dl(int id, String tok, boolean customize) {
		List<Object> l = new ArrayList<>();
		for (int i : albums.containsKey(id) ? songs(id) : List.of(id)) {
			Map x = items.get(i);
			l.add(map("ContentId", i, "RingtoneId", "ringtone".equals(x.get("type")) ? i : 0, "Name", URLEncoder.encode(str(x, "title"), StandardCharsets.UTF_8),
					"DownloadUrl", s.root() + P + "download.ashx?c=" + i + (tok == null ? "" : "&t=" + tok), "IsCustomize", customize, "ContentType", x.get("type"), "ArtistName", artist(x)));
		}
		return l;
	}

	private void own(String who, int id) {
		owned.computeIfAbsent(who, k -> ConcurrentHashMap.newKeySet()).add(id);
	}

	private void buy(String who, int id) {
		own(who, id);
		if (albums.containsKey(id)) for (int i : songs(id)) own(who, i);
	}

	private boolean owns(Map u, int id) {
		return u != null && (owned.getOrDefault("u:" + n(u.get("id")), Set.of()).contains(id) || owned.getOrDefault("p:" + phone(u), Set.of()).contains(id));
	}

	private boolean may(Map u, String tok, int id) {
		return dbl(items.get(id), "price") == 0 || owns(u, id) || tok != null && owned.getOrDefault("t:" + tok, Set.of()).contains(id);
	}

	private Map user(HttpExchange ex) {
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String kv : c.split(";")) {
				kv = kv.trim();
				if (kv.startsWith(AUTH + "=") && sessions.containsKey(kv.substring(AUTH.length() + 1))) return sessions.get(kv.substring(AUTH.length() + 1));
			}
		return null;
	}

	private Map check(Map<String, List<String>> p) {
		String e = f(p, "email"), pw = f(p, "password");
		return users.stream().filter(u -> str(u, "email").equalsIgnoreCase(e) && str(u, "password").equals(pw)).findFirst().orElse(null);
	}

	private void signIn(HttpExchange ex, Map u) {
		String tok = UUID.randomUUID().toString();
		sessions.put(tok, u);
		ex.getResponseHeaders().add("Set-Cookie", AUTH + "=" + tok + "; Path=/");
	}

	private String zag(Map u) {
		return "if(A){A.provideZAG(" + js("" + n(u.get("id"))) + "," + js(str(u, "postalCode")) + "," + js(str(u, "age")) + "," + js(str(u, "gender"))
				+ (str(u, "carrier").isEmpty() ? "" : "," + js(str(u, "carrier"))) + ");A.dismissDialog()}";
	}

	private void login(HttpExchange ex, Map<String, List<String>> p, Map u) throws IOException {
		if ("1".equals(f(p, "logout"))) {
			sessions.values().removeIf(v -> v == u);
			ex.getResponseHeaders().add("Set-Cookie", AUTH + "=; Path=/; Max-Age=0");
			page(ex, 200, "Signed out", "<p>You are signed out.</p>", "if(A)A.signOut()");
			return;
		}
		Map ok = "POST".equals(ex.getRequestMethod()) ? check(p) : null;
		if (ok != null) {
			signIn(ex, ok);
			page(ex, 200, "Signed in", "<p>Welcome back, " + h(str(ok, "email")) + ".</p>", zag(ok));
			return;
		}
		page(ex, 200, "Sign in", ("POST".equals(ex.getRequestMethod()) ? "<p class=err>Wrong email or password.</p>" : "") + "<h3>Sign in</h3><form method=post action='loginWeb.aspx'>"
				+ field("Email", "email", "text") + field("Password", "password", "password") + "<input type=submit value='Sign in'></form><p><a href='registration.aspx'>New here? Register</a></p>", "dim()");
	}

	private void register(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		String err = null;
		if ("POST".equals(ex.getRequestMethod())) {
			String e = v(p, "email"), pw = v(p, "password"), zip = v(p, "zip"), age = v(p, "age"), g = v(p, "gender");
			err = !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Enter a valid email address." : pw.length() < 6 ? "The password needs at least 6 characters."
					: !zip.matches("\\d{5}") ? "Enter a 5-digit zip code." : !age.matches("\\d{1,3}") || n(age) < 13 ? "You must be 13 or older."
					: !g.matches("[mf]") ? "Choose a gender." : users.stream().anyMatch(u -> str(u, "email").equalsIgnoreCase(e)) ? "That email is already registered." : null;
			if (err == null) {
				Map u = new ConcurrentHashMap<>((Map) d.get("defaultProfile"));
				synchronized (users) {
					u.put("id", users.stream().mapToInt(x -> n(x.get("id"))).max().orElse(5000) + 1);
					u.putAll(Map.of("email", e, "password", pw, "postalCode", zip, "age", age, "gender", g));
					users.add(u);
				}
				signIn(ex, u);
				page(ex, 200, "Registered", "<p>Welcome, " + h(e) + ".</p>", zag(u));
				return;
			}
		}
		page(ex, 200, "Register", (err == null ? "" : "<p class=err>" + h(err) + "</p>") + "<h3>Create an account</h3><form method=post action='registration.aspx'>" + field("Email", "email", "text")
				+ field("Password", "password", "password") + field("Zip code", "zip", "text") + field("Age", "age", "text")
				+ "Gender <select name=gender><option value=m>Male</option><option value=f>Female</option></select><br><input type=submit value='Register'></form>", "dim()");
	}

	private void buyPage(HttpExchange ex, Map<String, List<String>> p, Map u, int id) throws IOException {
		Map c = cd(id);
		if (c == null) { page(ex, 404, "Not found", "<p>No such item.</p>", ""); return; }
		boolean custom = "1".equals(f(p, "iscustomize"));
		String err = null;
		if ("POST".equals(ex.getRequestMethod())) {
			Map who = u != null ? u : check(p);
			String card = v(p, "card").replaceAll("[\\s-]", ""), exp = v(p, "exp").trim();
			err = who == null ? "Sign in with your email and password." : v(p, "name").isBlank() ? "Enter the name on the card."
					: !luhn(card) ? "The card number is not valid." : !exp.matches("(0[1-9]|1[0-2])/\\d\\d") || YearMonth.of(2000 + n(exp.substring(3)), n(exp.substring(0, 2))).isBefore(YearMonth.now())
					? "The card has expired or the date is not MM/YY." : null;
			if (err == null) {
				if (u == null) signIn(ex, who);
				buy("u:" + n(who.get("id")), id);
				String json = js(Json.write(Map.of("Success", true, "downloadableItems", dl(id, null, custom)))), artist = js(c.get("ArtistName")), album = js(c.get("AlbumName")), title = js(c.get("Title"));
				String call = albums.containsKey(id) ? "startAlbumDownload(" + json + "," + artist + "," + album + ")"
						: "ringtone".equals(c.get("ContentType")) ? "startRingtoneDownload(" + json + "," + artist + "," + title + "," + id + "," + custom + ")"
						: "startSongDownload(" + json + "," + artist + "," + album + "," + title + ")";
				page(ex, 200, "Thank you", "<p>Thank you! " + h(str(c, "Title")) + " is yours.</p>", "if(A)A." + call);
				return;
			}
		}
		page(ex, 200, "Buy", (err == null ? "" : "<p class=err>" + h(err) + "</p>") + "<h3>" + h(str(c, "Title")) + "</h3><p>" + h(str(c, "ArtistName")) + " &middot; $" + money(x(id))
				+ "</p><form method=post action='buy.aspx'><input type=hidden name=" + (albums.containsKey(id) ? "al" : "c") + " value=" + id + "><input type=hidden name=iscustomize value=" + (custom ? 1 : 0) + ">"
				+ (u == null ? field("Email", "email", "text") + field("Password", "password", "password") : "") + field("Name on card", "name", "text") + field("Card number", "card", "text")
				+ field("Expires (MM/YY)", "exp", "text") + "<input type=submit value='Pay'></form>", "dim()");
	}

	private static boolean luhn(String n) {
		if (!n.matches("\\d{13,19}")) return false;
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int v = n.charAt(n.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (v * 2 > 9 ? v * 2 - 9 : v * 2) : v;
		}
		return sum % 10 == 0;
	}

	private void getData(HttpExchange ex, Map<String, List<String>> p, Map u) throws IOException {
		String action = v(p, "action");
		Map pkg = new LinkedHashMap<>(), x = null;
		int ms = 0;
		if (action.equals("getTargetingData")) {
			Map src = u != null ? u : (Map) d.get("defaultProfile");
			for (String k : PROFILE) pkg.put(k, str(src, k));
			String cr = ex.getRequestHeaders().getFirst("countryregion");
			if (u == null && cr != null && cr.matches("country=[A-Za-z]+.*")) pkg.put("countryCode", cr.substring(8).split("&")[0].toLowerCase());
			json(ex, 200, Map.of("isError", false, "package", pkg));
			return;
		}
		if (action.equals("getPreviewPackage")) x = items.get(n(f(p, "c")));
		else if (action.equals("popularSegmentsFromMetaData")) {
			x = items.values().stream().filter(i -> str(i, "title").equalsIgnoreCase(f(p, "trackName")) && artist(i).equalsIgnoreCase(f(p, "artistName")))
					.min(Comparator.comparing(i -> !"mp3".equals(i.get("type")))).orElse(null);
			try { ms = (int) Double.parseDouble(f(p, "duration")); } catch (RuntimeException e) { ms = 0; }
		}
		if (x == null) { json(ex, 200, Map.of("isError", true, "message", "No such content", "package", Map.of())); return; }
		if (ms <= 0) ms = sec(x) * 1000;
		int len = Math.min(30000, ms);
		Set<Integer> starts = new TreeSet<>();
		for (int k = 1; k <= 3; k++) starts.add(Math.max(0, Math.min(ms - len, ms * k / 4 - len / 2)) / 1000 * 1000);
		List<Object> segs = new ArrayList<>();
		for (int st : starts) segs.add(Map.of("startms", st, "lengthms", len));
		pkg.put("previewImageUrl", s.root() + P + "image.ashx?c=" + id(x));
		pkg.put("previewUrl", s.root() + P + "preview.ashx?c=" + id(x) + "&full=1");
		pkg.put("segments", segs);
		json(ex, 200, Map.of("isError", false, "package", pkg));
	}

	private void terms(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		String pre = v(p, "terms.prefix").toLowerCase();
		Map<String, Integer> counts = new TreeMap<>();
		for (Map x : items.values())
			for (String t : new LinkedHashSet<>(List.of(str(x, "title").toLowerCase(), artist(x).toLowerCase())))
				if (t.startsWith(pre)) counts.merge(t, 1, Integer::sum);
		List<Object> l = new ArrayList<>();
		counts.entrySet().stream().sorted((e1, e2) -> e2.getValue() - e1.getValue()).limit(10).forEach(e -> { l.add(e.getKey()); l.add(e.getValue()); });
		json(ex, 200, Map.of("terms", List.of("suggest", l)));
	}

	private static void page(HttpExchange ex, int code, String title, String body, String script) throws IOException {
		send(ex, code, "text/html; charset=utf-8", HEAD + "<title>" + h(title) + "</title></head><body>" + body + "<div id=st></div><script>" + script + "</script></body></html>");
	}

	private static String field(String label, String name, String type) { return label + "<br><input type=" + type + " name=" + name + "><br>"; }

	private static String link(HttpExchange ex, int page) {
		String q = Objects.toString(ex.getRequestURI().getRawQuery(), "").replaceAll("(^|&)(page|v|platform)=[^&]*", "").replaceAll("^&", "");
		return ex.getRequestURI().getPath() + "?" + q + (q.isEmpty() ? "" : "&") + "page=" + page;
	}

	private static Map map(Object... kv) {
		Map m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Map fail(String msg) { return Map.of("Success", false, "ErrorMessage", msg); }

	private String text(Map x) {
		return (str(x, "title") + "|" + artist(x) + "|" + str(albums.get(n(x.get("albumId"))), "title") + "|" + str(x, "genre")).toLowerCase();
	}

	private String artist(Map x) { return str(artists.get(n(x.get("artistId"))), "name"); }

	private static String phone(Map u) { return str(u, "phone").replaceAll("\\D", ""); }

	private static String f(Map<String, List<String>> p, String k) { return first(p, k); }

	private static String v(Map<String, List<String>> p, String k) { return Objects.toString(f(p, k), ""); }

	private static String str(Map m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v.toString();
	}

	private static int n(Object v) {
		if (v instanceof Number) return ((Number) v).intValue();
		try { return v == null ? 0 : Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static int id(Map m) { return n(m.get("id")); }

	private static int sec(Map x) { return n(x.get("seconds")); }

	private static double dbl(Map m, String k) { return m == null ? 0 : ((Number) m.getOrDefault(k, 0.0)).doubleValue(); }

	private static String money(Map x) { return dbl(x, "price") == 0 ? "0" : String.format(Locale.US, "%.2f", dbl(x, "price")); }

	private static String js(Object v) { return Json.write(v); }

	private static String h(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
