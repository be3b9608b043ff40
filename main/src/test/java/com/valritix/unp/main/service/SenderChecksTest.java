/*
 * Starts the main service with default settings and three participants: P00001 with every
 * operation, P00002 with status 2, and P00003, a CpProviders row allowed only IMPINCM. Status
 * requests from each participant and from the unknown P09999 show which result code each case
 * gets, and a second test calls BsCpProvidersService.checkSender from the webapp context directly.
 */
package com.valritix.unp.main.service;

import static org.junit.Assert.assertEquals;

import com.valritix.unp.main.service.db.BsCpProvidersService;
import com.valritix.unp.main.service.exception.SenderNotExistsException;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.roskazna.fenronia.xsd._116.packagestatusrequest.PackageStatusRequestType;

/**
 * Who may send what: unknown senders, blocked participants and operations RBAC denies.
 */
public class SenderChecksTest extends MainServiceTestSupport {

    private static final String STATUS = "<md:PackageStatusRequest><psr:PackageID"
            + " xmlns:psr=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">I_none</psr:PackageID></md:PackageStatusRequest>";

    @BeforeClass
    public static void start() throws Exception {
        startMainService();
        participants("P00001", "1", "*", "P00002", "2", "*", "P00003", "1", "IMPINCM");
        bsProvider("P00001", true, "АДБ", false, null, null, "7700000001", "770001001");
        bsProvider("P00002", true, "АДБ", false, null, null, "7700000002", "770001001");
        cpProvider("P00003", true, "КО", false);
    }

    @Test
    public void sendersAreCheckedAgainstTheDatabaseAndRbac() throws Exception {
        // P09999 has neither a participant nor a provider row and gets 21; P00002 gets RNP24 and
        // P00003 RNP30. Only P00001 reaches the status lookup, where the unknown package gives
        // RNP0008.
        assertEquals("21", resultCode(call(request("I_1", "P09999", STATUS))));
        assertEquals("RNP24", resultCode(call(request("I_1", "P00002", STATUS))));
        assertEquals("RNP30", resultCode(call(request("I_1", "P00003", STATUS))));
        assertEquals("RNP0008", resultCode(call(request("I_1", "P00001", STATUS))));
    }

    @Test(expected = SenderNotExistsException.class)
    public void checkSenderOfAStatusRequestRefusesAnUnknownSender() throws Exception {
        context.getBean(BsCpProvidersService.class).checkSender("P09999", new PackageStatusRequestType());
    }
}
