-- 统计：分工会管理员（H04）可看综合查询与历史提案查询（只见本分工会的提案），代表团团长（jdhdbt01）可看代表团统计（只见本人所带的代表团），
-- 代表团正副团长（jdhdbt01、jdhdbt02）可看提案进度（只见本人所在代表团的提案）
INSERT IGNORE INTO sys_role_menu (roleId, menuId) SELECT 'a0000000000000000000000000000005', id FROM sys_menu
WHERE permission IN ('proposal.statistics.integrated', 'proposal.statistics.history');
INSERT IGNORE INTO sys_role_menu (roleId, menuId) SELECT 'c1765c03459840c2b621d140f575c869', id FROM sys_menu
WHERE permission IN ('proposal.statistics.delegation');
INSERT IGNORE INTO sys_role_menu (roleId, menuId) SELECT 'c1765c03459840c2b621d140f575c869', id FROM sys_menu
WHERE permission IN ('proposal.statistics.progress');
INSERT IGNORE INTO sys_role_menu (roleId, menuId) SELECT 'a0000000000000000000000000000006', id FROM sys_menu
WHERE permission IN ('proposal.statistics.progress');
