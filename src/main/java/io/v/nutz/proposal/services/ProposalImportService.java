/*
 * Reads an uploaded spreadsheet into ProposalRow objects and saves each row as a new unsubmitted
 * proposal owned by the current user. For each row, the category, meeting, delegation and
 * submission-manner names are looked up in the database and turned into ids or codes; a name with
 * no match leaves that field null. The proposal number comes from the highest number already
 * stored for the same meeting, and the insert itself goes through ProposalInfoService.doAdd. The
 * method returns an error Result when the file cannot be parsed, otherwise a success Result
 * carrying the number of rows saved.
 */
package io.v.nutz.proposal.services;

import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.wizzer.framework.base.Result;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalType;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.util.ShiroUtil;
import lombok.Data;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.upload.TempFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 从 xlsx 导入提案：首行为表头，每行一条提案，保存为当前用户的未提交提案
 */
@IocBean
public class ProposalImportService {

    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * 导入的一行，表头与撰写提案表单的字段对应；类别、教代会、代表团、提交方式按名称对应
     */
    @Data
    public static class ProposalRow {
        @Excel(name = "提案名称")
        private String proposalName;
        @Excel(name = "提案类别")
        private String typeName;
        @Excel(name = "教代会")
        private String meetingName;
        @Excel(name = "代表团")
        private String delegationName;
        @Excel(name = "提交方式")
        private String mannerName;
        @Excel(name = "案由")
        private String brief;
        @Excel(name = "建议措施")
        private String measures;
    }

    /**
     * @return 成功时 data 为导入的条数
     */
    public Object readExcelAndImport(TempFile file) throws IOException {
        List<ProposalRow> rows;
        // Any failure while opening or parsing the stream, a close error included, ends the import
        // before anything is saved and yields the error Result instead of an exception.
        try (InputStream in = file.getInputStream()) {
            rows = ExcelImportUtil.importExcel(in, ProposalRow.class, new ImportParams());
        } catch (Exception e) {
            return Result.error("文件内容无法读取！");
        }
        String userId = (String) ShiroUtil.getPrincipalProperty("id");
        // The manner parent entry is fetched once for all rows; if it does not exist, no row gets
        // a manner code.
        Sys_dict mannerParent = dao.fetch(Sys_dict.class, Cnd.where("code", "=", "proposal_manner"));
        int count = 0;
        for (ProposalRow row : rows) {
            ProposalInfo info = new ProposalInfo();
            info.setProposalName(row.getProposalName());
            info.setBrief(row.getBrief());
            info.setMeasures(row.getMeasures());
            ProposalType type = dao.fetch(ProposalType.class, Cnd.where("typeName", "=", row.getTypeName()));
            info.setTypeId(type == null ? null : type.getId());
            Jdh_jdhxx meeting = dao.fetch(Jdh_jdhxx.class, Cnd.where("jdhallname", "=", row.getMeetingName()));
            info.setTeacherMeetingId(meeting == null ? null : meeting.getId());
            if (meeting != null) {
                // The delegation is matched by name only inside the matched meeting, so a
                // delegation of the same name under another meeting is not picked; with no meeting
                // the delegation id stays unset.
                Jdh_dbt dbt = dao.fetch(Jdh_dbt.class, Cnd.where("jdhid", "=", meeting.getId()).and("dbtname", "=", row.getDelegationName()));
                info.setDelegationId(dbt == null ? null : dbt.getId());
            }
            if (mannerParent != null) {
                Sys_dict manner = dao.fetch(Sys_dict.class, Cnd.where("parentId", "=", mannerParent.getId()).and("name", "=", row.getMannerName()));
                info.setMannerCode(manner == null ? null : manner.getCode());
            }
            // 编号同撰写提案：本届提案的最大编号 + 1，本届尚无时为 年份01
            NutMap map = proposalInfoService.fetch(Sqls.create("select max(proposalCode) proposalCode from proposal_info where teacherMeetingId=@meetingId and stateCode<=@stateCode")
                    .setParam("meetingId", info.getTeacherMeetingId()).setParam("stateCode", ProposalState.CASE));
            // NutMap.getInt gives -1 when the max is null, which is the case where the meeting has
            // no earlier proposal. Otherwise the code is one above the max, so a max of 15 gives
            // 16. When the row's meeting was not found, the parameter is null, the equality
            // matches no row, and the year-based code is used.
            int proposalCode = map.getInt("proposalCode");
            proposalCode = proposalCode == -1 ? Integer.parseInt(DateUtil.getYear() + "01") : proposalCode + 1;
            info.setProposalCode(String.valueOf(proposalCode));
            info.setOldProposalCode(String.valueOf(proposalCode));
            info.setCreateUser(userId);
            info.setCreateTime(DateUtil.getDate());
            info.setStateCode(ProposalState.UNSUBMIT);
            // Each row is inserted before the next row's number query runs, and rows are inserted
            // one at a time, so rows saved before a failing row stay saved.
            proposalInfoService.doAdd(info);
            count++;
        }
        return Result.success("导入成功", count);
    }
}
