package com.valritix.fenronia;

/**
 * Коды операций и статусов участника, которыми обмениваются с сервисом разграничения доступа (RBAC).
 */
public final class FenroNiaConstants {

    private FenroNiaConstants() {
    }

    /**
     * Операции, на которые проверяются полномочия участника. Виды экспорта ищутся по коду, который
     * совпадает со значением Kind запроса на экспорт.
     */
    public enum AvailableOperations {
        IMPINCM("IMPINCM"),
        PKGST("PKGST"),
        DOSPMT("DOSPMT"),
        FRCDQT("FRCDQT"),
        IMPCATALOG("IMPCATALOG"),
        IMPCRT("IMPCRT"),
        CRCHRG("CRCHRG"),
        EXPCATALOG("EXPCATALOG"),
        INCOME("INCOME"),
        CHARGE("CHARGE"),
        CHARGENOTFULLMATCHED("CHARGENOTFULLMATCHED"),
        CHARGESTATUS("CHARGESTATUS"),
        CHARGE_PRIOR_STATUS("CHARGE-PRIOR-STATUS"),
        CHARGE_PRIOR_NOTFULLMATCHED("CHARGE-PRIOR-NOTFULLMATCHED"),
        TEMP_CHARGING("TEMP-CHARGING"),
        TEMP_CHARGING_STATUS("TEMP-CHARGING-STATUS"),
        TEMP_CHARGING_NOTFULLMATCHED("TEMP-CHARGING-NOTFULLMATCHED"),
        PAYMENT("PAYMENT"),
        PAYMENTMODIFIED("PAYMENTMODIFIED"),
        PAYMENTUNMATCHED("PAYMENTUNMATCHED"),
        PAYMENTCANCELLED("PAYMENTCANCELLED"),
        QUITTANCE("QUITTANCE"),
        ALLQUITTANCE("ALLQUITTANCE");

        private final String code;

        AvailableOperations(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }

        /**
         * Операция по её коду или null, если такой нет.
         */
        public static AvailableOperations getAvailableOperationByCode(String code) {
            for (AvailableOperations operation : values()) {
                if (operation.code.equals(code)) {
                    return operation;
                }
            }
            return null;
        }
    }

    /**
     * Статусы участника, которые возвращает RBAC.
     */
    public enum ParticipantStatus {
        ACTIVE(1);

        private final int code;

        ParticipantStatus(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }
}
