/*
 * Part of the stand-in for the outside EBPP system (see EbppStandIn): its six SOAP services, each answering from
 * DocumentStore or CatalogStore and turning their refusals into the service's fault or error.
 */
package com.valritix.unp.stubs.ebpp;

import com.valritix.ebpp.doc.catalog.client.CatalogService;
import com.valritix.ebpp.doc.catalog.client.CatalogType;
import com.valritix.ebpp.doc.catalog.client.Catalogs;
import com.valritix.ebpp.doc.catalog.client.GetCatalogFault;
import com.valritix.ebpp.doc.catalog.client.LoadCatalogRequest;
import com.valritix.ebpp.doc.transfer.client.BillTransferMsgRqType;
import com.valritix.ebpp.doc.transfer.client.Bills;
import com.valritix.ebpp.doc.transfer.client.BillsService;
import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.ebpp.doc.transfer.client.DocTransfer;
import com.valritix.ebpp.doc.transfer.client.ErrorType;
import com.valritix.ebpp.doc.transfer.client.GetBillsFault;
import com.valritix.ebpp.doc.transfer.client.GetBillsFault_Exception;
import com.valritix.ebpp.doc.transfer.client.GetPaymentsFault;
import com.valritix.ebpp.doc.transfer.client.GetPaymentsFault_Exception;
import com.valritix.ebpp.doc.transfer.client.GetQuittancesFault;
import com.valritix.ebpp.doc.transfer.client.GetQuittancesFault_Exception;
import com.valritix.ebpp.doc.transfer.client.InquireMsgRq;
import com.valritix.ebpp.doc.transfer.client.OriginalChargeDocType;
import com.valritix.ebpp.doc.transfer.client.OriginalDocType;
import com.valritix.ebpp.doc.transfer.client.OriginalDocs;
import com.valritix.ebpp.doc.transfer.client.Payments;
import com.valritix.ebpp.doc.transfer.client.PaymentsServicePort;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;
import com.valritix.ebpp.doc.transfer.client.QuittanceType;
import com.valritix.ebpp.doc.transfer.client.Quittances;
import com.valritix.ebpp.doc.transfer.client.QuittancesService;
import com.valritix.unp.stubs.ebpp.DocumentStore.Page;
import com.valritix.unp.stubs.ebpp.DocumentStore.Refusal;
import com.valritix.unp.stubs.ebpp.ack.AcknowledgmentService;
import com.valritix.unp.stubs.ebpp.ack.Request;
import com.valritix.unp.stubs.ebpp.ack.Response;
import com.valritix.unp.stubs.ebpp.ack.doacknowledgment.DoAcknowledgmentResponseType;
import com.valritix.unp.stubs.ebpp.ack.errinfo.ResultInfo;
import com.valritix.unp.stubs.ebpp.ack.ticket.TicketType;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

import org.apache.cxf.binding.soap.SoapFault;

/**
 * The services. DocTransfer answers a refused package with a SOAP fault whose code is the EBPP error code; the
 * inquiries answer their declared faults with an ErrorType; loadCatalog answers its ErrorType; the acknowledgment
 * answers a ticket with the error code, or an empty DoAcknowledgmentResponse for a charge with payments.
 */
final class EbppEndpoints {

    static final String TRANSFER_NS = "http://valritix.com/ebpp/doc/transfer/client";

    private EbppEndpoints() {
    }

    private static ErrorType error(Refusal refusal) {
        ErrorType error = new ErrorType();
        error.setCode(refusal.code);
        error.setErrorMessage(refusal.getMessage());
        return error;
    }

    @WebService(endpointInterface = "com.valritix.ebpp.doc.transfer.client.DocTransfer", targetNamespace = TRANSFER_NS,
            serviceName = "DocTransfer")
    public static class DocTransferEndpoint implements DocTransfer {
        private final DocumentStore documents;

        DocTransferEndpoint(DocumentStore documents) {
            this.documents = documents;
        }

