-- Automatic cancelling of expired charges is on ("1") unless the row already says otherwise.
MERGE INTO RNP_SYSTEM_PROPERTIES p USING (VALUES ('rnip.charge.auto.cancel.on', '1')) AS v (NAME, VAL)
    ON p.PROPERTY_NAME = v.NAME
    WHEN NOT MATCHED THEN INSERT (PROPERTY_NAME, PROPERTY_VALUE, VERSION_NUMBER) VALUES (v.NAME, v.VAL, 0);
