/*
 * Stand-in for the outside EBPP system, written from the project's callers (main's operations and its Dozer
 * mapping): its services DocTransfer, BillsService, PaymentsServicePort, QuittancesService, CatalogService and
 * AcknowledgmentService. It keeps in memory the charges, payments and catalogs loaded through it and answers the
 * inquiries from them.
 */
package com.valritix.unp.stubs.ebpp;

import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

/**
 * EBPP stand-in: the services at {@code <base>/DocTransfer}, {@code /BillsService}, {@code /PaymentsService},
 * {@code /QuittancesService}, {@code /CatalogService} and {@code /AcknowledgmentService}. What they answer is told
 * by {@link DocumentStore}, {@link CatalogStore} and {@link EbppEndpoints}.
 * <p>
 * Start: {@code mvn -q -f stubs/ebpp/pom.xml compile exec:java} (base http://localhost:8096; another base as the
 * argument or the system property {@code ebpp.address}). In-process (tests):
 * {@code EbppStandIn ebpp = EbppStandIn.start("http://localhost:8096"); ... ebpp.stop();}.
 */
public class EbppStandIn {

    public static final String DEFAULT_ADDRESS = "http://localhost:8096";

    private final CatalogStore catalogs = new CatalogStore();
    private final DocumentStore documents = new DocumentStore(catalogs);
    private final List<Endpoint> endpoints = new ArrayList<>();
    private int port;

    /** Publishes the services under the base address, with nothing loaded yet. */
    public static EbppStandIn start(String baseAddress) {
        EbppStandIn ebpp = new EbppStandIn();
        ebpp.port = URI.create(baseAddress).getPort();
        ebpp.publish(baseAddress + "/DocTransfer", new EbppEndpoints.DocTransferEndpoint(ebpp.documents));
        ebpp.publish(baseAddress + "/BillsService", new EbppEndpoints.BillsEndpoint(ebpp.documents));
        ebpp.publish(baseAddress + "/PaymentsService", new EbppEndpoints.PaymentsEndpoint(ebpp.documents));
        ebpp.publish(baseAddress + "/QuittancesService", new EbppEndpoints.QuittancesEndpoint(ebpp.documents));
        ebpp.publish(baseAddress + "/CatalogService", new EbppEndpoints.CatalogEndpoint(ebpp.catalogs));
        ebpp.publish(baseAddress + "/AcknowledgmentService", new EbppEndpoints.AcknowledgmentEndpoint(ebpp.documents));
        return ebpp;
    }

    private void publish(String address, Object implementor) {
        endpoints.add(Endpoint.publish(address, implementor));
    }

    /** Stops the services and closes their port, so that calls are refused. */
    public void stop() {
        for (Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }

    /** The charges loaded so far, as they arrived. */
    public List<ChargeTransferData> charges() {
        return documents.charges();
    }

    /** The payments loaded so far, as they arrived. */
    public List<PaymetTransferMsgRqType.TransferData> payments() {
        return documents.payments();
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : System.getProperty("ebpp.address", DEFAULT_ADDRESS);
        start(address);
        System.out.println("EBPP stand-in at " + address + "/{DocTransfer,BillsService,PaymentsService,QuittancesService,"
                + "CatalogService,AcknowledgmentService}?wsdl");
        Thread.currentThread().join();
    }
}
