// Stand-in of the platform's expression evaluation for data sets: a small SQL-like evaluator.
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One parsed expression, optionally followed by an alias ("expr alias" or "expr as alias").
 * Names (dotted allowed) are looked up through the resolver given to {@link #eval}.
 */
public class Expression {

    private interface Node {
        Object eval(Function<String, Object> r);
    }

    private static final List<String> CMP = Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=");

    private final Node root;
    private final String alias;

    private Expression(Node root, String alias) {
        this.root = root;
        this.alias = alias;
    }

    /** Parses one expression with an optional trailing alias. */
    public static Expression parse(String text) {
        return new Parser(text).item();
    }

    /** Parses a comma separated list of items such as "a, concat('-',b) c, 2*x/y as z". */
    public static List<Expression> parseList(String text) {
        List<Expression> list = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                if (!text.substring(start, i).trim().isEmpty()) {
                    list.add(parse(text.substring(start, i)));
                }
                start = i + 1;
            }
        }
        return list;
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** The alias, or the name itself for a plain name, or the trimmed text otherwise. */
    public String getAlias() {
        return alias;
    }

    /** Orders values: null first, numbers numerically, booleans, dates, text otherwise. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : parseDate(text(a));
            Date y = b instanceof Date ? (Date) b : parseDate(text(b));
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrNull(a), y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    /** Date text as QFilter.toString() writes it: "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; null when it is no date. */
    private static Date parseDate(String text) {
        try {
            return DynamicProperty.toDate(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Equality where null equals only null. */
    public static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    /** A value usable as a hash key: equal numbers of any Java type give the same key. */
    public static Object key(Object v) {
        return v instanceof Number ? num(v).stripTrailingZeros() : v;
    }

    /** + - * / on two values; null gives null, + with text concatenates. */
    public static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = num(a), y = num(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL128);
        }
    }

    public static BigDecimal num(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static String text(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal numOrNull(Object v) {
        try {
            return num(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "text like pattern" with SQL wildcards: % any run of characters, _ one character. */
    public static boolean like(String text, String pattern) {
        StringBuilder b = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            b.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(b.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** "a op b" for op = == != <> > >= < <=; an ordering with a null side is false. */
    public static boolean compareOp(String op, Object a, Object b) {
        if ("=".equals(op) || "==".equals(op)) {
            return equal(a, b);
        }
        if ("!=".equals(op) || "<>".equals(op)) {
            return !equal(a, b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
    }

    /** Recursive descent parser over a token list; string literals are kept as tokens starting with a quote. */
    private static class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int p;

        Parser(String text) {
            this.text = text;
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'') {
                    StringBuilder b = new StringBuilder("'");
                    while (true) {
                        if (j >= n) {
                            throw error();
                        }
                        char d = text.charAt(j++);
                        if (d == '\'' && j < n && text.charAt(j) == '\'') {
                            j++;
                        } else if (d == '\'') {
                            break;
                        }
                        b.append(d);
                    }
                    tokens.add(b.toString());
                    i = j;
                    continue;
                }
                if (Character.isDigit(c) || c == '.') {
                    while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.'
                            || "eE".indexOf(text.charAt(j)) >= 0 && j + 1 < n && "+-0123456789".indexOf(text.charAt(j + 1)) >= 0
                            || "+-".indexOf(text.charAt(j)) >= 0 && "eE".indexOf(text.charAt(j - 1)) >= 0)) {
                        j++;
                    }
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.$".indexOf(text.charAt(j)) >= 0)) {
                        j++;
                    }
                } else if (j < n && CMP.contains(text.substring(i, j + 1))) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad expression at token " + p + ": " + text);
        }

        private boolean kw(String k) {
            if (p < tokens.size() && tokens.get(p).equalsIgnoreCase(k)) {
                p++;
                return true;
            }
            return false;
        }

        private void expect(String k) {
            if (!kw(k)) {
                throw error();
            }
        }

        private static boolean ident(String t) {
            return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$';
        }

        Expression item() {
            Node node = or();
            String alias = p == 1 && ident(tokens.get(0)) ? tokens.get(0) : text.trim();
            if (kw("as") || p < tokens.size() && ident(tokens.get(p))) {
                if (p >= tokens.size()) {
                    throw error();
                }
                alias = tokens.get(p++);
            }
            if (p < tokens.size()) {
                throw error();
            }
            return new Expression(node, alias);
        }

        private Node or() {
            return binary(Arrays.asList("or"), this::and);
        }

        private Node and() {
            return binary(Arrays.asList("and"), this::not);
        }

        private Node not() {
            if (kw("not")) {
                Node a = not();
                return r -> !bool(a.eval(r));
            }
            return cmp();
        }

        private Node cmp() {
            Node l = add();
            if (kw("is")) {
                boolean neg = kw("not");
                expect("null");
                return r -> (l.eval(r) == null) != neg;
            }
            boolean neg = kw("not");
            if (kw("in")) {
                expect("(");
                List<Node> list = args();
                return r -> {
                    Object v = l.eval(r);
                    for (Node x : list) {
                        if (equal(v, x.eval(r))) {
                            return !neg;
                        }
                    }
                    return neg;
                };
            }
            if (kw("like")) {
                Node pat = add();
                return r -> {
                    Object v = l.eval(r), q = pat.eval(r);
                    return (v != null && q != null && like(text(v), text(q))) != neg;
                };
            }
            if (neg) {
                throw error();
            }
            if (p < tokens.size() && CMP.contains(tokens.get(p))) {
                String op = tokens.get(p++);
                Node b = add();
                return r -> compareOp(op, l.eval(r), b.eval(r));
            }
            return l;
        }

        /** The comma separated items up to the closing parenthesis, after the opening one. */
        private List<Node> args() {
            List<Node> list = new ArrayList<>();
            if (!kw(")")) {
                do {
                    list.add(or());
                } while (kw(","));
                expect(")");
            }
            return list;
        }

        private Node add() {
            return binary(Arrays.asList("+", "-"), this::mul);
        }

        private Node mul() {
            return binary(Arrays.asList("*", "/"), this::unary);
        }

        /** A left-associative chain of one precedence level: and, or, + -, * /. */
        private Node binary(List<String> ops, Supplier<Node> operand) {
            Node l = operand.get();
            while (p < tokens.size() && ops.contains(tokens.get(p).toLowerCase())) {
                String op = tokens.get(p++).toLowerCase();
                Node a = l, b = operand.get();
                l = r -> "or".equals(op) ? (Object) (bool(a.eval(r)) || bool(b.eval(r)))
                        : "and".equals(op) ? (Object) (bool(a.eval(r)) && bool(b.eval(r)))
                        : arith(op.charAt(0), a.eval(r), b.eval(r));
            }
            return l;
        }

        private Node unary() {
            if (kw("-")) {
                Node a = unary();
                return r -> arith('*', -1L, a.eval(r));
            }
            return primary();
        }

        private Node primary() {
            if (p >= tokens.size()) {
                throw error();
            }
            String t = tokens.get(p++);
            char c = t.charAt(0);
            if ("(".equals(t)) {
                Node e = or();
                expect(")");
                return e;
            }
            if (c == '\'') {
                String v = t.substring(1);
                return r -> v;
            }
            if (Character.isDigit(c) || c == '.') {
                Object v = t.matches("\\d{1,18}") ? (Object) Long.valueOf(t) : new BigDecimal(t);
                return r -> v;
            }
            if (!ident(t)) {
                throw error();
            }
            if ("null".equalsIgnoreCase(t)) {
                return r -> null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                Boolean v = Boolean.valueOf(t.toLowerCase());
                return r -> v;
            }
            if (kw("(")) {
                // Only concat is accepted as a function here, and any other function name throws;
                // the platform's data set expressions also accept other functions.
                if (!"concat".equalsIgnoreCase(t)) {
                    throw new IllegalArgumentException("Unknown function " + t + " in: " + text);
                }
                List<Node> args = args();
                return r -> {
                    StringBuilder b = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(r);
                        b.append(v == null ? "" : text(v));
                    }
                    return b.toString();
                };
            }
            return r -> r.apply(t);
        }
    }
}
