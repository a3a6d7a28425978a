// Stand-in server (not the app's code): a minimal JSON reader and writer, so that the server needs nothing beyond the JDK.
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	/** Parses JSON into Map (LinkedHashMap), List, String, Double, Boolean or null. */
	public static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.i != j.s.length()) throw new IllegalArgumentException("trailing data at " + j.i);
		return v;
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++; ws();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				ws(); String k = string(); ws(); expect(':');
				m.put(k, value()); ws();
				if (s.charAt(i++) == '}') return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++; ws();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				l.add(value()); ws();
				if (s.charAt(i++) == ']') return l;
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		if (st == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
		return Double.valueOf(s.substring(st, i));
	}

	private void expect(char c) {
		if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e);
			}
		}
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) b.append("null");
		else if (v instanceof String) quote(b, (String) v);
		else if (v instanceof Double) {
			double d = (Double) v;
			if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d); else b.append(d);
		} else if (v instanceof Number || v instanceof Boolean) b.append(v);
		else if (v instanceof Map) {
			b.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				quote(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
				if (it.hasNext()) b.append(',');
			}
			b.append('}');
		} else if (v instanceof Iterable) {
			b.append('[');
			Iterator<?> it = ((Iterable<?>) v).iterator();
			while (it.hasNext()) { write(b, it.next()); if (it.hasNext()) b.append(','); }
			b.append(']');
		} else quote(b, v.toString());
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
			}
		}
		b.append('"');
	}
}
