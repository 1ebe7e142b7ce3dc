/*
 * Helper that prepares a servlet response for an Excel file download.
 */
package io.v.nutz.util;

import javax.servlet.http.HttpServletResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ViTool {

    /**
     * 设置 Excel 下载的响应头，文件名按 UTF-8 URL 编码
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType(fileName.endsWith(".xlsx")
                ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                : "application/vnd.ms-excel");
        // URLEncoder turns spaces into "+", which is then rewritten as %20; for example "a b.xlsx"
        // becomes a%20b.xlsx. The same value fills both filename and filename*.
        String name = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
    }
}
