-- 系统初始数据：管理员、角色、菜单与权限、视图。菜单 id 为 href 的 md5
INSERT INTO sys_menu (id, parentId, name, href, permission, location, disabled) VALUES
('fc145e23cd0348d1a0d3265b1c01dbd2', NULL, '提案办理', NULL, NULL, 1, false),
('6483cd92c0804424993909f89ab3af12', NULL, '提案管理', NULL, NULL, 2, false);
INSERT INTO sys_menu (id, parentId, name, href, permission, location, disabled) VALUES
('ab8373c8e929e5fdbd377b8c1f4bd501', '6483cd92c0804424993909f89ab3af12', '系统配置', '/platform/proposal/basics/config', 'proposal.basics.config', 1, false),
('06f260d26649d963a86fc0ad6c135b01', '6483cd92c0804424993909f89ab3af12', '用户手册', '/platform/proposal/handbook', 'proposal.handbook', 2, false),
('ced6dcce6e1219e16d0fc765e7a2017f', '6483cd92c0804424993909f89ab3af12', '流程节点', '/platform/proposal/basics/state', 'proposal.basics.state', 3, false),
('41e18add9ab41b9f761d7f04a1191e03', '6483cd92c0804424993909f89ab3af12', '提案类别', '/platform/proposal/basics/type', 'proposal.basics.type', 4, false),
('df33602bf41bba30fd3bf84f0b65506a', '6483cd92c0804424993909f89ab3af12', '承办单位', '/platform/proposal/basics/undertake', 'proposal.basics.undertake', 5, false),
('7f6b3ed2f86653575e6f7c46efc5162e', '6483cd92c0804424993909f89ab3af12', '已立案提案导出', '/platform/proposal/export/case', 'proposal.export.case', 6, false),
('b538cd35b68a67b1e7ecac1e06edcb2e', '6483cd92c0804424993909f89ab3af12', '提案结果导出', '/platform/proposal/export/leaderHandle', 'proposal.export.leaderHandle', 7, false),
('975c791473e5dc79c6591c6000425aa3', '6483cd92c0804424993909f89ab3af12', '提案信息导出', '/platform/proposal/export/single', 'proposal.export.single', 8, false),
('656e398555fbdc3239642ca364799ae9', '6483cd92c0804424993909f89ab3af12', '提案汇总导出', '/platform/proposal/export/summary', 'proposal.export.summary', 9, false),
('ce2e6a320d396f611bb9034aed895afe', '6483cd92c0804424993909f89ab3af12', '提案整体导出', '/platform/proposal/export/whole', 'proposal.export.whole', 10, false),
('83b2a2363c8fdb58cb4cc7d0b0ba5acc', '6483cd92c0804424993909f89ab3af12', '修改反馈', '/platform/proposal/senior/modify/feedback', 'proposal.senior.feedback', 11, false),
('af73e7908005d7c8dd79a159128603d4', '6483cd92c0804424993909f89ab3af12', '修改基本信息', '/platform/proposal/senior/modify/proposalBasicInfo', 'proposal.senior.editproposal', 12, false),
('569d3dc9cd21d752ae9ffdf37fc9e62a', '6483cd92c0804424993909f89ab3af12', '修改提案状态', '/platform/proposal/senior/modify/proposalStateCode', 'proposal.senior.editProposalStateCode', 13, false),
('67ecb0126d854dd09a49439d12a72f1a', '6483cd92c0804424993909f89ab3af12', '修改立案结果', '/platform/proposal/senior/modify/ResultCode', 'proposal.senior.ResultCode', 14, false),
('39e8b151e01e943effb2e00c92e984dd', '6483cd92c0804424993909f89ab3af12', '修改承办单位', '/platform/proposal/senior/modify/undertake', 'proposal.senior.modify', 15, false),
('cd6598fe8136b6e5994370db69339ca4', '6483cd92c0804424993909f89ab3af12', '删除提案', '/platform/proposal/delete', 'proposal.senior.delete', 16, false),
('244016ec29def08321255a2a19c2b640', '6483cd92c0804424993909f89ab3af12', '重新分类', '/platform/proposal/senior/again', 'proposal.senior.again', 17, false),
('ff333ad5bb2c93a3c517e596379bcc77', '6483cd92c0804424993909f89ab3af12', '二次答复', '/platform/proposal/senior/second', 'proposal.senior.second', 18, false),
('d8d77dbb47cdf58a1a640c65c3b37005', '6483cd92c0804424993909f89ab3af12', '催办', '/platform/proposal/senior/urge', 'proposal.senior.urge', 19, false),
('86c31d0fefb5b0b9e5122ab15c8bbc54', '6483cd92c0804424993909f89ab3af12', '数据看板', '/platform/proposal/statistics/board', 'proposal.statistics.board', 20, false),
('6a359c4b136912a835a17bc5613b4d6d', '6483cd92c0804424993909f89ab3af12', '代表团统计', '/platform/proposal/statistics/delegation', 'proposal.statistics.delegation', 21, false),
('332c612d6c3d30f29f652b28efef435e', '6483cd92c0804424993909f89ab3af12', '综合图表', '/platform/proposal/statistics/chart', 'proposal.statistics.chart', 22, false),
('09f78e7917ca0813fdc55b0fd696aa75', '6483cd92c0804424993909f89ab3af12', '综合查询', '/platform/proposal/statistics/integrated', 'proposal.statistics.integrated', 23, false),
('31e782d29fbd6ffa7fe53939670f25e1', '6483cd92c0804424993909f89ab3af12', '综合查询（二）', '/platform/proposal/statistics/integrated/two', 'proposal.statistics.integrated.two', 24, false),
('b0515ac45b5236670c271be8c374ea04', '6483cd92c0804424993909f89ab3af12', '承办汇总', '/platform/proposal/statistics/undertake/summary', 'proposal.statistics.undertake.summary', 25, false),
('ddc0a66e8d6c56083d37651b38e2e244', '6483cd92c0804424993909f89ab3af12', '综合数据', '/platform/proposal/statistics/complex', 'proposal.statistics.complex', 26, false),
('3bac512fbcef26f9d1519326808351ba', '6483cd92c0804424993909f89ab3af12', '办理类型统计', '/platform/proposal/statistics/handletype', 'proposal.statistics.handletype', 27, false),
('a61091f04df66099d23cfb1ee0f4d2e6', '6483cd92c0804424993909f89ab3af12', '办理进度', '/platform/proposal/statistics/handlingProgress', 'proposal.statistics.handling.progress', 28, false),
('b3bd5ac2a8ab7cc626d86cfe5e787d58', '6483cd92c0804424993909f89ab3af12', '历史提案查询', '/platform/proposal/statistics/history', 'proposal.statistics.history', 29, false),
('f18b8aa3f5da1d121bae07b3b903e469', '6483cd92c0804424993909f89ab3af12', '历史提案查询（本人）', '/platform/proposal/statistics/history', 'proposal.statistics.mySearch', 29, false),
('702245ac09d19059f8ab2b08d63dce8d', '6483cd92c0804424993909f89ab3af12', '提案进度', '/platform/proposal/statistics/progress', 'proposal.statistics.progress', 30, false),
('e44b6ee721a23d7b71386c07e87c8ec7', '6483cd92c0804424993909f89ab3af12', '提案汇总', '/platform/proposal/statistics/summary', 'proposal.statistics.summary', 31, false),
('7fc8ad1a28ad2921f81fdce2e20af923', '6483cd92c0804424993909f89ab3af12', '年度报告', '/platform/proposal/statistics/yearReport', 'proposal.statistics.yearReport', 32, false),
('c5d2e7d46d177fc689399105057b05ca', '6483cd92c0804424993909f89ab3af12', '承办单位统计', '/platform/proposal/statistics/undertake', 'proposal.statistics.undertake', 33, false),
('ed7c8a4254d85deeb18f9fddb0a96983', '6483cd92c0804424993909f89ab3af12', '承办答复统计', '/platform/proposal/statistics/undertake/reply', 'proposal.statistics.undertake.reply', 34, false),
('46b1d4d786fc33a7c70bd80f6fbc20e4', 'fc145e23cd0348d1a0d3265b1c01dbd2', '分管领导批示', '/platform/proposal/transact/branchLeaderRead', NULL, 35, false),
('b30cc1cdf42dede038497732b4cbc5b7', 'fc145e23cd0348d1a0d3265b1c01dbd2', '提案委员会审查', '/platform/proposal/transact/caseCheck', 'proposal.transact.caseCheck', 36, false),
('b98aff3443e27a6a807cd2de6e77765a', 'fc145e23cd0348d1a0d3265b1c01dbd2', '立案审核', '/platform/proposal/transact/case/case', 'proposal.transact.case', 37, false),
('1f43246177f8357f8e52833d3c34c856', 'fc145e23cd0348d1a0d3265b1c01dbd2', '委员审阅', '/platform/proposal/transact/caseRead', 'proposal.transact.caseRead', 38, false),
('8c746e67616f45ec22fc46e243cca779', 'fc145e23cd0348d1a0d3265b1c01dbd2', '确认承办单位', '/platform/proposal/transact/caseUnit', 'proposal.transact.caseUnit', 39, false),
('a9de2804dfd3f8f942267a65f5860149', 'fc145e23cd0348d1a0d3265b1c01dbd2', '专委会审核', '/platform/proposal/transact/committee', 'proposal.transact.committee', 40, false),
('dd92ade73138c50985ba44e819aeb2cb', 'fc145e23cd0348d1a0d3265b1c01dbd2', '撰写提案', '/platform/proposal/transact/compose', 'proposal.transact.compose', 41, false),
('024e7e7fe40a0e752fbde2d43347d934', 'fc145e23cd0348d1a0d3265b1c01dbd2', '团长审核', '/platform/proposal/transact/delegation', 'proposal.transact.delegation', 42, false),
('700db5d4aad2d816c1052b7f26781f1c', 'fc145e23cd0348d1a0d3265b1c01dbd2', '执委会审阅', '/platform/proposal/transact/executorRead', NULL, 43, false),
('15e09e347ae2aec4bdc285fc06f543dc', 'fc145e23cd0348d1a0d3265b1c01dbd2', '反馈评分', '/platform/proposal/transact/feedback', 'proposal.transact.feedback', 44, false),
('190cf0a619d283e5c1b086443872efc1', 'fc145e23cd0348d1a0d3265b1c01dbd2', '领导审批', '/platform/proposal/transact/leader/leaderAudit', 'proposal.transact.leaderAudit', 45, false),
('6e9f18f0c270c54d3d96285b8784867b', 'fc145e23cd0348d1a0d3265b1c01dbd2', '领导查看', '/platform/proposal/transact/see', 'proposal.transact.see', 46, false),
('be077db1e4516528dc22d5e3feaec3a0', 'fc145e23cd0348d1a0d3265b1c01dbd2', '预审', '/platform/proposal/transact/preAudit', 'proposal.transact.preAudit', 47, false),
('2cc16e98afffcef0fcccc800ab60e970', 'fc145e23cd0348d1a0d3265b1c01dbd2', '完结意见', '/platform/proposal/transact/caseFinishOpinion', 'proposal.transact.caseFinishOpinion', 48, false),
('dcb8129648090d3e766e9fc4e953cffe', 'fc145e23cd0348d1a0d3265b1c01dbd2', '答复及落实', '/platform/proposal/transact/replyImplementation', 'proposal.transact.replyImplementation', 49, false),
('f3d8f04614ac68298fc023807d84b1c1', 'fc145e23cd0348d1a0d3265b1c01dbd2', '提交提案', '/platform/proposal/transact/writeproposal', 'proposal.transact.writeproposal', 50, false),
('07bb445254908e77aef73ccef8afcdbe', 'fc145e23cd0348d1a0d3265b1c01dbd2', '承办单位答复', '/platform/proposal/transact/reply', 'proposal.transact.reply', 51, false),
('1827ea076680b4c5ce2d9ae6468987ed', 'fc145e23cd0348d1a0d3265b1c01dbd2', '附议', '/platform/proposal/transact/seconded', 'proposal.transact.seconded', 52, false),
('9475581926acac71df64dc3c9b758214', 'fc145e23cd0348d1a0d3265b1c01dbd2', '已办结提案', '/platform/proposal/transact/allFinishedQuery', 'proposal.transact.allFinishedQuery', 53, false),
('159b6c93248f7786961e25d86e2d12dc', 'fc145e23cd0348d1a0d3265b1c01dbd2', '校长审阅', '/platform/proposal/transact/principalRead', NULL, 54, false),
('69d9289955a8b8093f7573ac218ee25a', 'fc145e23cd0348d1a0d3265b1c01dbd2', '承办单位签收', '/platform/proposal/transact/underTakeRead', 'proposal.transact.underTakeRead', 55, false);
INSERT INTO sys_role (id, name, code, disabled) VALUES
('a0000000000000000000000000000001', '系统管理员', 'sysadmin', false),
('a0000000000000000000000000000002', '提案工作管理员', 'tamange', false),
('a0000000000000000000000000000003', '提案工作人员', 'A06', false),
('a0000000000000000000000000000004', '教代会工作人员', 'H01', false),
('a0000000000000000000000000000005', '分工会管理员', 'H04', false),
('2b17b5d68c754914b4637dddb66ea4ed', '承办单位负责人', 'T01', false),
('153cba3fb88b4c88b7c1002f0eb63749', '分管校领导', 'T04', false),
('15e6c978ddd492df1ab53dade256c8fa', '承办单位经办人', 'proxyT01', false),
('c1765c03459840c2b621d140f575c869', '代表团团长', 'jdhdbt01', false),
('a0000000000000000000000000000006', '代表团副团长', 'jdhdbt02', false),
('a0000000000000000000000000000007', '教代会主席', 'jdh10', false),
('a0000000000000000000000000000008', '教代会秘书长', 'jdh12', false),
('a0000000000000000000000000000009', '校工会主席', 'xgh01', false),
('1427083503b74aa0885d104419b33170', '教代会代表', 'jdhdb', false),
('0d8665494fb64a38b4f18fc810ff1751', '校长', 'principal', false),
('9198553383294ba7ba3f27be184d15fc', '执委会', 'executor', false),
('827d20a5f2cb400ab1dff4335539ee9f', '提案委员会委员', 'committee1', false),
('c3e67e4f4060499a8ce6dbe0a9bb591e', '提案委员会副主任', 'committee2', false),
('2b7194f5b17c4cc8b049ad945e6c6d04', '提案委员会主任', 'committee3', false),
('dd35baa967f84bcca823ec7e72be2ec8', '承办单位主管', 'unitHead', false);
-- 管理员 admin / admin123（salt + 密码的 SHA-256）
INSERT INTO sys_user (id, loginname, username, password, salt, userState, disabled) VALUES
('b0000000000000000000000000000001', 'admin', '系统管理员', '1d4e84e4164f5fe285c56f6a3f53ea5007c75716b51ded9921deede49dc62564', '5f2b1c0e9d8a4b7c', '在职', false);
INSERT INTO sys_user_role (id, userId, roleId) VALUES
('c0000000000000000000000000000001', 'b0000000000000000000000000000001', 'a0000000000000000000000000000001');
INSERT INTO sys_role_menu (roleId, menuId) SELECT 'a0000000000000000000000000000001', id FROM sys_menu;
-- 视图 user：用户连同其部门（unitid）与分工会（unionid）的编码和名称
DROP TABLE IF EXISTS `user`;
CREATE OR REPLACE VIEW `user` AS
SELECT su.id, su.loginname, su.username, su.mobile, su.email, su.sex, su.position, su.userState,
       su.unitid, unit.unitcode, unit.name AS unitname,
       su.unionid, uni.unitcode AS unioncode, uni.name AS unionname
FROM sys_user su
LEFT JOIN sys_unit unit ON unit.id = su.unitid
LEFT JOIN sys_unit uni ON uni.id = su.unionid;
-- 部分 SQL 写作 proposal_underTake，库区分表名大小写
CREATE OR REPLACE VIEW proposal_underTake AS SELECT * FROM proposal_undertake;
