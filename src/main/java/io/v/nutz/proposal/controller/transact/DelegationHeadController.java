/*
 * Serves the delegation-head page. It lists proposals that have reached the delegation stage and
 * exports one meeting's pending delegation proposals as a zip of Word files. pageData builds a
 * CndPlus condition from the caller's roles and the search form, then hands paging to
 * ProposalInfoService. batchExport first resolves the meeting and the delegation the current user
 * heads, then renders one document per proposal into a directory keyed by meeting and delegation.
 * Last, it zips that directory and streams the zip to the response. The same directory is reused
 * on every export, so it is emptied before new files are written.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.util.ShiroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/delegation")
public class DelegationHeadController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/transact/delegation.html")
    @RequiresPermissions("proposal.transact.delegation")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // The user id is needed only for the role subquery below.
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        CndPlus cnd = CndPlus.create();
        // Users who hold one of the listed roles skip both restrictions and see every delegation.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            //议案代表团团长
            Sql sql = Sqls.create("SELECT dbtid FROM sys_user_role sur" +
                    " LEFT JOIN proposal_info info ON info.teacherMeetingId = sur.jdhid" +
                    " WHERE sur.roleId = @roleId AND sur.userId = @userId").setParam("roleId", "c1765c03459840c2b621d140f575c869").setParam("userId", userId);
            // Keeps only proposals whose delegation appears among the dbtid values of the current
            // user's rows for that role, with rows linked to proposals through the meeting id.
            cnd.and("info.delegationId", "IN", sql);
            // The OR is built as one expression group, so proposals with no union id still pass
            // while the other conditions stay ANDed.
            cnd.and(Cnd.exps("info.delegationUnionId", "=", Vi.getUnionId()).or("info.delegationUnionId", "is", null));
        }
        // The value "true" gives stateCode > DELEGATION. Any other non-blank value, such as
        // "false", gives stateCode = DELEGATION.
        if (Strings.isNotBlank(search.getIsAudit())) {
            //上报标识，判断是否已经上报查询全部条件：已上报 > delegation || 未上报 = delegation
            cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">" : "=", ProposalState.DELEGATION);
        } else {
            // With no flag, both reported and pending proposals are listed.
            cnd.and("info.stateCode", ">=", ProposalState.DELEGATION);
        }
        if (Strings.isNotBlank(search.getSearchKeyWord())) {
            // The name and code matches are grouped, so the OR cannot widen the earlier AND
            // conditions.
            SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
            sqlExpressionGroup.andLike("info.proposalName", search.getSearchKeyWord());
            sqlExpressionGroup.orLike("info.proposalCode", search.getSearchKeyWord());
            cnd.and(sqlExpressionGroup);
        }
        return proposalInfoService.pageData(page, search, cnd);
    }

    @At
    @ViReturn
    @Ok("void")
    @RequiresAuthentication
    public void batchExport(String meetingId, HttpServletResponse response) throws IOException {
        // The result is null when no meeting has this id, which is handled together with the role
        // check below.
        Jdh_jdhxx jdhxx = dao.fetch(Jdh_jdhxx.class, meetingId);
        // Finds the delegation for which the current user holds the head role in this meeting.
        // GROUP BY collapses duplicate role rows, and fetch keeps a single row.
        Sql dbtSql = Sqls.create("SELECT\n" +
                "\tdbt.dbtname,\n" +
                "\tsur.dbtid\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tLEFT JOIN proposal_info info ON info.teacherMeetingId = sur.jdhid\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id = sur.dbtid\n" +
                "WHERE\n" +
                "\tsur.roleId = 'c1765c03459840c2b621d140f575c869'\n" +
                "\tAND sur.userId = @userId\n" +
                "\tAND sur.jdhid = @meetingId\n" +
                "\tGROUP BY sur.dbtid\n");
        dbtSql.setParam("userId", ShiroUtil.getUserId());
        dbtSql.setParam("meetingId", meetingId);
        NutMap dbtMap = proposalInfoService.fetch(dbtSql);
        // A 403 with a JSON error is sent when the meeting is unknown or the user heads no
        // delegation in it.
        if (jdhxx == null || dbtMap == null) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(Json.toJson(Result.error("您不是该教代会代表团的团长")));
            return;
        }
        // The path is relative to the process working directory, and each meeting and delegation
        // pair gets its own folder.
        File parentDir = new File("src/main/resources/export/proposal/" + jdhxx.getJdhallname() + "/" + dbtMap.getString("dbtname"));
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        //清除上次导出留下的文档
        FileUtil.clean(parentDir);
        // Selects only this meeting's proposals for this delegation that are still at DELEGATION
        // state. secondedUserName joins the names of seconders who agreed.
        Sql sql = Sqls.create("SELECT\n" +
                "    createUser_sign.data AS createUserSignData,\n" +
                "    info.id,\n" +
                "\tinfo.proposalName,\n" +
                "\tinfo.proposalCode,\n" +
                "\tinfo.brief,\n" +
                "\tinfo.measures,\n" +
                "\tsu.username,\n" +
                "\tsu.mobile,\n" +
                "\tsu.email,\n" +
                "\tun.`name` unitName,\n" +
                "\tdbt.dbtname dbtName,\n" +
                "\t(SELECT GROUP_CONCAT(u.username) FROM proposal_seconded  ps LEFT JOIN `user` u ON u.id=ps.seconderId WHERE ps.proposalId=info.id AND ps.isAgree =1) secondedUserName\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                "\tLEFT JOIN sys_signature createUser_sign ON createUser_sign.id = info.signId\n" +
                "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
                "WHERE\n" +
                "  info.teacherMeetingId = @teacherMeetingId\n" +
                "  AND info.delegationId = @delegationId\n" +
                "  AND info.stateCode = @stateCode\n");
        sql.setParam("teacherMeetingId", meetingId).setParam("delegationId", dbtMap.getString("dbtid")).setParam("stateCode", ProposalState.DELEGATION);
        List<NutMap> proposalList = proposalInfoService.listMap(sql);
        proposalList.forEach(v -> {
            // Brief and measures are stored as HTML and are reduced to plain text for the Word
            // template.
            v.setv("brief", Html2Text.toPlainText(v.getString("brief")));
            v.setv("measures", Html2Text.toPlainText(v.getString("measures")));
            String createUserSignData = v.getString("createUserSignData");
            try {
                // If image conversion throws, the error is printed and createUserSign is never set
                // on the row.
                v.setv("createUserSign", StrUtil.isNotBlank(createUserSignData) ? Vi.getImg(createUserSignData) : null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Seconders who agreed are ordered by secondedTime, so the table rows follow the order
            // in which they seconded.
            Sql secondedSql = Sqls.create("SELECT\n" +
                    "    ps.seconderSignId,\n" +
                    "\tsu.username s_username,\n" +
                    "\tsu.mobile s_mobile,\n" +
                    "\tsu.position s_zw,\n" +
                    "\tun.`name` s_unitName\n" +
                    "FROM\n" +
                    "\tproposal_seconded ps\n" +
                    "\tLEFT JOIN sys_user su ON ps.seconderId = su.id\n" +
                    "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                    "WHERE\n" +
                    "\tps.proposalId = @proposalId\n" +
                    "\tand ps.isAgree is true\n" +
                    "ORDER BY\n" +
                    "\tps.secondedTime\n").setParam("proposalId", v.getString("id"));
            List<org.nutz.dao.entity.Record> secondedList = proposalInfoService.list(secondedSql);
            List<NutMap> secondedSignList = new ArrayList<>();
            secondedList.forEach(s -> {
                // A seconder without a matching signature record is left out of the table
                // entirely.
                Sys_signature signData = proposalInfoService.dao().fetch(Sys_signature.class, s.getString("seconderSignId"));
                if (signData != null) {
                    try {
                        // Each row carries the seconder's columns plus the signature image, or
                        // null when the signature data is blank.
                        secondedSignList.add(new NutMap(s.sensitive()).addv("secondedSign", StrUtil.isNotBlank(signData.getData()) ? Vi.getImg(signData.getData()) : null));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Binding this policy to "secondedList" makes the template repeat a table row for each
            // entry in the list.
            HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
            Configure config = Configure.newBuilder().bind("secondedList", policy).build();
            HashMap<String, Object> map = new HashMap<>();
            map.put("proposal", v);
            map.put("secondedList", secondedSignList);
            // The template is compiled fresh for each proposal because it is rendered, written and
            // closed once per loop pass.
            XWPFTemplate xwpfTemplate = XWPFTemplate.compile("src/main/resources/docTemplate/proposal/proposalDelegation.docx", config);
            xwpfTemplate.render(map);
            FileOutputStream outputStream = null;
            // Slashes become dashes so the name cannot create subfolders, and the code is
            // appended. For example, name "A/B" with code "12" gives "A-B-12.docx".
            String proposalNameAndCode = v.getString("proposalName").replaceAll("/", "-") + "-" + v.getString("proposalCode");
            try {
                File file = new File(parentDir.getPath() + File.separator + proposalNameAndCode + ".docx");
                // Two proposals with the same name and code map to one file, and the later one
                // overwrites the earlier.
                if (file.exists()) {
                    boolean delete = file.delete();
                    System.out.println(delete);
                }
                file.createNewFile();
                outputStream = new FileOutputStream(file);
                xwpfTemplate.write(outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream and the template are closed even when writing failed.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    xwpfTemplate.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        //下载zip
        File zip = ZipUtil.zip(parentDir);
        String mainName = zip.getName();
        response.reset();
        // The UTF-8 bytes of the file name are read back as ISO-8859-1, so each byte passes
        // through the header unchanged. A Chinese name of 3 bytes per character thus becomes 3
        // header characters per character.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(mainName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\"");
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(zip);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The file is copied in 100-byte chunks until read returns -1.
        byte[] b = new byte[100];
        int len;
        try {
            while ((len = inStream.read(b)) > 0) {
                response.getOutputStream().write(b, 0, len);
            }
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
