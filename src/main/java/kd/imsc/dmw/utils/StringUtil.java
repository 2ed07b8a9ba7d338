package kd.imsc.dmw.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

/**
 * @Description: the string util class
 */
public class StringUtil {

    private StringUtil(){}
    /** 常量：点（"."） */
    public static final String DOT = ".";

    /** 常量：点（"."） */
    public static final char DOT_CHAR = '.';
    /**
     * 空字符串（值为""）
     */
    public static final String EmptyString = "";
    /** 常量：逗号（","） */
    public static final String COMMA = ",";

    /**
     * 去除前后字符串的空白，并且判断这个字符串是否为空，如果为空的话返回默认值 <br>
     * <br>
     * eg : StringUtil.trim(" abc   ","") 将返回 "abc" <br>
     * eg : StringUtil.trim("","default") 将返回 "default"
     *
     * @param s 当前需要处理的字符串
     * @param defaultValue 如果 s 为 "" 或者为 null 后， 需要赋予默认值 defaultValue
     *
     * @return 如果字符串为null或者为空字符串，那么返回默认值，否则返回处理后到字符串
     */
    public static String trim(final String s, final String defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        String os = s.trim();
        return os.length() == 0 ? defaultValue : os;
    }
    /**
     * 判断参数字符串是否空
     *
     * @param s
     *            the string
     * @return true,为空
     * @return <li>为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static final boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * 判断参数字符串/DynamicObjectCollection是否空
     *
     * @param s
     *            the string
     * @return true,为空
     * @return <li>为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static final boolean isEmpty(Object s) {
        // A DynamicObjectCollection is judged by size only. Any other object is judged by its
        // trimmed toString, so " " counts as empty.
        if (s instanceof DynamicObjectCollection){
            return ((DynamicObjectCollection) s).isEmpty();
        } else {
            return s == null || s.toString().trim().length() == 0;
        }
    }

    /**
     * 判断参数字符串是否不为空
     *
     * @param s
     *            the string
     * @return true,不为空
     * @return <li>不为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static final boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 判断参数字符串是否不为空
     *
     * @param s
     *            the string
     * @return true,不为空
     * @return <li>不为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static final boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }




    /**
     * 对URL参数进行编码
     *
     * @param s
     *            参数
     * @return 编码后的参数
     */
    public static final String urlEncode(String s) {
        String encodeStr = null;
        try {
            // UTF-8 is always supported, so the raw-input fallback is not expected to run. Spaces
            // are encoded as "+".
            encodeStr = URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return s;
        }
        return encodeStr;
    }

    /**
     * 对URL参数进行解码
     *
     * @param s
     *            参数
     * @return 解码后的参数
     */
    public static final String urlDecode(String s) {
        String decodeStr = null;
        try {
            // "+" decodes to a space. A malformed % sequence throws IllegalArgumentException,
            // which is not caught here.
            decodeStr = URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return s;
        }
        return decodeStr;
    }

    /**
     * 判断参数中的值，表示为true的情况
     *
     * @param oList 参数数组
     * @return 如果每一个值都不为空的时候，那么返回的是true,只要有一个为空，那么就返回false
     *         参数数组为空，返回false <br>
     *         <br>
     *         eg : StringUtil.areNotEmpty(new String[]{"assas","bb"}) 返回true
     *         <br>
     *         eg : StringUtil.areNotEmpty(new String[]{"assas"}) 返回 true
     *         <br>
     *         eg : StringUtil.areNotEmpty(new String[]{" "}) 返回 false
     *
     * @see StringUtil#isNotEmpty(String)
     */
    public static boolean areNotEmpty(final String[] oList) {
        boolean result = true;

        // A null or zero-length array gives false, not true.
        if (oList == null || oList.length == 0) {
            result = false;
        } else {
            for (String o : oList) {
                // &= visits every element instead of stopping early. The result stays true only if
                // no element is blank.
                result &= isNotEmpty(o);
            }
        }
        return result;
    }

