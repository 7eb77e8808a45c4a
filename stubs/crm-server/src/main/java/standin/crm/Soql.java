// Stand-in of the CRM web service: its query language (SOQL), read over the in-memory records.
package standin.crm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed query: {@code SELECT f1, f2 FROM Type [WHERE cond] [ORDER BY f [ASC|DESC] [NULLS FIRST|LAST], ...]
 * [LIMIT n] [OFFSET n]}, where cond joins comparisons ({@code = != <> < <= > >= LIKE}, {@code [NOT] IN (...)})
 * with AND, OR, NOT and parentheses. Values: 'quoted' strings, numbers, dates, true, false, null.
 * <p>
 * {@link #parse} checks the text against {@link Schema} once (MALFORMED_QUERY, INVALID_TYPE or
 * INVALID_FIELD faults); then {@link #run} reads the Store, {@link #matches} tests one record against
 * the WHERE clause, and {@link #select} keeps a record's selected fields.
 */
public final class Soql {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^'\\\\]|\\\\.)*'|<=|>=|!=|<>|[=<>(),]|[A-Za-z0-9_.:+\\-]+)");

    private final Schema.SObjectType type;
    private final List<String> fields = new ArrayList<>();
    private Predicate<Map<String, Object>> where = record -> true;
    private Comparator<Map<String, Object>> order;
    private int limit = Integer.MAX_VALUE;
    private int offset;

    private final List<String> tokens = new ArrayList<>();
    private int at;

    private Soql(String text) throws SoapFault {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw malformed("unexpected text: " + text.substring(end).trim());
        }
        expect("SELECT");
        List<String> names = new ArrayList<>();
        do {
            names.add(next());
        } while (accept(","));
        expect("FROM");
        String typeName = next();
        type = Schema.type(typeName);
        if (type == null) {
            throw new SoapFault("INVALID_TYPE", "sObject type '" + typeName + "' is not supported.", "InvalidSObjectFault");
        }
        for (String name : names) {
            fields.add(field(name).name);
        }
        if (accept("WHERE")) {
            where = or();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String field = field(next()).name;
                boolean desc = accept("DESC");
                if (!desc) {
                    accept("ASC");
                }
                boolean nullsLast = accept("NULLS") && next().equalsIgnoreCase("LAST");
                Comparator<Map<String, Object>> c = (a, b) -> compareNullable(a.get(field), b.get(field), nullsLast);
                // reversed() also flips where nulls go, so DESC sorts nulls last by default and
                // DESC NULLS LAST puts them first, whereas Salesforce places nulls as NULLS says,
                // first by default.
                c = desc ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            limit = number(next());
        }
        if (accept("OFFSET")) {
            offset = number(next());
        }
        if (at < tokens.size()) {
            throw malformed("unexpected token: " + tokens.get(at));
        }
    }

    public static Soql parse(String text) throws SoapFault {
        return new Soql(text == null ? "" : text);
    }

    /** The type queried. */
    public String type() {
        return type.name;
    }

    /** The selected fields, as the schema names them. */
    public List<String> fields() {
        return fields;
    }

    /** True when the record meets the WHERE clause. */
    public boolean matches(Map<String, Object> record) {
        return where.test(record);
    }

    /** The selected fields of a record, in the order selected. */
    public Map<String, Object> select(Map<String, Object> record) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : fields) {
            result.put(field, record.get(field));
        }
        return result;
    }

    /** The matching records (with the deleted ones too, for queryAll), ordered, limited and selected. */
    public List<Map<String, Object>> run(Store store, boolean includeDeleted) {
        List<Map<String, Object>> found = new ArrayList<>();
        List<Map<String, Object>> all = new ArrayList<>();
        synchronized (store) {
            all.addAll(store.records(type.name).values());
            if (includeDeleted) {
                all.addAll(store.deleted(type.name).values());
            }
        }
        for (Map<String, Object> record : all) {
            if (matches(record)) {
                found.add(record);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = offset; i < found.size() && result.size() < limit; i++) {
            result.add(select(found.get(i)));
        }
        return result;
    }

    private Predicate<Map<String, Object>> or() throws SoapFault {
        Predicate<Map<String, Object>> left = and();
        // AND binds tighter than OR here, so a = 1 AND b = 2 OR c = 3 parses, whereas Salesforce
        // rejects AND and OR mixed without parentheses.
        while (accept("OR")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Map<String, Object>> and() throws SoapFault {
        Predicate<Map<String, Object>> left = not();
        while (accept("AND")) {
            left = left.and(not());
        }
        return left;
    }

    private Predicate<Map<String, Object>> not() throws SoapFault {
        if (accept("NOT")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<Map<String, Object>> inner = or();
            expect(")");
            return inner;
        }
        String field = field(next()).name;
        boolean negate = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                // Only literal values are read, so a semi-join such as Id IN (SELECT ...) fails
                // here as an unexpected value, unlike Salesforce, which accepts it.
                values.add(value(next()));
            } while (accept(","));
            expect(")");
            Predicate<Map<String, Object>> in = r -> values.stream().anyMatch(v -> compare(r.get(field), v) == 0);
            return negate ? in.negate() : in;
        }
        if (negate) {
            throw malformed("expected IN after NOT");
        }
        String op = next().toUpperCase();
        Object value = value(next());
        switch (op) {
            case "=":
                return r -> compare(r.get(field), value) == 0;
            case "!=":
            case "<>":
                return r -> compare(r.get(field), value) != 0;
            case "<":
                return r -> r.get(field) != null && value != null && compare(r.get(field), value) < 0;
            case "<=":
                return r -> r.get(field) != null && value != null && compare(r.get(field), value) <= 0;
            case ">":
                return r -> r.get(field) != null && value != null && compare(r.get(field), value) > 0;
            case ">=":
                return r -> r.get(field) != null && value != null && compare(r.get(field), value) >= 0;
            case "LIKE":
                Pattern like = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.CASE_INSENSITIVE);
                return r -> r.get(field) != null && like.matcher(String.valueOf(r.get(field))).matches();
            default:
                throw malformed("unknown operator " + op);
        }
    }

    /** Equal (0), less or greater; texts ignore case, numbers compare as numbers, null equals only null. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareToIgnoreCase(y);
        }
    }

    private static int compareNullable(Object a, Object b, boolean nullsLast) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null) == nullsLast ? 1 : -1;
        }
        return compare(a, b);
    }

    private Schema.Field field(String name) throws SoapFault {
        Schema.Field field = type.field(name);
        if (field == null) {
            throw new SoapFault("INVALID_FIELD", "No such column '" + name + "' on entity '" + type.name + "'", "InvalidFieldFault");
        }
        return field;
    }

    private Object value(String token) throws SoapFault {
        if (token.startsWith("'")) {
            // A backslash keeps only the character after it, so '\n' gives the letter n, whereas
            // Salesforce reads \n as a newline.
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        // Unquoted words other than true and false are refused, so date literals such as TODAY
        // fail with MALFORMED_QUERY here, though Salesforce accepts them.
        if (!token.matches("[A-Za-z0-9_.:+\\-]+") || token.matches("[A-Za-z_].*") && !token.matches("(?i)true|false")) {
            throw malformed("unexpected value " + token);
        }
        return token;
    }

    private int number(String token) throws SoapFault {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw malformed("expected a number, found " + token);
        }
    }

    private String next() throws SoapFault {
        if (at >= tokens.size()) {
            throw malformed("unexpected end of query");
        }
        return tokens.get(at++);
    }

    private boolean accept(String keyword) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(keyword)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws SoapFault {
        if (!accept(keyword)) {
            throw malformed("expected " + keyword + (at < tokens.size() ? ", found " + tokens.get(at) : ""));
        }
    }

    private static SoapFault malformed(String message) {
        return new SoapFault("MALFORMED_QUERY", message, "MalformedQueryFault");
    }
}
