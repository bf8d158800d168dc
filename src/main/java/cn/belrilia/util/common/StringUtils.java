package cn.belrilia.util.common;

import java.util.ArrayList;
import java.util.List;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 按分隔符拆分为 Long 列表，如 "1,2,3"；null 或空白返回空列表
     */
    public static List<Long> parseToLongList(String str, String separator) {
        List<Long> list = new ArrayList<>();
        if (isBlank(str)) {
            return list;
        }
        for (String item : split(str, separator)) {
            if (isNotBlank(item)) {
                list.add(Long.valueOf(item.trim()));
            }
        }
        return list;
    }
}
