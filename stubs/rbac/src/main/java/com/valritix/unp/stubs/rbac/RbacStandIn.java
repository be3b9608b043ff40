/*
 * Stand-in for the outside RBAC service (RBACAuthorization of stubs/ebpp-client), written from the project's callers
 * (main's BsCpProvidersService.checkSenderWithRbac and FenroNiaConstants). Participants, their status and their
 * allowed operations come from a properties file.
 */
package com.valritix.unp.stubs.rbac;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.valritix.ebpp.EBPPException;
import com.valritix.ebpp.EBPPFault;
import com.valritix.ebpp.ErrorsCodes;

import ru.roskazna.fenronia.rbac.RBACAuthorization;

/**
 * RBAC stand-in. The participants file, read again on every call (so it can be edited while the stand-in runs),
 * holds {@code <senderIdentifier>.status=<int>} (1 = active) and {@code <senderIdentifier>.operations=CODE,CODE}
 * ({@code *} allows every operation). participantStatus answers the status, or nothing for an unknown participant;
 * authorize answers whether the operation code is allowed, and for an unknown participant raises EBPPException with
 * code UNIFO14. The sender role is ignored.
 * <p>
 * Start: {@code mvn -q -f stubs/rbac/pom.xml compile exec:java}; settings {@code rbac.address} and
 * {@code rbac.participants} of rbac-stub.properties (default: the sample stubs/rbac/participants.properties),
 * overridden by system properties of those names or by the arguments {@code [address [participantsFile]]}.
 * In-process (tests): {@code Endpoint ep = RbacStandIn.start("http://localhost:8094/RBACAuthorization", file); ...
 * ep.stop();}, or {@code Endpoint.publish(address, new RbacStandIn(file))}.
 */
@WebService(endpointInterface = "ru.roskazna.fenronia.rbac.RBACAuthorization",
        targetNamespace = "http://roskazna.ru/fenronia/rbac")
public class RbacStandIn implements RBACAuthorization {

    private final String participantsFile;

    public RbacStandIn(String participantsFile) {
        this.participantsFile = participantsFile;
    }

    /** Publishes the stand-in at the given address, reading participants from the given file. */
    public static Endpoint start(String address, String participantsFile) {
        return Endpoint.publish(address, new RbacStandIn(participantsFile));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = RbacStandIn.class.getResourceAsStream("/rbac-stub.properties")) {
            settings.load(in);
        }
        String address = args.length > 0 ? args[0] : System.getProperty("rbac.address", settings.getProperty("rbac.address"));
        String participants = args.length > 1 ? args[1]
                : System.getProperty("rbac.participants", settings.getProperty("rbac.participants"));
        start(address, participants);
        System.out.println("RBAC stand-in at " + address + "?wsdl, participants from " + participants);
        Thread.currentThread().join();
    }

    @Override
    public Integer participantStatus(String senderIdentifier, String senderRole) {
        String status = participants().getProperty(senderIdentifier + ".status");
        return status == null ? null : Integer.valueOf(status.trim());
    }

    @Override
    public boolean authorize(String senderIdentifier, String operationCode, String senderRole) throws EBPPException {
        Properties participants = participants();
        if (participants.getProperty(senderIdentifier + ".status") == null) {
            EBPPFault fault = new EBPPFault();
            fault.setCode(ErrorsCodes.UNIFO14.value());
            throw new EBPPException("Participant " + senderIdentifier + " is not known", fault);
        }
        String operations = participants.getProperty(senderIdentifier + ".operations", "");
        return Arrays.stream(operations.split(","))
                .map(String::trim)
                .anyMatch(code -> code.equals("*") || code.equals(operationCode));
    }

    private Properties participants() {
        Properties participants = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(participantsFile), StandardCharsets.UTF_8)) {
            participants.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read participants file " + participantsFile, e);
        }
        return participants;
    }
}
