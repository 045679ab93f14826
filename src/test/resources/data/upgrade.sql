-- Rows for trying the upgrade services from the runner (schema: src/main/resources/db/schema.sql).
DELETE FROM t_pur_issuerfi; DELETE FROM t_pur_issuerfi_l; DELETE FROM t_pur_regsupplier; DELETE FROM t_srm_supquestion;
INSERT INTO t_pur_issuerfi VALUES (1, 'Acme Ltd'), (2, 'Bolt Co'), (3, 'Core Inc');
INSERT INTO t_pur_issuerfi_l VALUES (10, 2, 'Bolt Co', 'zh_CN');
INSERT INTO t_pur_regsupplier (fid, fphone) VALUES (1, '86-13800000000'), (2, 'buyer@acme.com'), (3, '');
INSERT INTO t_srm_supquestion (fid, fphone) VALUES (5, 'q@bolt.com'), (6, '13900000000');
