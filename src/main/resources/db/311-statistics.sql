-- 统计用：工代会届次（提案表单中的 gdhJs 取 startState 为真的那一届）
CREATE TABLE IF NOT EXISTS workers_congress_session (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    `year` INT,
    gdhJs VARCHAR(50),
    startState BOOLEAN
);
INSERT INTO workers_congress_session (id, `year`, gdhJs, startState) VALUES ('97000000000000000000000000000001', 2026, '第一届', true);
-- 视图 sys_union：分工会（unitlevel 3 的 sys_unit），综合数据按分工会统计时用
CREATE OR REPLACE VIEW sys_union AS SELECT id, name AS unionname, unitcode AS unioncode FROM sys_unit WHERE unitlevel = 3;
-- 代表团团长也是本代表团的代表（提案进度、全部办结查询按 jdh_db 找团长所在代表团）
INSERT INTO jdh_db (id, jdhid, dbid, dbtid, dbzt, roleid, dbunitname) VALUES
('96000000000000000000000000000601', '90000000000000000000000000000001', 'b0000000000000000000000000000601', '91000000000000000000000000000001', 2, 'c1765c03459840c2b621d140f575c869', '教务处');