        @Override
        public void loadCharges(String senderId, String senderRole, BillTransferMsgRqType billTransferMsgRq, String reserved,
                                String packageId) {
            List<ChargeTransferData> charges = new ArrayList<>();
            for (JAXBElement<?> item : billTransferMsgRq.getTransferDataAndSignature()) {
                if (item.getValue() instanceof ChargeTransferData) {
                    charges.add((ChargeTransferData) item.getValue());
                }
            }
            try {
                documents.loadCharges(charges);
            } catch (Refusal refusal) {
                throw new SoapFault(refusal.getMessage(), new QName(TRANSFER_NS, refusal.code));
            }
        }

        @Override
        public void loadPayments(String senderId, String senderRole, PaymetTransferMsgRqType paymetTransferMsgRq, String reserved,
                                 String packageId) {
            List<PaymetTransferMsgRqType.TransferData> payments = new ArrayList<>();
            for (Object item : paymetTransferMsgRq.getTransferDataAndSignature()) {
                if (item instanceof PaymetTransferMsgRqType.TransferData) {
                    payments.add((PaymetTransferMsgRqType.TransferData) item);
                }
            }
            try {
                documents.loadPayments(payments);
            } catch (Refusal refusal) {
                throw new SoapFault(refusal.getMessage(), new QName(TRANSFER_NS, refusal.code));
            }
        }
    }

    /** The selected charges as they were loaded, their bill ids as UINs. */
    @WebService(endpointInterface = "com.valritix.ebpp.doc.transfer.client.BillsService", targetNamespace = TRANSFER_NS,
            serviceName = "BillsService")
    public static class BillsEndpoint implements BillsService {
        private final DocumentStore documents;

        BillsEndpoint(DocumentStore documents) {
            this.documents = documents;
        }

        @Override
        public void getBills(InquireMsgRq inquireMsgRq, Holder<Bills> bills, Holder<OriginalDocs> originalDocs)
                throws GetBillsFault_Exception {
            try {
                Page<ChargeTransferData> page = documents.charges(inquireMsgRq.getCondition());
                originalDocs.value = new OriginalDocs();
                for (ChargeTransferData charge : page.items) {
                    OriginalChargeDocType doc = new OriginalChargeDocType();
                    doc.setUin(charge.getSupplierBillNum());
                    doc.setSrc(charge.getSrc());
                    originalDocs.value.getOriginalChargeDoc().add(doc);
                }
                originalDocs.value.setHasMore(page.hasMore);
                bills.value = new Bills();
            } catch (Refusal refusal) {
                GetBillsFault fault = new GetBillsFault();
                fault.setError(error(refusal));
                throw new GetBillsFault_Exception(refusal.getMessage(), fault);
            }
        }
    }

    /** The selected payments as they were loaded, with their status as the only attribute. */
    @WebService(endpointInterface = "com.valritix.ebpp.doc.transfer.client.PaymentsServicePort", targetNamespace = TRANSFER_NS,
            serviceName = "PaymentsService")
    public static class PaymentsEndpoint implements PaymentsServicePort {
        private final DocumentStore documents;

        PaymentsEndpoint(DocumentStore documents) {
            this.documents = documents;
        }

        @Override
        public void getPayments(InquireMsgRq inquireMsgRq, Holder<Payments> payments, Holder<OriginalDocs> originalDocs)
                throws GetPaymentsFault_Exception {
            try {
                Page<PaymetTransferMsgRqType.TransferData> page = documents.payments(inquireMsgRq.getCondition());
                originalDocs.value = new OriginalDocs();
                for (PaymetTransferMsgRqType.TransferData payment : page.items) {
                    OriginalDocType doc = new OriginalDocType();
                    doc.setSrc(payment.getSrc());
                    OriginalDocType.DocAttributes.Attribute status = new OriginalDocType.DocAttributes.Attribute();
                    status.setName(String.valueOf(payment.getStatus()));
                    doc.setDocAttributes(new OriginalDocType.DocAttributes());
                    doc.getDocAttributes().getAttribute().add(status);
                    originalDocs.value.getOriginalPaymentDoc().add(doc);
                }
                originalDocs.value.setHasMore(page.hasMore);
                payments.value = new Payments();
            } catch (Refusal refusal) {
                GetPaymentsFault fault = new GetPaymentsFault();
                fault.setGetPaymentsFault(error(refusal));
                throw new GetPaymentsFault_Exception(refusal.getMessage(), fault);
            }
        }
    }

