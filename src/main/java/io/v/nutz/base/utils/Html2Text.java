/*
 * Converts HTML to plain text: block ends become newlines, tags are stripped, entities are
 * unescaped.
 */
package io.v.nutz.base.utils;

import cn.hutool.http.HtmlUtil;

/**
 * 富文本转纯文本：段落、换行变为换行符，去掉其余标签，还原实体
 */
public class Html2Text {

    /**
     * null 返回空串
     */
    public static String toPlainText(String html) {
        if (html == null) {
            return "";
        }
        // This runs before the tags are stripped, so the breaks survive. For example,
        // "<p>a</p><p>b</p>" ends as "a\nb".
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n");
        text = text.replaceAll("(?s)<[^>]*>", "");
        return HtmlUtil.unescape(text).replace('\u00a0', ' ').trim();
    }
}
