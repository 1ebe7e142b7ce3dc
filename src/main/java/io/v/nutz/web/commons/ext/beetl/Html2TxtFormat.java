/*
 * Beetl format that renders null as an empty string and any other value as plain text taken from
 * its toString via Html2Text. The pattern argument is ignored.
 */
package io.v.nutz.web.commons.ext.beetl;

import io.v.nutz.base.utils.Html2Text;
import org.beetl.core.Format;

/**
 * Beetl 格式化函数：富文本转纯文本，如 ${brief, html2txt}
 */
public class Html2TxtFormat implements Format {

    @Override
    public Object format(Object data, String pattern) {
        return data == null ? "" : Html2Text.toPlainText(data.toString());
    }
}
