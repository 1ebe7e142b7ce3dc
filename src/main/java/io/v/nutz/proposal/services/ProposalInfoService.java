/*
 * Holds the create, edit and delete operations for proposals and the shared paged list used by the
 * stage services. That list is PAGE_SQL with a condition built by sortAndSearch from search
 * filters, keyword search and ordering, then paged through listPageMap. The class also reads state
 * codes from constants and from the proposal_state table, and loads executive-committee opinions
 * with their signatures. Export gathers a proposal, its seconders, its case audit, the host unit's
 * reply and feedback into one map and renders a Word template from the classpath into the caller's
 * stream.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.service.ViServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import cn.wizzer.framework.page.Pagination;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 提案信息
 */
@IocBean(args = {"refer:dao"})
public class ProposalInfoService extends ViServiceImpl<ProposalInfo> {

    public ProposalInfoService(Dao dao) {
        super(dao);
    }

    /**
     * 新增提案；未给状态时为未提交。插入后 info 带上 id
     */
    public ProposalInfo doAdd(ProposalInfo info) {
        // A state code that the caller already set is kept, as with the import, which sets it
        // explicitly.
        if (info.getStateCode() == null) {
            info.setStateCode(io.v.nutz.proposal.constants.ProposalState.UNSUBMIT);
        }
        return this.insert(info);
    }

    /**
     * 修改提案，只改传来的字段
     */
    public void doEdit(ProposalInfo info) {
        this.updateIgnoreNull(info);
    }

    /**
     * 删除提案及其附议记录
     */
    public void doDelete(String id) {
        // Seconding rows are cleared first so none are left pointing at a proposal id that no
        // longer exists.
        this.dao().clear(io.v.nutz.proposal.models.ProposalSeconded.class, org.nutz.dao.Cnd.where("proposalId", "=", id));
        this.delete(id);
    }

    /**
     * 标准提案列表：提案及提案人、状态、类型、会议、代表团、提交方式、立案结果
     */
    private static final String PAGE_SQL = """
            SELECT
            	info.*,
            	su.username,
            	su.loginname,
            	su.unitname,
            	su.unionname,
            	state.stateName,
            	state.stateColor,
            	type.typeName,
            	jdh.jdhallname meetingName,
            	dbt.dbtname delegationName,
            	manner.`name` mannerName,
            	result.`name` resultName
            FROM
            	proposal_info info
            	LEFT JOIN `user` su ON su.id = info.createUser
            	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
            	LEFT JOIN proposal_type type ON type.id = info.typeId
            	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
            	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
            	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
            	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
            $condition
            """;

