-- Data of the period export, added at start when missing: its settings row (delay and interval in seconds; the
-- first automatic export starts at midnight of the first start) and the currency of the stored payments.
MERGE INTO RNP_PERIOD_SETTINGS s USING (SELECT '636cfd3a-6e83-45d4-9114-1dfdb7f2b50e' AS GUID FROM DUAL) d ON (s.GUID = d.GUID)
WHEN NOT MATCHED THEN INSERT (GUID, DELAY, EXPORT_INTERVAL, LAST_EXPORT_DATE, VERSION_NUMBER) VALUES (d.GUID, 300, 3600, TRUNC(SYSDATE), 0);
MERGE INTO CURRENCIES_CODES c USING (SELECT 'RUR' AS CODE FROM DUAL) d ON (c.CODE = d.CODE)
WHEN NOT MATCHED THEN INSERT (CODE, VERSION_NUMBER) VALUES (d.CODE, 0);
