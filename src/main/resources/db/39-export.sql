-- 导出：分工会管理员（H04）可用已立案提案、提案信息、提案汇总与整体导出（只见本分工会的提案）
INSERT IGNORE INTO sys_role_menu (roleId, menuId) SELECT 'a0000000000000000000000000000005', id FROM sys_menu
WHERE permission IN ('proposal.export.case', 'proposal.export.single', 'proposal.export.summary', 'proposal.export.whole');
