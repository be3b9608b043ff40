/*
 * Dozer converter that fills the payment identification data of an export quittance from the
 * payment identification of an EBPP quittance. All of the data building happens in convertTo,
 * which picks one of three branches: kind 1 with payment data, no payment data, or payment data
 * with any other kind. Each branch builds a new PaymentIdentificationDataType from the drawer's
 * BIK and the settlement document GUID or number. It then sets that object on the destination
 * quittance passed in and returns that same quittance.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.QuittanceType;
import com.valritix.ebpp.doc.transfer.client.SettlementDocIdentificationType;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

import ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType;
import ru.roskazna.fenronia.xsd._116.organization.BankType;
import ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentIdentificationDataType;

/**
 * Конвертер для квитанции
 * (используется для маппирования информации о платеже)
 *
 */
public class QuittancePaymentIdentConverter
        extends DozerConverter<QuittanceType, ExportQuittanceResponseType.Quittances.Quittance> {

    /**
     * Registers QuittanceType as side A and the export quittance as side B, so Dozer calls
     * convertTo for the EBPP-to-export direction.
     */
    public QuittancePaymentIdentConverter() {
        super(QuittanceType.class, ExportQuittanceResponseType.Quittances.Quittance.class);
    }

    @Override
    public QuittanceType convertFrom(ExportQuittanceResponseType.Quittances.Quittance source,
                                     QuittanceType destination) {

        return null;
    }

    @Override
    public ExportQuittanceResponseType.Quittances.Quittance convertTo(QuittanceType ebppQuit,
            ExportQuittanceResponseType.Quittances.Quittance fenroniaQuit) {
        // If either quittance is null, nothing is set and the destination is returned as given,
        // possibly null.
        if (ebppQuit != null && fenroniaQuit != null) {
            SettlementDocIdentificationType paymentIdent = ebppQuit.getPaymentIdentification();
            // Kind is boxed, so the null check comes first; this branch needs kind exactly 1 and
            // payment data present.
            if ((ebppQuit.getKind() != null) && (ebppQuit.getKind() == 1) && paymentIdent != null) {
                PaymentIdentificationDataType resultPaymentIdent = new PaymentIdentificationDataType();
                SettlementDocIdentificationType.Drawer drawer = paymentIdent.getDrawer();
                if (drawer != null) {
                    String bik = drawer.getBIK();
                    // A nine-character BIK other than the nine-zero string becomes bank data, e.g.
                    // "123456789"; any other non-null, non-zero value such as "1234" is sent as
                    // UFK; a null or nine-zero BIK gets the PaymentNotLoaded marker.
                    if (bik != null && bik.length() == 9 && !"000000000".equals(bik)) {
                        BankType bank = new BankType();
                        bank.setName(drawer.getName());
                        bank.setCorrespondentBankAccount(drawer.getCorrespondentBankAccount());
                        bank.setBIK(drawer.getBIK());
                        resultPaymentIdent.setBank(bank);
                    } else if (bik != null && !"000000000".equals(bik)){
                        resultPaymentIdent.setUFK(bik);
                    } else {
                        resultPaymentIdent.setUFK("PaymentNotLoaded");
                    }
                } else {
                    resultPaymentIdent.setUFK("PaymentNotLoaded");
                }

                // The GUID is preferred over the document number; if both are blank, the system
                // identifier stays unset.
                if (StringUtils.isNotBlank(paymentIdent.getSettlementDocGUID())) {
                    resultPaymentIdent.setSystemIdentifier(paymentIdent.getSettlementDocGUID());
                } else if (StringUtils.isNotBlank(paymentIdent.getSettlementDocNum())) {
                    resultPaymentIdent.setSystemIdentifier(paymentIdent.getSettlementDocNum());
                }

                fenroniaQuit.setPaymentIdentificationData(resultPaymentIdent);
                return fenroniaQuit;
            } else if (paymentIdent == null) {
                // Сведения о платеже отсутствуют
                PaymentIdentificationDataType resultPaymentIdent = new PaymentIdentificationDataType();
                // With no payment data at all, both UFK and system identifier carry the marker,
                // whatever the kind.
                resultPaymentIdent.setUFK("PaymentNotLoaded");
                resultPaymentIdent.setSystemIdentifier("PaymentNotLoaded");
                fenroniaQuit.setPaymentIdentificationData(resultPaymentIdent);
                return fenroniaQuit;
            } else {
                PaymentIdentificationDataType resultPaymentIdent = new PaymentIdentificationDataType();
                SettlementDocIdentificationType.Drawer drawer = paymentIdent.getDrawer();
                // Here length greater than 4 decides, not exactly 9: "12345" becomes bank data and
                // "1234" becomes UFK; a missing drawer or BIK leaves both unset, with no marker.
                if (drawer != null && drawer.getBIK() != null && drawer.getBIK().length() > 4) {
                    BankType bank = new BankType();
                    bank.setName(drawer.getName());
                    bank.setCorrespondentBankAccount(drawer.getCorrespondentBankAccount());
                    bank.setBIK(drawer.getBIK());
                    resultPaymentIdent.setBank(bank);
                } else if (drawer != null && drawer.getBIK() != null) {
                    resultPaymentIdent.setUFK(drawer.getBIK());
                }

                if (StringUtils.isNotBlank(paymentIdent.getSettlementDocGUID())) {
                    resultPaymentIdent.setSystemIdentifier(paymentIdent.getSettlementDocGUID());
                } else if (StringUtils.isNotBlank(paymentIdent.getSettlementDocNum())) {
                    resultPaymentIdent.setSystemIdentifier(paymentIdent.getSettlementDocNum());
                }

                fenroniaQuit.setPaymentIdentificationData(resultPaymentIdent);
            }
        }
        return fenroniaQuit;
    }
}
