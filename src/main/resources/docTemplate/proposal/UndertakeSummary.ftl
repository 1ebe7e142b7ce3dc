<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<?mso-application progid="Excel.Sheet"?>
<Workbook xmlns="urn:schemas-microsoft-com:office:spreadsheet" xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">
 <Worksheet ss:Name="提案承办单位信息汇总表">
  <Table>
   <Row><Cell><Data ss:Type="String">${meetingName} 提案承办单位信息汇总表（${unitName}）${principal}</Data></Cell></Row>
   <Row>
    <Cell><Data ss:Type="String">序号</Data></Cell>
    <Cell><Data ss:Type="String">提案名称</Data></Cell>
    <Cell><Data ss:Type="String">提案人</Data></Cell>
    <Cell><Data ss:Type="String">提案人单位</Data></Cell>
    <Cell><Data ss:Type="String">立案意见</Data></Cell>
    <Cell><Data ss:Type="String">提案状态</Data></Cell>
    <Cell><Data ss:Type="String">主办单位</Data></Cell>
    <Cell><Data ss:Type="String">主办答复</Data></Cell>
    <Cell><Data ss:Type="String">协办单位答复</Data></Cell>
    <Cell><Data ss:Type="String">分管校领导</Data></Cell>
    <Cell><Data ss:Type="String">校领导审批</Data></Cell>
    <Cell><Data ss:Type="String">案件审查</Data></Cell>
    <Cell><Data ss:Type="String">催办次数</Data></Cell>
   </Row>
<#list pros as p>
   <Row>
    <Cell><Data ss:Type="Number">${p?counter}</Data></Cell>
    <Cell><Data ss:Type="String">${p.proposalName!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.username!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.unitname!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.resultName!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.stateName!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.pruMaster!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.pruMasterReply!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.pruSlaveReply!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.pruMasterLeader!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.pruMasterLeaderIsAudit!}</Data></Cell>
    <Cell><Data ss:Type="String">${p.caseCheckAudit!}</Data></Cell>
    <Cell><Data ss:Type="Number">${(p.urgeNum!0)?c}</Data></Cell>
   </Row>
</#list>
  </Table>
 </Worksheet>
</Workbook>
