/*
 * Describes an entry object field as an id key/value pair and a name key/value pair, each with its
 * own delimiter; getSplittedIdValues turns a delimited id string into separate ids.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.Arrays;

import kd.bos.util.StringUtils;

public class EntryObjectFieldModel {
    private String idKey;
    private String idValue;

    public EntryObjectFieldModel() {
    }

    /**
     * 构造方法
     * @param idKey
     * @param nameKey
     */
    public EntryObjectFieldModel(String idKey, String nameKey) {
        // Leaves idValue and nameValue null; the delimiters keep their defaults.
        this(idKey, null, nameKey, null);
    }

    public EntryObjectFieldModel(String idKey, String idValue, String nameKey, String nameValue) {
        this.idKey = idKey;
        this.idValue = idValue;
        this.nameKey = nameKey;
        this.nameValue = nameValue;
    }

    /**
     * Field initializers run before any constructor body, so these defaults hold even though the
     * declarations come after the constructors.
     */
    private String idDelimiter = ",";
    private String nameKey;
    private String nameValue;
    private String nameDelimiter = " ";

    public String getIdKey() {
        return idKey;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public String getIdValue() {
        return idValue;
    }

    public void setIdValue(String idValue) {
        this.idValue = idValue;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getNameValue() {
        return nameValue;
    }

    public void setNameValue(String nameValue) {
        this.nameValue = nameValue;
    }

    private String getIdDelimiter() {
        return StringUtils.isEmpty(idDelimiter) ? "," : idDelimiter;
    }

    /**
     * Null or empty input is ignored, and the previous delimiter is kept.
     */
    public void setIdDelimiter(String idDelimiter) {
        if(StringUtils.isNotEmpty(idDelimiter)) {
            this.idDelimiter = idDelimiter;
        }
    }

    public String getNameDelimiter() {
        return nameDelimiter;
    }

    /**
     * Unlike setIdDelimiter, this stores any value, including null.
     */
    public void setNameDelimiter(String nameDelimiter) {
        this.nameDelimiter = nameDelimiter;
    }

    /**
     * 将字符串的id值转换成数组
     */
    public String[] getSplittedIdValues() {
        // With the default delimiter, "a,,b" gives ["a","b"] because empty pieces are filtered
        // out, while "a" gives ["a"]. A null or empty idValue gives a one-element array holding
        // that value. split treats the delimiter as a regular expression, while contains matches
        // it literally.
        return StringUtils.isNotEmpty(idValue) && idValue.contains(getIdDelimiter())
                ? Arrays.stream(idValue.split(getIdDelimiter())).filter(StringUtils::isNotEmpty).toArray(String[]::new)
                : new String[] {idValue};
    }
}
