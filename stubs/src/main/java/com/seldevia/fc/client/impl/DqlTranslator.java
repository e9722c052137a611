// Stand-in for the repository server: translates the DQL that the code issues to SQL for H2.
package com.seldevia.fc.client.impl;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seldevia.fc.common.DfException;

/**
 * Translates one DQL statement to SQL and runs it. The statements are
 * {@code select [distinct] ... from type[(all)] [alias], ... [where ...] [order by ...] [enable(row_based)]}
 * and {@code update type objects set attr = value, ... [where ...]} (which returns one row,
 * {@code objects_updated}). A type reads the view of its name; a repeating attribute reads the
 * {@code _r} table of its type: {@code any attr <op> operand} tests any of its values (on a
 * single attribute, the one value), with
 * {@code enable(row_based)} each value is a row of its own (values of one index together), and
 * selected without it, all values come as one repeating value. Also translated:
 * {@code IS [NOT] NULLSTRING}, {@code FOLDER('path')} (objects filed directly in the folder),
 * {@code DATE('text', 'mask')}, subqueries, and {@code true}/{@code false}. Literals become
 * parameters. Anything else throws DfException naming the statement.
 */
class DqlTranslator {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("select", "distinct",
			"from", "where", "and", "or", "not", "in", "is", "null", "like", "order", "by", "asc", "desc",
			"as", "exists", "between", "escape"));

	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private final Docbase docbase;
	private final String dql;
	private final List<String> toks = new ArrayList<String>();
	private List<Object> params = new ArrayList<Object>();
	private int aliasCount;

	DqlTranslator(Docbase docbase, String dql) {
		this.docbase = docbase;
		this.dql = dql;
	}

	/** One entry of a from list, with the joins of its repeating tables (row based). */
	private static final class Entry {
		final String alias;
		final TypeInfo type;
		final String table;
		final Map<String, String> joins = new LinkedHashMap<String, String>();

		Entry(String alias, TypeInfo type, String table) {
			this.alias = alias;
			this.type = type;
			this.table = table;
		}
	}

	/** The from entries of a select, and the scope it is nested in. */
	private static final class Scope {
		final List<Entry> entries = new ArrayList<Entry>();
		final Scope outer;
		final boolean rowBased;

		Scope(Scope outer, boolean rowBased) {
			this.outer = outer;
			this.rowBased = rowBased;
		}
	}

	Collection execute(Connection connection) throws DfException {
		try {
			tokenize();
			if (toks.isEmpty()) {
				throw fail("empty statement");
			}
			if (is(0, "update")) {
				return update(connection);
			}
			if (!is(0, "select")) {
				throw fail("not a select or update statement");
			}
			boolean rowBased = false;
			int end = toks.size();
			if (end >= 4 && is(end - 4, "enable") && is(end - 3, "(") && is(end - 2, "row_based") && is(end - 1, ")")) {
				rowBased = true;
				end -= 4;
			}
			String sql = select(0, end, null, rowBased);
			return query(connection, sql);
		} catch (SQLException e) {
			throw new DfException("DQL failed: " + dql + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new DfException("Cannot translate DQL: " + dql + ": " + e, e);
		}
	}

	private DfException fail(String why) {
		return new DfException("Cannot translate DQL: " + dql + " (" + why + ")");
	}

	// ---- tokens

	private void tokenize() throws DfException {
		int i = 0;
		int n = dql.length();
		while (i < n) {
			char c = dql.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder sb = new StringBuilder("'");
				i++;
				while (true) {
					if (i >= n) {
						throw fail("unterminated string");
					}
					if (dql.charAt(i) == '\'') {
						if (i + 1 < n && dql.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(dql.charAt(i++));
				}
				toks.add(sb.toString());
			} else if (Character.isDigit(c) || "+-.".indexOf(c) >= 0 && i + 1 < n && Character.isDigit(dql.charAt(i + 1))) {
				Matcher m = NUMBER.matcher(dql).region(i, n);
				m.lookingAt();
				toks.add(m.group());
				i = m.end();
			} else if (Character.isLetter(c) || c == '_') {
				int s = i;
				while (i < n && (Character.isLetterOrDigit(dql.charAt(i)) || dql.charAt(i) == '_'
						|| dql.charAt(i) == '.')) {
					i++;
				}
				toks.add(dql.substring(s, i));
			} else if (i + 1 < n && (dql.startsWith("<>", i) || dql.startsWith("<=", i) || dql.startsWith(">=", i)
					|| dql.startsWith("!=", i))) {
				toks.add(dql.substring(i, i + 2));
				i += 2;
			} else if ("=<>(),*".indexOf(c) >= 0) {
				toks.add(String.valueOf(c));
				i++;
			} else {
				throw fail("unexpected character " + c);
			}
		}
	}

	private boolean is(int i, String word) {
		return i >= 0 && i < toks.size() && toks.get(i).equalsIgnoreCase(word);
	}

	private static boolean isString(String t) {
		return t.startsWith("'");
	}

	private static boolean isNumber(String t) {
		return NUMBER.matcher(t).matches();
	}

	private static boolean isName(String t) {
		return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
	}

	/** The index of the first of the words at depth 0 in [from, end), or end. */
	private int find(int from, int end, String... words) {
		int depth = 0;
		for (int i = from; i < end; i++) {
			String t = toks.get(i);
			if (t.equals("(")) {
				depth++;
			} else if (t.equals(")")) {
				depth--;
			} else if (depth == 0) {
				for (String w : words) {
					if (t.equalsIgnoreCase(w)) {
						return i;
					}
				}
			}
		}
		return end;
	}

	/** The index of the parenthesis closing the one at i. */
	private int closing(int i) throws DfException {
		int depth = 0;
		for (int j = i; j < toks.size(); j++) {
			if (toks.get(j).equals("(")) {
				depth++;
			} else if (toks.get(j).equals(")") && --depth == 0) {
				return j;
			}
		}
		throw fail("unbalanced parentheses");
	}

	// ---- statements

	/** SQL for the select in [start, end). */
	private String select(int start, int end, Scope outer, boolean rowBased) throws DfException {
		int i = start + 1;
		boolean distinct = is(i, "distinct");
		if (distinct) {
			i++;
		}
		int from = find(i, end, "from");
		int where = find(from, end, "where");
		int order = find(from, end, "order");
		int fromEnd = Math.min(where, order);
		Scope scope = new Scope(outer, rowBased);
		fromList(from + 1, fromEnd, scope);
		String items = expr(i, from, scope, true);
		String cond = where < end ? " WHERE " + expr(where + 1, order, scope, false) : "";
		String sort = "";
		if (order < end) {
			if (!is(order + 1, "by")) {
				throw fail("order without by");
			}
			sort = " ORDER BY " + expr(order + 2, end, scope, false);
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		if (distinct) {
			sql.append("DISTINCT ");
		}
		sql.append(items).append(" FROM ");
		for (int e = 0; e < scope.entries.size(); e++) {
			Entry en = scope.entries.get(e);
			if (e > 0) {
				sql.append(", ");
			}
			sql.append(en.table).append(' ').append(en.alias);
			for (String join : en.joins.values()) {
				sql.append(join);
			}
		}
		return sql.append(cond).append(sort).toString();
	}

	private void fromList(int start, int end, Scope scope) throws DfException {
		int i = start;
		while (i < end) {
			String name = toks.get(i++).toLowerCase();
			if (!isName(name)) {
				throw fail("expected a type name at " + name);
			}
			if (is(i, "(") && is(i + 1, "all") && is(i + 2, ")")) {
				i += 3;
			}
			String alias = name;
			if (i < end && !toks.get(i).equals(",")) {
				alias = toks.get(i++).toLowerCase();
			}
			TypeInfo type = docbase.findType(name);
			scope.entries.add(new Entry(alias, type, name));
			if (i < end) {
				if (!toks.get(i).equals(",")) {
					throw fail("unexpected " + toks.get(i) + " in the from list");
				}
				i++;
			}
		}
		if (scope.entries.isEmpty()) {
			throw fail("no type in the from list");
		}
	}

	/** SQL for the expression tokens in [start, end) (a select list, condition or order). */
	private String expr(int start, int end, Scope scope, boolean selectList) throws DfException {
		StringBuilder sql = new StringBuilder();
		int i = start;
		while (i < end) {
			String t = toks.get(i);
			String lower = t.toLowerCase();
			if (isString(t)) {
				params.add(t.substring(1));
				sql.append(" ?");
				i++;
			} else if (isNumber(t)) {
				params.add(new BigDecimal(t));
				sql.append(" ?");
				i++;
			} else if (lower.equals("true") || lower.equals("false")) {
				params.add(Boolean.valueOf(lower));
				sql.append(" ?");
				i++;
			} else if (t.equals("(") && is(i + 1, "select")) {
				int close = closing(i);
				sql.append(" (").append(select(i + 1, close, scope, false)).append(')');
				i = close + 1;
			} else if (lower.equals("any")) {
				if (scope.rowBased || !repeating(toks.get(i + 1), scope)) {
					i++;
				} else {
					i = any(i + 1, end, scope, sql);
				}
			} else if (lower.equals("folder") && is(i + 1, "(")) {
				int close = closing(i + 1);
				// Only FOLDER with exactly one quoted path is accepted, and it matches objects
				// filed directly in that folder. In repository DQL, FOLDER also takes a DESCEND
				// option for subfolders and an ID(...) form, but here both throw.
				if (close != i + 3 || !isString(toks.get(i + 2))) {
					throw fail("FOLDER takes one path");
				}
				Entry en = scope.entries.get(0);
				params.add(toks.get(i + 2).substring(1));
				sql.append(" EXISTS (SELECT 1 FROM dm_sysobject_r fx JOIN dm_folder_r fp ON fp.r_object_id = fx.i_folder_id"
						+ " WHERE fx.r_object_id = ").append(en.alias).append(".r_object_id AND fp.r_folder_path = ?)");
				i = close + 1;
			} else if (lower.equals("date") && is(i + 1, "(")) {
				int close = closing(i + 1);
				// Only the two-string form DATE('text', 'mask') is accepted, and any other form
				// throws. In repository DQL, DATE also takes a single text without a mask and
				// keywords such as NOW or TODAY.
				if (close != i + 5 || !isString(toks.get(i + 2)) || !isString(toks.get(i + 4))) {
					throw fail("DATE takes a text and a mask");
				}
				params.add(date(toks.get(i + 2).substring(1), toks.get(i + 4).substring(1)));
				sql.append(" ?");
				i = close + 1;
			} else if (lower.equals("as")) {
				sql.append(" AS ").append(toks.get(i + 1));
				i += 2;
			} else if (isName(t) && !KEYWORDS.contains(lower) && !is(i + 1, "(")) {
				boolean nullString = is(i + 1, "is") && (is(i + 2, "nullstring")
						|| is(i + 2, "not") && is(i + 3, "nullstring"));
				String col = column(t, scope, selectList, !is(i + 1, "as"));
				if (nullString) {
					boolean not = is(i + 2, "not");
					sql.append(" COALESCE(").append(col).append(", '')").append(not ? " <> ''" : " = ''");
					i += not ? 4 : 3;
				} else {
					sql.append(' ').append(col);
					i++;
				}
			} else if (t.equals("!=")) {
				sql.append(" <>");
				i++;
			} else {
				sql.append(' ').append(KEYWORDS.contains(lower) ? t.toUpperCase() : t);
				i++;
			}
		}
		return sql.toString().trim();
	}

	/** {@code any attr <op> operand}, from the token after any: an EXISTS over the attribute's values. */
	private int any(int i, int end, Scope scope, StringBuilder sql) throws DfException {
		String ref = toks.get(i);
		Entry en = entry(ref, scope);
		String attrName = ref.substring(ref.indexOf('.') + 1).toLowerCase();
		TypeInfo.Attr a = en.type.getAttr(attrName);
		int j = i + 1;
		if (is(j, "not") && is(j + 1, "in")) {
			j += 2;
		} else if (is(j, "is") && is(j + 1, "not") && is(j + 2, "null")) {
			j += 3;
		} else if (is(j, "is") && is(j + 1, "null")) {
			j += 2;
		} else {
			j++;
		}
		int operandEnd;
		if (is(j - 1, "null")) {
			operandEnd = j;
		} else if (is(j, "(")) {
			operandEnd = closing(j) + 1;
		} else if (is(j + 1, "(")) {
			operandEnd = closing(j + 1) + 1;
		} else {
			operandEnd = j + 1;
		}
		if (operandEnd > end) {
			throw fail("incomplete ANY predicate");
		}
		String x = "x" + (aliasCount++);
		StringBuilder op = new StringBuilder();
		for (int k = i + 1; k < j; k++) {
			op.append(' ').append(toks.get(k).equals("!=") ? "<>" : toks.get(k).toUpperCase());
		}
		sql.append(" EXISTS (SELECT 1 FROM ").append(a.table).append(' ').append(x).append(" WHERE ").append(x)
				.append(".r_object_id = ").append(en.alias).append(".r_object_id AND ").append(x).append('.')
				.append(a.name).append(op).append(' ').append(expr(j, operandEnd, scope, false)).append(')');
		return operandEnd;
	}

	/** True when the column reference names a repeating attribute. */
	private boolean repeating(String ref, Scope scope) throws DfException {
		Entry en = entry(ref, scope);
		TypeInfo.Attr a = en.type == null ? null : en.type.getAttr(ref.substring(ref.indexOf('.') + 1));
		return a != null && a.repeating;
	}

	/** The from entry that a column reference names (alias.attr), or that has the attribute. */
	private Entry entry(String ref, Scope scope) throws DfException {
		int dot = ref.indexOf('.');
		String alias = dot < 0 ? null : ref.substring(0, dot).toLowerCase();
		String attrName = ref.substring(dot + 1).toLowerCase();
		for (Scope s = scope; s != null; s = s.outer) {
			for (Entry en : s.entries) {
				if (alias != null ? en.alias.equals(alias)
						: en.type != null && (en.type.getAttr(attrName) != null || attrName.equals("r_object_id")
								|| attrName.equals("r_object_type"))) {
					return en;
				}
			}
		}
		if (alias == null && scope.entries.size() == 1 && scope.entries.get(0).type == null) {
			return scope.entries.get(0);
		}
		throw fail("unknown attribute or alias " + ref);
	}

	/** SQL for a column reference; a repeating one in a select list is named after its attribute unless named. */
	private String column(String ref, Scope scope, boolean selectItem, boolean name) throws DfException {
		Entry en = entry(ref, scope);
		String attrName = ref.substring(ref.indexOf('.') + 1).toLowerCase();
		if (en.type == null || attrName.equals("r_object_id") || attrName.equals("r_object_type")) {
			return en.alias + "." + attrName;
		}
		TypeInfo.Attr a = en.type.getAttr(attrName);
		if (a == null) {
			throw fail("type " + en.type.getName() + " has no attribute " + attrName);
		}
		if (!a.repeating) {
			return en.alias + "." + attrName;
		}
		if (scope.rowBased || scope.outer != null && selectItem) {
			String r = en.joins.isEmpty() ? null : en.alias + "_r0";
			if (!en.joins.containsKey(a.table)) {
				String ra = en.alias + "_r" + en.joins.size();
				en.joins.put(a.table, r == null
						? " JOIN " + a.table + " " + ra + " ON " + ra + ".r_object_id = " + en.alias + ".r_object_id"
						: " LEFT JOIN " + a.table + " " + ra + " ON " + ra + ".r_object_id = " + en.alias
								+ ".r_object_id AND " + ra + ".i_position = " + r + ".i_position");
			}
			String ra = en.alias + "_r" + new ArrayList<String>(en.joins.keySet()).indexOf(a.table);
			return ra + "." + attrName + (selectItem && name ? " AS " + attrName : "");
		}
		if (selectItem) {
			return "(SELECT ARRAY_AGG(v." + attrName + " ORDER BY v.i_position) FROM " + a.table
					+ " v WHERE v.r_object_id = " + en.alias + ".r_object_id)" + (name ? " AS " + attrName : "");
		}
		throw fail("repeating attribute " + ref + " without ANY");
	}

	/** A DQL date: text read with a DQL mask (yyyy, yy, mm month, mon, dd, hh, mi minutes, ss). */
	private Timestamp date(String text, String mask) throws DfException {
		StringBuilder p = new StringBuilder();
		String m = mask.toLowerCase();
		String[][] parts = { { "yyyy", "yyyy" }, { "yy", "yy" }, { "mon", "MMM" }, { "mm", "MM" }, { "dd", "dd" },
				{ "hh", "HH" }, { "mi", "mm" }, { "ss", "ss" } };
		int i = 0;
		next: while (i < m.length()) {
			for (String[] part : parts) {
				if (m.startsWith(part[0], i)) {
					p.append(part[1]);
					i += part[0].length();
					continue next;
				}
			}
			p.append('\'').append(m.charAt(i++)).append('\'');
		}
		try {
			return new Timestamp(new SimpleDateFormat(p.toString()).parse(text).getTime());
		} catch (ParseException e) {
			throw fail("date " + text + " does not match " + mask);
		}
	}

	private Collection update(Connection c) throws DfException, SQLException {
		TypeInfo type = docbase.getType(toks.get(1));
		if (!is(2, "objects") || !is(3, "set")) {
			throw fail("expected update <type> objects set");
		}
		int where = find(4, toks.size(), "where");
		Map<String, StringBuilder> sets = new LinkedHashMap<String, StringBuilder>();
		Map<String, List<Object>> setParams = new HashMap<String, List<Object>>();
		int i = 4;
		while (i < where) {
			TypeInfo.Attr a = type.getAttr(toks.get(i));
			// Repeating attributes are refused here, as are values longer than one token. In
			// repository DQL, UPDATE ... OBJECTS can change repeating attributes with APPEND,
			// INSERT, REMOVE and TRUNCATE.
			if (a == null || a.repeating || !is(i + 1, "=") || i + 2 >= where) {
				throw fail("cannot set " + toks.get(i));
			}
			params = new ArrayList<Object>();
			String value = expr(i + 2, i + 3, new Scope(null, false), false);
			StringBuilder set = sets.get(a.table);
			if (set == null) {
				sets.put(a.table, set = new StringBuilder());
				setParams.put(a.table, new ArrayList<Object>());
			}
			set.append(set.length() == 0 ? "" : ", ").append(a.name).append(" = ").append(value);
			setParams.get(a.table).addAll(params);
			i += 3;
			if (i < where && !toks.get(i++).equals(",")) {
				throw fail("expected , between assignments");
			}
		}
		params = new ArrayList<Object>();
		Scope scope = new Scope(null, false);
		scope.entries.add(new Entry(type.getName(), type, type.getName()));
		String cond = where < toks.size() ? " WHERE " + expr(where + 1, toks.size(), scope, false) : "";
		List<Object> condParams = params;
		int updated = 0;
		for (Map.Entry<String, StringBuilder> set : sets.entrySet()) {
			List<Object> all = new ArrayList<Object>(setParams.get(set.getKey()));
			all.addAll(condParams);
			updated = run(c, "UPDATE " + set.getKey() + " SET " + set.getValue() + " WHERE r_object_id IN (SELECT "
					+ type.getName() + ".r_object_id FROM " + type.getName() + " " + type.getName() + cond + ")", all);
		}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("objects_updated", Integer.valueOf(updated));
		return new Collection(Collections.singletonList(row));
	}

	private static int run(Connection c, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private Collection query(Connection c, String sql) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
				}
				rows.add(row);
			}
		} finally {
			ps.close();
		}
		return new Collection(rows);
	}

	private static Object value(Object v) throws SQLException {
		if (v instanceof Timestamp) {
			return new java.util.Date(((Timestamp) v).getTime());
		}
		if (v instanceof Array || v instanceof Object[]) {
			Object[] values = v instanceof Array ? (Object[]) ((Array) v).getArray() : (Object[]) v;
			List<Object> list = new ArrayList<Object>();
			for (Object o : values) {
				list.add(value(o));
			}
			return list;
		}
		return v;
	}
}
