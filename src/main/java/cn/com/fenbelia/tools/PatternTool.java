/*
 * Finds ${...} placeholders in an expression through one shared precompiled pattern.
 */
package cn.com.fenbelia.tools;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternTool {

    /**
     * Matches "${", then one or more non-'}' characters, then "}". So "a${x}b${y.z}" yields "${x}"
     * and "${y.z}", while "${}" is never matched.
     */
    public static String patternValue = "\\$\\{[^}]+\\}";

    /**
     * Compiled once from patternValue; reassigning patternValue later does not change this
     * pattern.
     */
    public static Pattern pattern = Pattern.compile(patternValue);

    public static List<String> getFiledExpList(String exp) {
        // Returns null for blank input or input without "${". It returns an empty list when "${"
        // appears but never closes, as in "${x".
        if (StrUtil.isBlank(exp)) {
            return null;
        }
        if (exp.indexOf("${") < 0) {
            return null;
        }
        List<String> retList = new ArrayList<>();
        Matcher matcher = pattern.matcher(exp);
        while (matcher.find()) {
            retList.add(matcher.group(0));
        }
        return retList;
    }

}
