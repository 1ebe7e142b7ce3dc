package io.v.nutz.todoTask;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import io.v.nutz.web.commons.base.Globals;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 待办推送：本地保存 todo_task，再向 todo.api.url 以 JSON POST 该待办，推送失败只记日志
 */
@IocBean(name = "todoTaskInterface")
public class TodoTaskApi implements TodoTaskInterface {

    private static final Log log = Logs.get();

    @Inject
    private Dao dao;

    @Override
    public void pushTask(TodoTask task) {
        // The local insert comes first, so the row exists even when the post fails; a failed
        // insert throws before anything is sent.
        dao.insert(task);
        post(task);
    }

    @Override
    public void updateTask(TodoTask task) {
        dao.update(task);
        post(task);
    }

    private void post(TodoTask task) {
        String body = Json.toJson(task, JsonFormat.compact());
        // The request has a five-second timeout, and try-with-resources closes the response. Any
        // exception raised while sending is only logged at warn level, together with the body.
        try (HttpResponse res = HttpRequest.post(Globals.MyConfig.getString("todo.api.url")).body(body, "application/json").timeout(5000).execute()) {
            log.debugf("todo sent: %s -> %s %s", body, res.getStatus(), res.body());
        } catch (Exception e) {
            log.warn("todo send failed: " + body, e);
        }
    }
}