    /**
     * 把列表页的检索与排序加到 cnd 上（只用 info. 与 su. 两个别名）：
     * 会议、快速检索（提案编号也查旧编号）、提案人、代表团、工会、单位；
     * 有排序列时按它排序，否则按 编号升序、提交时间降序、状态升序
     */
    public void sortAndSearch(Cnd cnd, PageForm page, ProposalSearch search) {
        // andEX adds nothing when the value is null or empty, so each filter applies only when the
        // form supplied it.
        if (search != null) {
            cnd.andEX("info.teacherMeetingId", "=", search.getMeetingId());
            if (Strings.isNotBlank(search.getCreateUser())) {
                // The OR group is wrapped as one AND term, so a keyword matches either the user
                // name or the login name without loosening the other filters.
                SqlExpressionGroup group = new SqlExpressionGroup();
                group.orLike("su.username", search.getCreateUser());
                group.orLike("su.loginname", search.getCreateUser());
                cnd.and(group);
            }
            cnd.andEX("info.delegationId", "=", search.getDelegationId());
            cnd.andEX("su.unionId", "=", search.getUnionId());
            cnd.andEX("su.unitId", "=", search.getUnitId());
        }
        // Without a page form there is no keyword search and no ordering, only the filters above.
        if (page == null) {
            return;
        }
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            // A proposal code search also matches the old code, so a proposal is still found by
            // the number it had before renumbering.
            if ("proposalCode".equals(page.getSearchName())) {
                SqlExpressionGroup group = new SqlExpressionGroup();
                group.orLike("info.proposalCode", page.getSearchKeyword());
                group.orLike("info.oldProposalCode", page.getSearchKeyword());
                cnd.and(group);
            } else if (isColumnName(page.getSearchName())) {
                cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
            }
        }
        // The requested order is used only when the column name is valid and the direction is
        // exactly ascending or descending; any other input falls back to the default order.
        if (Strings.isNotBlank(page.getPageOrderName()) && isColumnName(page.getPageOrderName())
                && ("ascending".equals(page.getPageOrderBy()) || "descending".equals(page.getPageOrderBy()))) {
            cnd.orderBy(page.getPageOrderName(), "descending".equals(page.getPageOrderBy()) ? "DESC" : "ASC");
        } else {
            cnd.asc("info.proposalCode").desc("info.createTime").asc("info.stateCode");
        }
    }

    // Accepts a bare column or a single alias.column pair: info.proposalCode passes, while a.b.c,
    // a name with a space, or one starting with a digit fails.
    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    /**
     * 某一环节的列表：isAudit 为 "false" 正处该环节（待办），"true" 已过该环节（已办），空为全部
     */
    public Object stagePageData(PageForm page, ProposalSearch search, Integer stateCode) {
        // search must not be null. For a stage code of 30, "true" gives stateCode > 30 (already
        // past), "false" gives = 30 (waiting here), and anything else gives >= 30.
        String op = "true".equals(search.getIsAudit()) ? ">" : "false".equals(search.getIsAudit()) ? "=" : ">=";
        return pageData(page, search, Cnd.where("info.stateCode", op, stateCode));
    }

    /**
     * 标准提案列表，加上检索与 cnd 的条件后分页
     */
    public Object pageData(PageForm page, ProposalSearch search, Cnd cnd) {
        return pageData(Sqls.create(PAGE_SQL), page, search, cnd);
    }

    /**
     * 在调用方的 SQL（含 $condition）上加检索与 cnd 的条件后分页
     */
    public Object pageData(Sql sql, PageForm page, ProposalSearch search, Cnd cnd) {
        // The filters and order are added to cnd before it replaces $condition in the SQL, so the
        // caller's own conditions are combined with the search ones; page must be non-null because
        // its number and size are read.
        sortAndSearch(cnd, page, search);
        sql.setCondition(cnd);
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 同 pageData(Sql, ...)，返回 Pagination，行是 NutMap
     */
    public Object initSql(Sql sql, PageForm page, ProposalSearch search, Cnd cnd) {
        return pageData(sql, page, search, cnd);
    }

    /**
     * 已设好条件的 SQL 按页面参数分页
     */
    public Pagination list(PageForm page, Sql sql) {
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 把结果行映射到任意 POJO（不必是 @Table 实体）
     */
    public <E> List<E> listEntity(Sql sql, Class<E> cls) {
        // The entities callback, together with the entity built from cls, maps each row onto cls
        // by its fields, and the query runs before the list is read.
        sql.setCallback(Sqls.callback.entities());
        sql.setEntity(dao().getEntity(cls));
        dao().execute(sql);
        return sql.getList(cls);
    }

    /**
     * 全部状态编码：常量名 -> 编码（读 constants.ProposalState 的常量）
     */
    public Object getProposalAllStateCode() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // An instance is needed only as the receiver for field.get; for static fields the value
        // does not depend on it. The constants class needs an accessible no-arg constructor, or
        // one of the declared reflection exceptions is thrown.
        Object constants = io.v.nutz.proposal.constants.ProposalState.class.getDeclaredConstructor().newInstance();
        NutMap codes = new NutMap();
        // getFields returns public fields only, inherited ones included; instance fields are
        // skipped by the static check.
        for (Field field : io.v.nutz.proposal.constants.ProposalState.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                codes.setv(field.getName(), field.get(constants));
            }
        }
        return codes;
    }

    /**
     * 已启用的状态编码，升序
     */
    public Object getProposalEnableStateCode() {
        // Only the codes are kept, in ascending order, so callers get a plain list of integers.
        return dao().query(io.v.nutz.proposal.models.ProposalState.class, Cnd.where("isEnable", "=", true).asc("stateCode")).stream()
                .map(io.v.nutz.proposal.models.ProposalState::getStateCode).collect(Collectors.toList());
    }

    /**
     * 已启用且需要签名的状态编码，升序
     */
    public Object getProposalNeedSignStateCode() {
        return dao().query(io.v.nutz.proposal.models.ProposalState.class, Cnd.where("isEnable", "=", true).and("isNeedSign", "=", true).asc("stateCode")).stream()
                .map(io.v.nutz.proposal.models.ProposalState::getStateCode).collect(Collectors.toList());
    }

    /**
     * 执委会意见：executorOpinion 为 proposal_audit.id（或其 JSON 数组），返回审核记录与签名 auditSign
     */
    public List<NutMap> executorReadOpinion(String executorOpinion) {
        // A blank value means no opinion was recorded, and an empty list is returned without
        // querying.
        if (Strings.isBlank(executorOpinion)) {
            return new java.util.ArrayList<>();
        }
        // A value starting with [ is parsed as a JSON array of ids; anything else is taken as one
        // id. So ["a","b"] gives two ids and a gives one.
        List<String> ids = executorOpinion.trim().startsWith("[") ? Json.fromJsonAsList(String.class, executorOpinion) : List.of(executorOpinion.trim());
        // An empty JSON array also returns early, which keeps the IN clause from receiving an
        // empty list.
        if (ids.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        Sql sql = Sqls.create("""
                SELECT pa.*, sign.`data` auditSign, dict.`name` dictName
                FROM proposal_audit pa
                	LEFT JOIN sys_signature sign ON sign.id = pa.signId
                	LEFT JOIN sys_dict dict ON dict.`code` = pa.other
                WHERE pa.id IN (@ids)
                ORDER BY pa.auditTime DESC
                """).setParam("ids", ids);
        return listMap(sql);
    }

    /**
     * 单个提案导出为 Word（docTemplate/proposal/proposal_hnucm.docx），内容同提案汇总的单个提案导出：
     * 提案基本信息与提案人签名、附议人及签名、立案审核意见、主办单位答复、提案人反馈。调用方关闭 out
     */
    public void Export(String proposalId, java.io.OutputStream out) throws java.io.IOException {
        // One row per proposal, with the author's signature and the main fields. secondedUserName
        // joins the names of seconders who agreed, and the reply joins with undertakeType 1 and 2
        // give under1Unit and under2Unit.
        NutMap proposal = fetch(Sqls.create("""
                SELECT
                	createUser_sign.data AS createUserSignData,
                	info.*,
                	su.username,
                	su.mobile,
                	su.email,
                	su.unionname,
                	su.unitname,
                	type.typeName,
                	pu.unitName implementUnitName,
                	jdh.jdhallname jdhAllName,
                	dbt.dbtname delegationName,
                	under1.unitName under1Unit,
                	under2.unitName under2Unit,
                	(SELECT gdhJs FROM workers_congress_session WHERE `startState` is TRUE GROUP BY `year` LIMIT 1) gdhJs,
                	(SELECT GROUP_CONCAT(u.username) FROM proposal_seconded ps LEFT JOIN `user` u ON u.id = ps.seconderId WHERE ps.proposalId = info.id AND ps.isAgree = 1) secondedUserName
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN sys_signature createUser_sign ON createUser_sign.id = info.signId
                	LEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN proposal_reply reply1 ON reply1.proposalId = info.id AND reply1.undertakeType = 1
                	LEFT JOIN proposal_undertake under1 ON under1.id = reply1.replyUnitId
                	LEFT JOIN proposal_reply reply2 ON reply2.proposalId = info.id AND reply2.undertakeType = 2
                	LEFT JOIN proposal_undertake under2 ON under2.id = reply2.replyUnitId
                WHERE info.id = @proposalId
                """).setParam("proposalId", proposalId));
        // Tags are stripped from the brief and the measures so the template receives plain text.
        proposal.setv("brief", cn.hutool.http.HtmlUtil.cleanHtmlTag(proposal.getString("brief")));
        proposal.setv("measures", cn.hutool.http.HtmlUtil.cleanHtmlTag(proposal.getString("measures")));
        String createUserSignData = proposal.getString("createUserSignData");
        // The author's signature becomes a picture only when signature data exists; otherwise the
        // template gets null.
        proposal.setv("createUserSign", Strings.isNotBlank(createUserSignData) ? signImg(createUserSignData) : null);

        // 附议人及签名
        List<org.nutz.dao.entity.Record> secondedList = list(Sqls.create("""
                SELECT ps.seconderSignId, su.username s_username, su.mobile s_mobile, su.position s_zw, un.`name` s_unitName
                FROM proposal_seconded ps
                	LEFT JOIN sys_user su ON ps.seconderId = su.id
                	LEFT JOIN sys_unit un ON un.id = su.unitid
                WHERE ps.proposalId = @proposalId AND ps.isAgree IS TRUE
                ORDER BY ps.secondedTime
                """).setParam("proposalId", proposalId));
        List<NutMap> secondedSignList = new java.util.ArrayList<>();
        // Only seconders with a signature id add an entry, and that entry's picture is null when
        // the signature row or its data is missing. secondedSignList can therefore be shorter than
        // secondedList.
        for (org.nutz.dao.entity.Record v : secondedList) {
            if (Strings.isNotBlank(v.getString("seconderSignId"))) {
                io.v.nutz.sys.models.Sys_signature sign = dao().fetch(io.v.nutz.sys.models.Sys_signature.class, v.getString("seconderSignId"));
                secondedSignList.add(NutMap.NEW().addv("secondedSign", sign != null && Strings.isNotBlank(sign.getData()) ? signImg(sign.getData()) : null));
            }
        }

        // 立案审核意见
        NutMap caseUnit = fetch(Sqls.create("SELECT pa.*, sign.`data` auditSign FROM proposal_audit pa LEFT JOIN sys_signature sign ON sign.id = pa.signId WHERE pa.id = @id")
                .setParam("id", proposal.getString("caseUnitAuditId")));
        // The audit time is replaced by a formatted string only when it is present.
        if (caseUnit != null && caseUnit.getTime("auditTime") != null) {
            caseUnit.setv("auditTime", io.v.nutz.base.utils.DateUtil.format(caseUnit.getTime("auditTime"), "yyyy年MM月dd日"));
        }

        // 主办单位答复
        NutMap hostReply = fetch(Sqls.create("""
                SELECT pr.*, pu.unitName, u.username, u.loginname
                FROM proposal_reply pr
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                	LEFT JOIN `user` u ON u.id = pr.replyPersonId
                WHERE pr.proposalId = @proposalId AND pr.undertakeType = 1 AND pr.replyPersonId IS NOT NULL
                """).setParam("proposalId", proposalId));
        // A missing implementation state or reply result counts as the first option. The stored
        // text becomes a line of three options with the chosen one checked, and an unrecognised
        // value gives null.
        if (hostReply != null && !hostReply.isEmpty()) {
            hostReply.setv("replyTime", io.v.nutz.base.utils.DateUtil.format(hostReply.getTime("replyTime"), "yyyy年MM月dd日"));
            hostReply.setv("implementState", switch (hostReply.getString("implementState", "已经落实")) {
                case "已经落实" -> "1.已经落实（√）2.部分落实（）3.未能落实（）";
                case "部分落实" -> "1.已经落实（）2.部分落实（√）3.未能落实（）";
                case "未能落实" -> "1.已经落实（）2.部分落实（）3.未能落实（√）";
                default -> null;
            });
            hostReply.setv("replyResult", switch (hostReply.getString("replyResult", "可以办理")) {
                case "可以办理" -> "1.沟通答复，近期办理（√）2.列入下一年度工作计划（）3.其他（）";
                case "部分可以办理" -> "1.沟通答复，近期办理（）2.列入下一年度工作计划（√）3.其他（）";
                case "不能办理" -> "1.沟通答复，近期办理（）2.列入下一年度工作计划（）3.其他（√）";
                default -> null;
            });
            hostReply.put("replyContent", cn.hutool.http.HtmlUtil.cleanHtmlTag(hostReply.getString("replyContent")));
        }

        // 提案人反馈
        List<NutMap> feedbackList = listMap(Sqls.create("""
                SELECT pf.*, su.username, su.loginname, dict.`name` feedbackResult, sign.`data` feedbackSign
                FROM proposal_feedback pf
                	LEFT JOIN sys_user su ON su.id = pf.feedbackPerson
                	LEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode
                	LEFT JOIN sys_signature sign ON sign.id = pf.scoreSignId
                WHERE pf.proposalId = @proposalId
                """).setParam("proposalId", proposalId));
        // Feedback opinions are turned from HTML into plain text, and times into formatted date
        // strings, one row at a time.
        for (NutMap map : feedbackList) {
            map.put("feedbackOpinion", io.v.nutz.base.utils.Html2Text.toPlainText(map.getString("feedbackOpinion")));
            map.put("feedbackTime", io.v.nutz.base.utils.DateUtil.format(map.getTime("feedbackTime"), "yyyy年MM月dd日"));
        }

        // The HTML policy is bound to proposal.brief and proposal.measures, with default table
        // borders drawn inside table cells. The loop-table policy repeats a template table row for
        // each seconder in secondedList.
        org.ddr.poi.html.HtmlRenderPolicy htmlRenderPolicy = new org.ddr.poi.html.HtmlRenderPolicy();
        htmlRenderPolicy.getConfig().setShowDefaultTableBorderInTableCell(true);
        com.deepoove.poi.config.Configure config = com.deepoove.poi.config.Configure.builder()
                .bind("secondedList", new com.deepoove.poi.policy.HackLoopTableRenderPolicy())
                .bind("proposal.brief", htmlRenderPolicy).bind("proposal.measures", htmlRenderPolicy).build();
        // The keys of this map are the names the template's tags refer to.
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("proposal", proposal);
        data.put("secondedList", secondedList);
        data.put("secondedSignList", secondedSignList);
        data.put("caseUnit", caseUnit);
        data.put("hostReply", hostReply);
        data.put("feedbackList", feedbackList);
        data.put("schoolName", io.v.nutz.web.commons.base.Globals.MyConfig.getString("GxName"));
        // The template stream is closed here, but out is left open for the caller.
        try (java.io.InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/proposal_hnucm.docx")) {
            com.deepoove.poi.XWPFTemplate.compile(in, config).render(data, out);
        }
    }

    /**
     * 签名 data URL 转 poi-tl 图片（70x30，同单个提案导出）
     */
    private static com.deepoove.poi.data.PictureRenderData signImg(String base64) {
        // Expects a data URL and decodes the Base64 part after the first comma into a 70x30 PNG
        // picture. A string with no comma throws ArrayIndexOutOfBoundsException.
        return new com.deepoove.poi.data.PictureRenderData(70, 30, ".png", java.util.Base64.getDecoder().decode(base64.split(",")[1]));
    }
}
