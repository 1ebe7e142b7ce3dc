/*
 * IoC bean that sends one notification by POSTing compact JSON with content, receivers and tools
 * to the URL in the config key msg.api.url. Any exception is logged as a warning with the body and
 * then swallowed, so callers never see a send failure.
 */
package io.v.nutz.base.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import io.v.nutz.web.commons.base.Globals;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;

import java.util.List;
import java.util.Map;

/**
 * 企业消息推送：向 msg.api.url 以 JSON POST {content, receivers, tools}，失败只记日志
 */
@IocBean(name = "msgApi")
public class MsgApi {

    private static final Log log = Logs.get();

    /** 推送渠道 */
    public enum sendTool {
        wechat_enterprise
    }

    /**
     * @param receivers 如 [{"touser": loginname}]
     * @param tools     如 [{"tool": "wechat_enterprise"}]
     */
    public void sendMsg(String content, List<Map> receivers, List<Map> tools) {
        String body = Json.toJson(NutMap.NEW().setv("content", content).setv("receivers", receivers).setv("tools", tools), JsonFormat.compact());
        // Uses a five-second timeout; the response is closed by try-with-resources after its
        // status and body are logged at debug level.
        try (HttpResponse res = HttpRequest.post(Globals.MyConfig.getString("msg.api.url")).body(body, "application/json").timeout(5000).execute()) {
            log.debugf("msg sent: %s -> %s %s", body, res.getStatus(), res.body());
        } catch (Exception e) {
            log.warn("msg send failed: " + body, e);
        }
    }
}
