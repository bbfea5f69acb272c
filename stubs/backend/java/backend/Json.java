package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer for the backend stand-in (JDK only): objects become LinkedHashMap,
 * arrays ArrayList, numbers Double, plus String, Boolean and null.
 */
final class Json
{
	private final String s;
	private int i;

	private Json(String s)
	{
		this.s = s;
	}

	static Object parse(String text)
	{
		Json json = new Json(text);
		Object value = json.value();
		json.space();
		if (json.i != text.length())
			throw json.error("trailing characters");
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text)
	{
		return text == null || text.trim().isEmpty() ? new LinkedHashMap<String, Object>() : (Map<String, Object>) parse(text);
	}

	static String write(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value)
	{
		if (value == null || value instanceof Boolean)
			out.append(value);
		else if (value instanceof Number)
		{
			double d = ((Number) value).doubleValue();
			out.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
		}
		else if (value instanceof Map)
		{
			out.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<?, ?> e = it.next();
				quote(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
				if (it.hasNext())
					out.append(',');
			}
			out.append('}');
		}
		else if (value instanceof Iterable)
		{
			out.append('[');
			Iterator<?> it = ((Iterable<?>) value).iterator();
			while (it.hasNext())
			{
				write(out, it.next());
				if (it.hasNext())
					out.append(',');
			}
			out.append(']');
		}
		else
			quote(out, value.toString());
	}

	private static void quote(StringBuilder out, String str)
	{
		out.append('"');
		for (char c : str.toCharArray())
		{
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		out.append('"');
	}

	private Object value()
	{
		space();
		if (i >= s.length())
			throw error("unexpected end");
		char c = s.charAt(i);
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			if (next('}'))
				return map;
			do
			{
				space();
				String key = string();
				expect(':');
				map.put(key, value());
			} while (next(','));
			expect('}');
			return map;
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<>();
			i++;
			if (next(']'))
				return list;
			do
				list.add(value());
			while (next(','));
			expect(']');
			return list;
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", i))
		{
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i))
		{
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i))
		{
			i += 4;
			return null;
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		if (start == i)
			throw error("unexpected character");
		return Double.valueOf(s.substring(start, i));
	}

	private String string()
	{
		if (i >= s.length() || s.charAt(i) != '"')
			throw error("string expected");
		StringBuilder out = new StringBuilder();
		i++;
		while (i < s.length())
		{
			char c = s.charAt(i++);
			if (c == '"')
				return out.toString();
			if (c != '\\')
			{
				out.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e)
			{
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: out.append(e);
			}
		}
		throw error("unterminated string");
	}

	private void space()
	{
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean next(char c)
	{
		space();
		if (i < s.length() && s.charAt(i) == c)
		{
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c)
	{
		if (!next(c))
			throw error("'" + c + "' expected");
	}

	private IllegalArgumentException error(String what)
	{
		return new IllegalArgumentException("Bad JSON at " + i + ": " + what);
	}
}
