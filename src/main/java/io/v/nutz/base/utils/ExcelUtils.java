/*
 * Renders a FreeMarker template from the classpath with a data map into a new temp file ending in
 * .xls, and returns that file; the caller must delete it.
 */
package io.v.nutz.base.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * 用 classpath 下的 FreeMarker 模板生成 Excel（.xls）临时文件，调用方用完后删除
 */
public class ExcelUtils {

    /**
     * @param templatePath classpath 路径，如 /docTemplate/proposal/UndertakeSummary.ftl
     */
    public static File createExcel(Map<String, Object> data, String name, String templatePath) throws IOException, TemplateException {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
        cfg.setDefaultEncoding("UTF-8");
        // Templates load through the class loader with an empty base path, so the template name
        // must be class-loader relative. The leading slash is stripped below for that reason.
        cfg.setClassLoaderForTemplateLoading(ExcelUtils.class.getClassLoader(), "");
        Template template = cfg.getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath);
        // name becomes the temp-file prefix; File.createTempFile rejects prefixes shorter than
        // three characters.
        File file = File.createTempFile(name, ".xls");
        // try-with-resources closes and flushes the writer even when template processing throws.
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            template.process(data, out);
        }
        return file;
    }
}
