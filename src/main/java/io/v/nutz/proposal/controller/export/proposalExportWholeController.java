/*
 * Serves the whole-proposal export page: a paged, filtered JSON list of proposals, and a ZIP
 * download holding one .docx file per matching proposal. The list query joins the main
 * (`zbpr`/`zbpu`) and co-undertaking (`xbpr`/`xbpu`) replies, and groups by `info.id` so each
 * proposal is one row. The export builds a simpler query, writes each document into a timestamped
 * folder under `tmp/`, zips that folder into a directory under `zipTmp/`, streams the archive, and
 * then deletes the zip and both directories. Search field names are checked with `isColumnName`
 * before use as SQL columns.
 */
package io.v.nutz.proposal.controller.export;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/proposal/export/whole")
@Ok("json:full")
public class proposalExportWholeController {

    /**
     * Same identifier rule as the summary controller: one optional dotted qualifier, letters,
     * digits and underscores only.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private Vi vi;
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * 页面跳转
     */
    @At("")
    @Ok("beetl:/platform/proposal/export/whole.html")
    @RequiresPermissions("proposal.export.whole")
    public void index() {

    }

    /**
     * 首页数据
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.whole")
    public Object pageData(
            String searchName2,
            String searchKeyword2,
            PageForm page,
            ProposalSearch search,
            String stateCode,
            String[] proposalTypes,
            String[] proposalResult,
            @Param("undertakeId") String undertakeId,
            String[] determineTypeOptions) {
        Cnd cnd = Cnd.NEW();
        // `GROUP_CONCAT(xbpu.unitName)` gathers the co-undertaking units into `pruSlave`. It needs
        // the `groupBy("info.id")` applied below.
        Sql sql = Sqls.create(
                " SELECT\n" +
                        " 	info.*,\n" +
                        " 	su.username,\n" +
                        " 	su.loginname,\n" +
                        " 	state.stateName,\n" +
                        " 	state.stateColor,\n" +
                        " 	type.typeCode,\n" +
                        " 	type.typeName,\n" +
                        " 	jdh.jdhallname meetingName,\n" +
                        " 	dbt.dbtname delegationName,\n" +
                        " 	dbt.`code` delegationCode,\n" +
                        " 	manner.`name` mannerName,\n" +
                        " 	result.`name` resultName,\n" +
                        " 	zbpu.unitName pruMaster,\n" +
                        "    zbpu.unitCode pruMasterCode,\n" +
                        "    GROUP_CONCAT( xbpu.unitName ) pruSlave\n" +
                        " FROM\n" +
                        " 	proposal_info info\n" +
                        " 	LEFT JOIN sys_user su ON su.id = info.createUser\n" +
                        " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                        " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                        " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                        " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                        " 	LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id AND zbpr.undertakeType = 1\n" +
                        " 	LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n" +
                        " 	LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id AND xbpr.undertakeType = 2\n" +
                        " 	LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId\n" +
                        "	$condition\n");
        // 获取所有提案的条件
        cnd.andEX("info.stateCode", "=", stateCode);
        if (StrUtil.isNotBlank(undertakeId)) {
            // The OR is grouped, so it matches a unit as either main or co-undertaker without
            // affecting the other ANDed filters.
            cnd.and(Cnd.exps("zbpr.replyUnitId", "=", undertakeId).or("xbpr.replyUnitId", "=", undertakeId));
        }

        // 权限验证：不具备管理类角色且具有 H04 角色时，只查看所管理机构的数据
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }

        // 按指定字段进行模糊搜索
        if (isColumnName(searchName2) && Strings.isNotBlank(searchKeyword2)) {
            // The caller-chosen field is used as a column name, so it is validated first, and a
            // blank keyword adds nothing.
            cnd.where().andLike(searchName2, searchKeyword2);
        }

        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }

        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);

            // The determine-type options narrow the query only when "determine" is among the
            // selected results. The condition is ANDed onto the whole query.
            if (ArrayUtil.contains(proposalResult, "determine") &&
                    determineTypeOptions != null && determineTypeOptions.length > 0) {
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }

        // Called once every filter is on the Cnd, and before grouping and binding.
        proposalInfoService.sortAndSearch(cnd, page, search);

        cnd.groupBy("info.id");
        sql.setCondition(cnd);

        // Pages through the grouped result using the page number and size from the form.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 导出全部提案
     *
     * @throws IOException
     */
    @At
    @Ok("void")
    @RequiresPermissions("proposal.export.whole")
    public void exportAllProposal(ProposalSearch search,
                                  String stateCode,
                                  String[] proposalTypes,
                                  String[] proposalResult,
                                  String searchName2,
                                  String searchKeyword2,
                                  HttpServletResponse response) throws Exception {
        // There are no one-to-many joins here, so the query adds no grouping and each proposal
        // comes back as one record with its author's name.
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(
                " SELECT\n" +
                        "	info.*,\n" +
                        "	su.username,\n" +
                        "	su.loginname\n" +
                        "FROM\n" +
                        "	proposal_info info\n" +
                        "	LEFT JOIN `user` su ON su.id = info.createUser\n" +
                        "$condition\n");
        cnd.andExcludeEmpty("info.stateCode", "=", stateCode);
        // 权限验证：不具备管理类角色且具有 H04 角色时，只导出所管理机构的数据
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // The same role-based union restriction as the list page.
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }
        // 按指定字段进行模糊搜索
        if (isColumnName(searchName2) && Strings.isNotBlank(searchKeyword2)) {
            // The field name goes into the SQL as a column, hence the identifier check.
            cnd.where().andLike(searchName2, searchKeyword2);
        }

        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }

        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
        }

        cnd.andExcludeEmpty("info.teacherMeetingId", "=", search.getMeetingId());
        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());

        // The keyword is wrapped in `%` on both sides and matched against code or name. For
        // example, "road" gives `proposalCode like '%road%' OR proposalName like '%road%'`,
        // grouped as one OR term.
        if (Strings.isNotBlank(search.getSearchKeyWord())) {
            cnd.and(
                    Cnd.exps("info.proposalCode", "like", "%" + search.getSearchKeyWord() + "%")
                            .or("info.proposalName", "like", "%" + search.getSearchKeyWord() + "%")
            );
        }

        sql.setCondition(cnd);

        // Each Record carries `id`, `proposalName` and `username`, which the loop below uses for
        // the file name and the document export.
        List<Record> list = proposalInfoService.list(sql);

        // `reset` clears any buffered headers and content before the download content type is set.
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");

        // 压缩包名
        String fileName = "提案汇总文件夹";
        // The folder name is the current time to the second (14 digits), taken relative to the
        // working directory.
        String tmpPath = "tmp/" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss", Locale.CHINA) + "/";
        File tmpDir = new File(tmpPath);
        tmpDir.mkdirs();

        // One .docx is written per proposal, named from its proposal name and author. When
        // creating or writing a file fails, the error is printed and that proposal is simply
        // missing from the archive.
        list.forEach(v -> {
            FileOutputStream outputStream = null;
            try {
                // 文件名中的路径分隔符等非法字符替换掉，避免写出临时目录或创建失败
                String docName = (v.getString("proposalName") + "-" + v.getString("username"))
                        .replaceAll("[\\\\/:*?\"<>|]", "_");
                outputStream = new FileOutputStream(
                        tmpPath +
                                docName + ".docx"
                );

                proposalInfoService.Export(v.getString("id"), outputStream);
                // The explicit `close` flushes the document before zipping. The later
                // `closeQuietly` covers the exception path and does nothing on a stream that is
                // already closed.
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        });

        // The archive goes into its own directory named by `R.UU32()`, outside `tmpPath`.
        String aimsDir = "zipTmp/" + R.UU32();
        String aimsName = fileName + ".zip";
        String aimsPath = aimsDir + "/" + aimsName;
        FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);

        // The name is URL-encoded because the header value has non-ASCII characters.
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
        File aimsFile = new File(aimsPath);

        // The finally block closes the stream and deletes the zip, the document folder and the zip
        // folder, even if copying to the client fails.
        FileInputStream inputStream = new FileInputStream(aimsFile);
        try {
            IOUtils.copy(inputStream, response.getOutputStream());
        } finally {
            inputStream.close();
            aimsFile.delete();
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }
    }

    /**
     * Null gives false. Otherwise the whole name must be a bare or single table-qualified
     * identifier.
     */
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
