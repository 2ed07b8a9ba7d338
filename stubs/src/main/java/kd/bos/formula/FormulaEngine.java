// Stand-in for the platform's formula engine, written for this project's callers; not the platform itself.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.function.BOSUDFunction;

/**
 * Excel-like formulas: numbers, "text", variables (names with dots, such as S1.A), + - * / ( ), "&" joins
 * texts, "+" joins when a side is not a number, and calls of the given functions.
 */
public class FormulaEngine {

    private static final Pattern NAME = Pattern.compile("\"[^\"]*\"|([A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*)(\\s*\\()?");

    /** The variables of an expression: names that are not quoted and not called. */
    public static String[] extractVariables(String expression) {
        Set<String> vars = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression == null ? "" : expression);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null) {
                vars.add(m.group(1));
            }
        }
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(Object expression, Map<?, ?> variables, BOSUDFunction[] functions) {
        Parser p = new Parser(String.valueOf(expression), variables, functions);
        Object v = p.sum();
        if (p.at < p.text.length()) {
            throw new IllegalArgumentException("Bad formula: " + expression);
        }
        return v;
    }

    private static final class Parser {
        private final String text;
        private final Map<?, ?> variables;
        private final BOSUDFunction[] functions;
        private int at;

        Parser(String text, Map<?, ?> variables, BOSUDFunction[] functions) {
            this.text = text;
            this.variables = variables;
            this.functions = functions == null ? new BOSUDFunction[0] : functions;
        }

        Object sum() {
            Object v = product();
            for (char op = peek(); op == '+' || op == '-' || op == '&'; op = peek()) {
                at++;
                Object r = product();
                BigDecimal a = number(v);
                BigDecimal b = number(r);
                v = op != '&' && a != null && b != null ? (op == '+' ? a.add(b) : a.subtract(b)) : text(v) + text(r);
            }
            return v;
        }

        Object product() {
            Object v = factor();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                at++;
                BigDecimal a = number(v);
                BigDecimal b = number(factor());
                v = op == '*' ? a.multiply(b) : a.divide(b, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return v;
        }

        Object factor() {
            char c = peek();
            if (c == '(') {
                at++;
                Object v = sum();
                expect(')');
                return v;
            }
            if (c == '"') {
                int end = text.indexOf('"', at + 1);
                String s = text.substring(at + 1, end);
                at = end + 1;
                return s;
            }
            Matcher m = Pattern.compile("\\d+(\\.\\d+)?|[A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*").matcher(text);
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("Bad formula: " + text);
            }
            String token = m.group();
            at = m.end();
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            if (peek() == '(') {
                at++;
                List<Object> args = new ArrayList<>();
                while (peek() != ')') {
                    args.add(sum());
                    if (peek() == ',') {
                        at++;
                    }
                }
                expect(')');
                for (BOSUDFunction f : functions) {
                    if (f.getName().equalsIgnoreCase(token)) {
                        return f.call(args.toArray());
                    }
                }
                throw new IllegalArgumentException("Unknown function " + token);
            }
            Object v = variables.get(token);
            return v == null ? "" : v;
        }

        char peek() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at < text.length() ? text.charAt(at) : 0;
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Bad formula: " + text);
            }
            at++;
        }

        static BigDecimal number(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        static String text(Object v) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        }
    }
}