    /**
     * 用指定分隔符将对象数组中的所有元素连接成一个串
     *
     * @param delimiter
     *            指定分隔符
     *
     * @param elements
     *            对象数组
     * @return 连接成的串
     *
     */
    public static String join(final CharSequence delimiter, final Object... elements) {

        StringBuilder sbStr = new StringBuilder();

        // elements itself must not be null. A null element is appended as "null".
        for (int i = 0; i < elements.length; i++) {

            sbStr.append(elements[i]).append(delimiter);
        }
        // Cuts the one trailing delimiter: join("-", "a", "b") builds "a-b-" and returns "a-b".
        // The length check keeps an empty input from cutting a negative length.
        if (sbStr.length() > 0) {
            // 去掉末尾多出的整个分隔符
            sbStr.setLength(sbStr.length() - delimiter.length());
        }

        return sbStr.toString();
    }

    /**
     * 通过字符串数组的数据，转换为Long类型的数组
     *
     * @param strs 字符串数组
     * @return LONG类型的数组
     */
    public static final List<Long> convertToLong(final String[] strs) {

        int length = (strs == null) ? 0 : strs.length;
        List<Long> list = new ArrayList<Long>(length);

        if (length == 0) {
            return list;
        }

        for (int i = 0; i < length; i++) {
            // No trimming is done, so a null, blank or padded entry such as " 1" throws
            // NumberFormatException.
            list.add(Long.parseLong(strs[i]));
        }

        return list;
    }


    /**
     * 判断参数字符串是否空
     *
     * @param o
     *            the string
     * @return <li>为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static boolean isNull(String o) {
        return o == null || o.trim().equals("");
    }

    public static boolean isNull(Object o) {
        // A non-String object is judged by its toString.
        return o == null || isNull(o.toString());
    }

    /**
     * 判断参数字符串是否不为空
     *
     * @param o
     *            the string
     * @return true,不为空
     * @return <li>不为空 : true</li><br>
     *         <li>其他 : false</li>
     */
    public static boolean isNotNull(String o) {
        return o != null && o.trim().length() > 0;
    }

    /**
     * 将参数字符串转换为小写，为空时原样返回
     *
     * @param o
     *            the string
     * @return 小写后的字符串
     */
    public static final String toLowerCase(String o) {
        return isNotNull(o)? o.toLowerCase():o;
    }

    public static final String toLowerCase(Object o) {
        // Unlike the String overload, blank or null input yields "" here instead of being returned
        // unchanged.
        return isNotNull(o)? o.toString().toLowerCase():"";
    }
    public static boolean isNotNull(Object o) {
        return o != null && isNotNull(o.toString());
    }

    /**
     * 将一个数组转换成字符串，用指定分隔符分隔 <br>
     * eg: StringUtil.join({'a','s','d'},",")返回: a,s,d<br>
     *
     * @param strs
     *            数组
     * @param splitChar
     *            分割符
     * @return 返回字符串 (如果参数为空的话，那么返回的是空字符串)
     */
    public static String join(Object[] strs, String splitChar) {
        if (strs == null)
            return "";
        // Joins every element. An empty array passes -1 and so gives "".
        return join(strs, strs.length - 1, splitChar);
    }

    /**
     * 将一个Collection转换成字符串，用指定分隔的符号 <br>
     *
     * @param c
     *            集合
     * @param seperator
     *            分割的符号
     * @return 返回字符串(如果参数为空的话，那么返回的空字符串)
     */
    public static String join(Collection<?> c, String seperator) {
        if (CollectionUtils.isEmpty(c)) {
            return "";
        }

        Object[] objects = c.toArray();
        return join(objects, seperator);
    }

