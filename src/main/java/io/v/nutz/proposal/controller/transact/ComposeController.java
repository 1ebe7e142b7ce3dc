/*
 * Serves the endpoints a signed-in user works with to draft, edit, delete, submit and import
 * proposals, and to manage who seconds them. Writes go through the injected Dao and proposal
 * services. Reads are SQL texts with a $condition placeholder that a Cnd fills in. A draft is
 * created by doAdd, which stores the signature first and then numbers the proposal under a lock.
 * addSeconded then invites seconders: it advances the proposal state on the first invitation, and
 * for each invitee it sends a message and pushes a to-do task that shares a task id with the
 * seconded row.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalMannerEnum;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalImportService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.trans.Trans;

@At("/platform/proposal/transact/compose")
@Ok("json:full")
@IocBean
public class ComposeController {

    /**
     * Accepts a bare identifier, optionally qualified by one alias: "u.username" matches, but
     * "u.name or 1" or "a.b.c" do not. queryDb checks a client-supplied column name against it
     * before using that name in a LIKE condition.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Bound by the bean name ProposalSeconded rather than by type.
     */
    @Inject("ProposalSeconded")
    private ViService<ProposalSeconded> secondedService;
    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalImportService proposalImportService;

    @Inject
    private MsgApi msgApi;

    @Inject
    private TodoTaskInterface todoTaskInterface;

    /**
     * Only renders the page template, and only for holders of the proposal.transact.compose
     * permission.
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/compose.html")
    @RequiresPermissions("proposal.transact.compose")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object deleteSeconder(String proposalId, String seconderId) {
        // Ownership check: a proposal with this id must have the current user as createUser,
        // otherwise an error result is returned and nothing is removed.
        if (dao.count(ProposalInfo.class, Cnd.where("id", "=", proposalId).and("createUser", "=", ShiroUtil.getUserId())) == 0) {
            return Result.error("只能移除自己提案的附议人");
        }
        // Removes every row for this proposal and seconder pair, so repeated invitations of the
        // same person all go at once.
        secondedService.clear(Cnd.where("proposalId", "=", proposalId).and("seconderId", "=", seconderId));
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // alreadySecondedCount counts only seconded rows with isAgree = 1, not every invitation.
        Sql sql = Sqls
                .create("SELECT\n\tinfo.*,\n" +
                        "\tsu.username,\n\tsu.loginname,\n\tstate.stateName,\n\tstate.stateColor,\n" +
                        "\ttype.typeCode,\n\ttype.typeName,\n" +
                        "\tjdh.jdhallname meetingName,\n\tdbt.dbtname delegationName,\n" +
                        "\tmanner.`name` mannerName,\n\tresult.`name` resultName,\n" +
                        "\t(select count(1) from proposal_seconded ps where ps.proposalId = info.id and ps.isAgree = 1) AS alreadySecondedCount\n" +
                        "FROM\n\tproposal_info info\n" +
                        "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                        "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                        "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                        "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                        "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n$condition\n");
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        CndPlus cnd = CndPlus.create();
        // Limits the list to the caller's own proposals, newest first. sortAndSearch then applies
        // the page and search criteria to the same cnd before it becomes $condition.
        cnd.and("info.createUser", "=", userId);
        cnd.desc("info.createTime");
        proposalInfoService.sortAndSearch(cnd, page, search);
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAdd(@Param("data") ProposalInfo info, @Param("sign") String sign) {
        // 保存签名
        Sys_signature sysSignature = new Sys_signature();
        // The signature row is inserted before the proposal so its generated id can be stored as
        // signId. This insert runs outside the lock and the transaction below.
        sysSignature.setData(sign);
        dao.insert(sysSignature);

        info.setSignId(sysSignature.getId());
        //获取年度届号的最新提案编号
        //取最大编号到插入之间不许其他提案取号（与提交提案同锁）
        synchronized (ProposalInfo.class) {
            // Takes the highest code among proposals of the same meeting whose stateCode is at
            // most CASE. The meeting id is escaped because it is formatted straight into the SQL
            // text.
            NutMap map = proposalInfoService.fetch(Sqls.create("select max(proposalCode) proposalCode from proposal_info where teacherMeetingId='%s' and stateCode<='%s'".formatted(Sqls.escapeSqlFieldValue(info.getTeacherMeetingId()), ProposalState.CASE)));
            // When no row matches, MAX yields NULL and NutMap.getInt returns -1. The first code is
            // then the current year followed by "01"; otherwise it is the maximum plus one, e.g.
            // 123405 becomes 123406.
            int proposalCode = map.getInt("proposalCode");
            if (proposalCode == -1) {
                proposalCode = Integer.parseInt(DateUtil.getYear() + "01");
            } else {
                proposalCode++;
            }
            info.setProposalCode(String.valueOf(proposalCode));

            // The old code starts out equal to the newly assigned code.
            info.setOldProposalCode(String.valueOf(proposalCode));

            info.setCreateUser((String) ShiroUtil.getPrincipalProperty("id"));
            info.setCreateTime(DateUtil.getDate());
            // New drafts always start in UNSUBMIT, whatever state the client sent.
            info.setStateCode(ProposalState.UNSUBMIT);
            // The insert commits inside the lock, so the next caller's MAX query already sees this
            // code.
            Trans.exec(() -> {
                //主表添加
                proposalInfoService.doAdd(info);
            });
        }
        // The id generated by the insert is returned to the client.
        return Result.success().addData(info.getId());
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doEdit(@Param("data") ProposalInfo info, @Param("sign") String sign) {
        // 保存签名
        Sys_signature sysSignature = new Sys_signature();
        // Each edit stores a fresh signature row and points signId at it; the previous row is left
        // in place.
        sysSignature.setData(sign);
        dao.insert(sysSignature);

        info.setSignId(sysSignature.getId());
        proposalInfoService.doEdit(info);
        return Result.success().addData(info.getId());
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doDelete(String id) {
        // Deletion is left entirely to the service, which receives the raw id.
        proposalInfoService.doDelete(id);

        return null;
    }

    /**
     * The txREAD_COMMITTED interceptor wraps the state update, the seconded inserts and the pushes
     * in one call.
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object addSeconded(String proposalId, String[] users) {
        // Missing users or proposal id returns a success result carrying a message, not an error.
        if (Lang.isEmpty(users) || StrUtil.isBlank(proposalId)) {
            return Result.success().addMsg("参数丢失");
        }
        // StrUtil.format fills the three {} placeholders in order: invitee name, proposal creator
        // name, proposal name.
        String inviteSecondedTemplate = "智慧工会提醒：{}老师，您好！{}邀请您附议[{}]提案，请您登录智慧工会平台进行附议，手机端进入方式：学校企业号-智慧工会-民主管理；PC端进入方式：智慧理工服务门户-智慧工会-提案管理系统。";
        ProposalInfo proposalInfo = dao.fetch(ProposalInfo.class, proposalId);
        Sys_user proposalCreateUser = dao.fetch(Sys_user.class, proposalInfo.getCreateUser());

        // 首次邀请时将提案状态推进到下一状态
        int hasInviteCount = dao.count(ProposalSeconded.class, Cnd.where("proposalId", "=", proposalId));
        if (hasInviteCount == 0) {
            int stateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.NEXT, false);
            dao.update(ProposalInfo.class, Chain.make("stateCode", stateCode), Cnd.where("id", "=", proposalId));
        }

        for (String userId : users) {
            // One random id per invitee is stored on both the seconded row and the to-do task,
            // which links the two records.
            String taskId = TodoTaskInterface.createTaskId(R.UU16());
            ProposalSeconded seconded = new ProposalSeconded();
            seconded.setProposalId(proposalId);
            seconded.setSeconderId(userId);
            seconded.setInviteTime(DateUtil.getDate());
            seconded.setTaskId(taskId);
            // Each id in users gets its own row. The search endpoints below leave out users who
            // already have a row for this proposal.
            secondedService.insert(seconded);

            // 消息推送
            Sys_user sysUser = sysUserService.fetch(userId);
            ArrayList<Map> receivers = new ArrayList<>();
            // The message receiver is addressed by login name and sent through the
            // wechat_enterprise tool only.
            receivers.add(Map.of("touser", sysUser.getLoginname()));
            msgApi.sendMsg(StrUtil.format(inviteSecondedTemplate, sysUser.getUsername(), proposalCreateUser.getUsername(), proposalInfo.getProposalName()), receivers,
                    List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));

            // 待办推送
            TodoTask todoTask = new TodoTask();
            todoTask.setTaskId(taskId);
            todoTask.setSubject("【提案】" + proposalInfo.getProposalName() + "--附议");
            // The initiator is the current user's login name; the single processor is the
            // invitee's login name.
            todoTask.setInitiatorId(ShiroUtil.getPrincipalProperty("loginname").toString());
            todoTask.setPcViewUrl(Globals.AppDomain + "/platform/proposal/transact/seconded");
            todoTask.setH5ViewUrl(Globals.AppDomain + "/platform/mobile/proposal/seconded");
            todoTask.setBizId(proposalId);
            todoTask.setBizType("附议");
            todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
            todoTask.setCreateTime(cn.hutool.core.date.DateUtil.now());
            List<TodoTask.Processor> processors = new ArrayList<>();
            TodoTask.Processor processor = new TodoTask.Processor();
            processor.setProcessorId(sysUser.getLoginname());
            processors.add(processor);
            todoTask.setProcessors(processors);
            todoTaskInterface.pushTask(todoTask);
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object queryDelegate(String proposalId, String query) {
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        Sql sql;
        // Users with the tamange or sysadmin role search all active (dbzt = 2) delegates except
        // themselves. Others search only delegates whose jdhid appears in their own sys_user_role
        // rows. Both queries skip anyone already invited to this proposal and return one row per
        // dbid, capped at 50.
        if (ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            sql = Sqls.create("SELECT u.id,u.loginname,u.username,db.dbunitname from jdh_db db LEFT JOIN sys_user u ON db.dbid = u.id " +
                    "WHERE db.dbzt = 2 and (u.username like @query or u.loginname like @query) and db.dbid != @myId " +
                    "and db.dbid not in (SELECT ps.seconderId FROM proposal_seconded ps WHERE ps.proposalId = @proposalId) " +
                    "GROUP BY db.dbid LIMIT 50");
        } else {
            sql = Sqls.create("SELECT u.id,u.loginname,u.username,db.dbunitname from jdh_db db LEFT JOIN sys_user u ON db.dbid = u.id " +
                    "WHERE db.dbzt = 2 and (u.username like @query or u.loginname like @query) and db.jdhid in " +
                    "(SELECT sur.jdhid FROM sys_user_role sur WHERE sur.userId = @userId) and db.dbid not in " +
                    "(SELECT ps.seconderId FROM proposal_seconded ps WHERE ps.proposalId = @proposalId) GROUP BY db.dbid LIMIT 50");
        }
        // Both parameters are set whichever SQL was chosen; each statement binds only the names it
        // contains.
        sql.setParam("myId", userId);
        sql.setParam("userId", userId);
        sql.setParam("proposalId", proposalId);
        // Wrapping the query in % makes it a substring match on username or loginname.
        sql.setParam("query", "%" + query + "%");
        return baseService.list(sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object queryDb(PageForm pageForm, String proposalId, boolean isAudit, String jdhid, String dbtid, String unionid, String unitid) {
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        // Without isAudit, candidate delegates are listed page by page; with isAudit, the existing
        // seconded rows of the proposal are listed.
        if (!isAudit) {
            //非挑选审核查找代表
            Cnd cnd = Cnd.NEW();
            Sql sql = Sqls
                    .create("SELECT\n\tu.id,\n\tu.loginname,\n\tu.username,\n\tu.sex,\n \tu.mobile,\n" +
                            "\tu.unitname AS dbUnitName,\n\tu.unionname AS dbUnionName,\n" +
                            "\tjdh.jdhallname AS jdhAllName,\n\tdbt.dbtname dbtName\nFROM\n" +
                            "\tjdh_db db\n\tLEFT JOIN `user` u ON db.dbid = u.id\n" +
                            "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=db.jdhid\n" +
                            "\tLEFT JOIN jdh_dbt dbt ON dbt.id=db.dbtid\n" +
                            "$condition\n").setParam("proposalId", proposalId);
            cnd.and("db.dbzt", "=", 2);
            // Only delegates with this fixed role id and status 2 are candidates.
            cnd.and("db.roleid", "=", "1427083503b74aa0885d104419b33170");
            // andEX drops a condition when its value is empty, so each of these four filters
            // applies only when the client sends it.
            cnd.andEX("db.jdhid", "=", jdhid);
            cnd.andEX("db.dbtid", "=", dbtid);
            cnd.andEX("u.unionid", "=", unionid);
            cnd.andEX("u.unitid", "=", unitid);

            // Raw SQL fragment; the proposal id is escaped because it is formatted into the text.
            cnd.and(new Static("db.dbid NOT IN ( SELECT ps.seconderId FROM proposal_seconded ps WHERE ps.proposalId = '%s' )".formatted(Sqls.escapeSqlFieldValue(proposalId))));
            // The keyword matches either username or loginname. Grouping keeps the OR from
            // loosening the other AND conditions.
            SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
            sqlExpressionGroup.andLike("u.username", pageForm.getSearchKeyword());
            sqlExpressionGroup.orLike("u.loginname", pageForm.getSearchKeyword());
            cnd.and(sqlExpressionGroup);
            // The caller is never offered as their own seconder in this mode, whatever their role.
            cnd.and("db.dbid", "!=", userId);
            // Callers without the tamange or sysadmin role see only delegates of the groups listed
            // for them in sys_user_role.
            if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
                cnd.and(new Static("db.jdhid IN ( SELECT sur.jdhid FROM sys_user_role sur WHERE sur.userId = '%s' ) ".formatted(userId)));
            }
            cnd.desc("u.unitcode");
            sql.setCondition(cnd);
            return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        } else {
            //挑选审核查找代表
            Cnd cnd = Cnd.NEW();
            Sql sql = Sqls
                    .create("SELECT\n" +
                            "\tseconded.*,\n" +
                            "\tu.sex,\n" +
                            "\tu.mobile,\n" +
                            "\tu.loginname,\n" +
                            "\tu.username,\n" +
                            "\tu.unitname AS dbUnitName,\n" +
                            "\tu.unionname AS dbUnionName,\n" +
                            "\tjdh.jdhallname AS jdhAllName,\n" +
                            "\tdbt.dbtname dbtName\n" +
                            "FROM\n" +
                            "\tproposal_seconded seconded\n" +
                            "\tLEFT JOIN `user` u ON seconded.seconderId = u.id\n" +
                            "\tLEFT JOIN jdh_db db ON db.dbid = u.id\n" +
                            "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = db.jdhid\n" +
                            "\tLEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" +
                            "$condition\n");
            // Audit mode reads existing invitations of this proposal instead of candidate
            // delegates.
            cnd.and("seconded.proposalId", "=", proposalId);
            // The extra LIKE filter is added only when both the column name and the keyword are
            // non-blank and the name matches COLUMN_NAME; otherwise it is silently skipped.
            if (Strings.isNotBlank(pageForm.getSearchName()) && Strings.isNotBlank(pageForm.getSearchKeyword())
                    && COLUMN_NAME.matcher(pageForm.getSearchName()).matches()) {
                cnd.where().andLike(pageForm.getSearchName(), pageForm.getSearchKeyword());
            }
            // Grouping by seconderId collapses repeated invitations of one person into a single
            // row.
            cnd.groupBy("seconded.seconderId");
            cnd.desc("u.unitcode");
            sql.setCondition(cnd);
            return secondedService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        }
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getSecondedData(String proposalId) {
        // Lists every invitation of the proposal with user and unit details, latest invitation
        // first, without paging.
        Sql sql = Sqls.create("SELECT\n" +
                "\tseconded.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tsu.sex,\n" +
                "\tsu.mobile ,\n" +
                "\tun.`name` unitName\n" +
                "FROM\n" +
                "\tproposal_seconded seconded\n" +
                "\tLEFT JOIN sys_user su ON seconded.seconderId = su.id\n" +
                "\tLEFT JOIN sys_unit un ON su.unitid = un.id\n" +
                "WHERE\n" +
                "\tseconded.proposalId = @proposalId\n" +
                "ORDER BY\n" +
                "\tseconded.inviteTime DESC\n").setParam("proposalId", proposalId);
        return secondedService.listMap(sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOne(String id) {
        // Reads through the service's own Dao, not the injected one.
        Dao dao = proposalInfoService.dao();
        ProposalInfo proposalInfo = dao.fetch(ProposalInfo.class, id);
        // The entity becomes a map so the creator's display name can be added beside its fields.
        NutMap proposalInfoMap = Lang.obj2nutmap(proposalInfo);
        String username = dao.fetch(Sys_user.class, proposalInfo.getCreateUser()).getUsername();

        proposalInfoMap.put("username", username);
        return proposalInfoMap;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSubmit(String id, String mannerCode) {
        // mannerCode must be an exact ProposalMannerEnum constant name, or valueOf throws
        // IllegalArgumentException. That constant's submit performs the actual submission.
        return ProposalMannerEnum.valueOf(mannerCode).submit(id);
    }

    @At
    @GET
    @ViReturn
    @RequiresAuthentication
    public Object getProposalSecondedNum(String proposalId) {
        // Counts all invitations, agreed or not, unlike alreadySecondedCount in pageData.
        return dao.count(ProposalSeconded.class, Cnd.where("proposalId", "=", proposalId));
    }

    @At
    @RequiresAuthentication
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @Aop("txREAD_COMMITTED")
    public Object importProposal(TempFile file) {
        if (file == null) {
            return Result.error("文件不能为空！");
        }
        String name = file.getSubmittedFileName();
        // Compares the last four characters exactly, so "a.xlsx" passes, while "A.XLSX" and
        // "a.xls" are rejected.
        String suffix = name.substring(name.length() - 4);
        if (!suffix.equals("xlsx")) {
            return Result.error("请上传xlsx的文件！");
        }

        try {
            return proposalImportService.readExcelAndImport(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getSecondedList(String proposalId, String jdhid) {
        // Same candidate query as non-audit queryDb, but without keyword, union or unit filters
        // and without paging.
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls
                .create("SELECT\n\tu.id,\n\tu.loginname,\n\tu.username,\n\tu.sex,\n \tu.mobile,\n" +
                        "\tu.unitname AS dbUnitName,\n\tu.unionname AS dbUnionName,\n\t" +
                        "jdh.jdhallname AS jdhAllName,\n\tdbt.dbtname dbtName\nFROM\n" +
                        "\tjdh_db db\n\tLEFT JOIN `user` u ON db.dbid = u.id\n" +
                        "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=db.jdhid\n" +
                        "\tLEFT JOIN jdh_dbt dbt ON dbt.id=db.dbtid\n" +
                        "$condition\n").setParam("proposalId", proposalId);
        cnd.and("db.dbzt", "=", 2);
        cnd.and("db.roleid", "=", "1427083503b74aa0885d104419b33170");
        cnd.andEX("db.jdhid", "=", jdhid);
        cnd.and(new Static("db.dbid NOT IN ( SELECT ps.seconderId FROM proposal_seconded ps WHERE ps.proposalId = '%s' )".formatted(Sqls.escapeSqlFieldValue(proposalId))));
        // Admins exclude only themselves. Others are limited to their sys_user_role groups and are
        // not excluded as a candidate here.
        if (ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            cnd.and("db.dbid", "!=", ShiroUtil.getUserId());
        } else {
            cnd.and(new Static("db.jdhid IN ( SELECT sur.jdhid FROM sys_user_role sur WHERE sur.userId = '%s' ) ".formatted(ShiroUtil.getUserId())));
        }
        sql.setCondition(cnd);
        return secondedService.listMap(sql);
    }

}