    @WebService(endpointInterface = "com.valritix.ebpp.doc.transfer.client.QuittancesService", targetNamespace = TRANSFER_NS,
            serviceName = "QuittancesService")
    public static class QuittancesEndpoint implements QuittancesService {
        private final DocumentStore documents;

        QuittancesEndpoint(DocumentStore documents) {
            this.documents = documents;
        }

        @Override
        public Quittances getQuittances(InquireMsgRq inquireMsgRq) throws GetQuittancesFault_Exception {
            try {
                Page<QuittanceType> page = documents.quittances(inquireMsgRq.getCondition());
                Quittances quittances = new Quittances();
                quittances.getQuittance().addAll(page.items);
                quittances.setHasMore(page.hasMore);
                return quittances;
            } catch (Refusal refusal) {
                GetQuittancesFault fault = new GetQuittancesFault();
                fault.setError(error(refusal));
                throw new GetQuittancesFault_Exception(refusal.getMessage(), fault);
            }
        }
    }

    @WebService(endpointInterface = "com.valritix.ebpp.doc.catalog.client.CatalogService",
            targetNamespace = "http://valritix.com/ebpp/doc/catalog/client", serviceName = "CatalogService")
    public static class CatalogEndpoint implements CatalogService {
        private final CatalogStore catalogs;

        CatalogEndpoint(CatalogStore catalogs) {
            this.catalogs = catalogs;
        }

        @Override
        public Catalogs getCatalog(com.valritix.ebpp.doc.catalog.client.InquireMsgRq inquireMsgRq) throws GetCatalogFault {
            try {
                Page<CatalogType> page = catalogs.catalogs(inquireMsgRq.getCondition());
                Catalogs answer = new Catalogs();
                answer.getCatalog().addAll(page.items);
                answer.setHasMore(page.hasMore);
                return answer;
            } catch (Refusal refusal) {
                com.valritix.ebpp.doc.catalog.client.ErrorType error = new com.valritix.ebpp.doc.catalog.client.ErrorType();
                error.setCode(refusal.code);
                error.setErrorMessage(refusal.getMessage());
                throw new GetCatalogFault(refusal.getMessage(), error);
            }
        }

        @Override
        public com.valritix.ebpp.doc.catalog.client.ErrorType loadCatalog(LoadCatalogRequest loadCatalogRequest) {
            return catalogs.load(loadCatalogRequest);
        }
    }

    @WebService(endpointInterface = "com.valritix.unp.stubs.ebpp.ack.AcknowledgmentService",
            targetNamespace = "http://fenronia.valritix.org/2000/AcknowledgmentService", serviceName = "AcknowledgmentService")
    public static class AcknowledgmentEndpoint implements AcknowledgmentService {
        private final DocumentStore documents;

        AcknowledgmentEndpoint(DocumentStore documents) {
            this.documents = documents;
        }

        @Override
        public Response getQuittanceForAdb(Request request) {
            Response response = new Response();
            Refusal refusal = documents.acknowledgmentRefusal(request.getRequest().getSupplierBillID());
            if (refusal == null) {
                response.setData(new DoAcknowledgmentResponseType());
            } else {
                ResultInfo result = new ResultInfo();
                result.setResultCode(refusal.code);
                result.setResultDescription(refusal.getMessage());
                response.setError(new TicketType());
                response.getError().setRequestProcessResult(result);
            }
            return response;
        }
    }
}