    /**
     * 将数组中下标 0 到 maxIndex 的元素转换成字符串，用指定分隔符分隔 <br>
     * eg: StringUtil.join({'a','s','d'},2,",")返回: a,s,d <br>
     * eg: StringUtil.join({'a','s','d'},-1,",") 返回：""<br>
     * eg: StringUtil.join(null,-1,",")返回: ""<br>
     *
     * @param strs
     *            数组
     * @param maxIndex
     *            最大下标
     * @param splitChar
     *            分割符
     * @return 返回字符串
     */
    public static String join(Object[] strs, int maxIndex, String splitChar) {
        if (strs == null)
            return "";
        if (maxIndex == -1)
            return "";
        StringBuilder builder = new StringBuilder();
        // The only exit is reaching maxIndex, so maxIndex must be -1 or a valid index of strs.
        for (int i = 0;; i++) {
            builder.append(strs[i]);
            if (i == maxIndex) {
                break;

            }
            builder.append(splitChar);

        }
        return builder.toString();
    }

    /**
     * 将传递进来的以逗号隔开的字符串，转换成一个List集合 <br>
     * eg: StringUtil.toList("a,s,d"),返回:{"a","s","d"}<br>
     * eg: StringUtil.toList("")，返回:空的List集合 <br>
     *
     * @param strs
     *            以逗号隔开的字符串
     * @return 转换后的List集合
     */
    public static List<String> toList(String strs) {
        if (kd.bos.util.StringUtils.isNull(strs)) {
            return new ArrayList<String>(0);
        }
        // Splits on commas without trimming, so "a, b" gives "a" and " b". Trailing empty parts
        // are dropped, so "a,," gives just "a". The list is fixed-size, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(strs.split(","));
    }

    /**
     * 返回一个空字符串
     * @return 空字符串
     */
    public static String getEmptyString(){
        return EmptyString;
    }

    /**
     * <p>函数功能:获取Java中的异常信息.</p>
     *
     * @param e 异常
     * @return 异常内容的String形式
     */
    public static String getErrorMsg(Exception e) {
        StringBuilder sb = new StringBuilder();
        // A null message is written as "null". Each stack frame ends with CRLF.
        sb.append(e.getMessage()).append("\r\n");
        StackTraceElement[] traceElements = e.getStackTrace();
        for (StackTraceElement traceElement : traceElements) {
            sb.append(traceElement).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * 去掉字符串结尾的空白及控制字符
     * @param s 字符串
     * @return 去掉结尾空白后的字符串
     */
    public static String rtrim(String s) {
        if (s == null || s.length() < 1) {
            return s;
        }
        char[] chars = s.toCharArray();
        int l = s.length();
        // Strips every char at or below a space, so tabs, newlines and other control characters go
        // too.
        while (l > 0 && chars[l - 1] <= ' ') {
            l--;
        }
        // A new string is built only when something was actually removed.
        if (l < chars.length) {
            return s.substring(0, l);
        }
        return s;//原始字符串结尾没有空格
    }

    /**
     * 针对错误信息的截取，返回前端页面报错提示去掉报错的报文信息
     * @param context 需要截取的正文
     * @param length 截取的长度
     * @return 截取的字符串
     */
    public static String subDataDeal(final String context, int length) {
        if (context == null) {
            return null;
        } else if (context.length() > length) {
            // The result is exactly length characters: length - 3 chars plus "...". For example,
            // length 10 on a 12-char text keeps 7 chars. length must be at least 3 when truncation
            // happens.
            return context.substring(0, (length - 3)) + "...";
        }
        return context;
    }

    /**
     * 多个字符串拼接
     * @param strs str数组
     * @return str
     */
    public static String strConnect(String ... strs){
        StringBuilder stringBuilder =new StringBuilder();
        for (String str:strs){
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    /**
     * 删除字符串的最后一位
     * @param param 参数
     * @return 删除最后的字符串参数
     */
    public static String strDeleteLast(String param){
        if(kd.bos.util.StringUtils.isEmpty(param)){
            return param;
        }
        // Drops exactly one trailing char, whatever it is.
        return param.substring(0,param.length()-1);
    }


}
