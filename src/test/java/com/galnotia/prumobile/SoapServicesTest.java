/*
 * Tests the SOAP clients against InsurerServer, which is started before each test; one test points
 * the server at a temporary data folder whose users file changes the password it accepts.
 * getEncryptedPassword is reached through the React module of a newly launched MainActivity, and
 * its callback arguments are collected into a list. RegisterCardSOAPService reports through
 * onSuccess or onError, and that report is recorded into a four-slot array. Each test checks both
 * the reported result and the request body that the server last received.
 */
package com.galnotia.prumobile;

import com.galnotia.prumobile.EncryptForSoap.EncryptForSoapModule;
import com.galnotia.prumobile.service.SOAPHttpService.BaseSOAPHttpSerivce;
import com.galnotia.prumobile.service.SOAPHttpService.RegisterCardSOAPService;
import com.galnotia.prumobile.start.DeviceRunner;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SOAP calls (WS-Security UsernameToken with PasswordDigest) against the insurer's SOAP service
 * stand-in: EncryptForSoapModule.getEncryptedPassword through the RN module, and card registration.
 */
@RunWith(DeviceRunner.class)
public class SoapServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() {
        InsurerServer.start();
    }

    @After
    public void defaultData() {
        // Passing null after each test puts the server back on its default data, so a changed
        // users file cannot affect the next test.
        InsurerServer.useDataDir(null);
    }

    private static EncryptForSoapModule module() {
        // Launching MainActivity gives AppHost's instance manager a current React context to take
        // the module from.
        Robolectric.buildActivity(MainActivity.class).setup();
        return AppHost.host().getCurrentReactContext().getNativeModule(EncryptForSoapModule.class);
    }

    private static List<Object> encryptedPassword(String clientCd) {
        List<Object> answer = new ArrayList<>();
        // The callback may be called with any number of arguments, and all of them are kept in
        // order.
        module().getEncryptedPassword(clientCd, args -> answer.addAll(Arrays.asList(args)));
        return answer;
    }

    @Test
    public void encryptedPasswordIsTheServersReturnForTheClient() throws Exception {
        // The expected reply is a single argument: the Base64 of the SHA-256 digest of the client
        // code's UTF-8 bytes.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("C1234567".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(hash)), encryptedPassword("C1234567"));
        // The request must carry the client code in a clientCd element.
        assertTrue(InsurerServer.lastRequestBody(EncryptForSoapModule.getAddressLocation())
                .contains("<clientCd>C1234567</clientCd>"));
    }

    @Test
    public void digestForAnotherPasswordOrNoClientGetsTheFaultText() throws Exception {
        // An empty client code draws a SOAP fault, which reaches the callback as text.
        String missing = (String) encryptedPassword("").get(0);
        assertTrue(missing, missing.startsWith("SoapFault - faultcode: 'soap:Client'"));

        // A users file that gives the user a different password makes the request's digest fail
        // authentication, and the fault text is passed back.
        File data = folder.newFolder();
        Files.write(new File(data, "users.properties").toPath(), "sample-username=rotated-password\n".getBytes());
        InsurerServer.useDataDir(data.getPath());
        String refused = (String) encryptedPassword("C1234567").get(0);
        assertTrue(refused, refused.startsWith("SoapFault - faultcode: 'wsse:FailedAuthentication'"));
    }

    /** What RegisterCardSOAPService reported: type, result/message, exception. */
    private static Object[] registerCard(String number, String month, String year) {
        // The slots are the callback name, the type, the result or message, and the exception; the
        // exception slot stays null on success.
        Object[] outcome = new Object[4];
        // The client code, holder, card brand and image are fixed, and only the number and expiry
        // change per test.
        new RegisterCardSOAPService().registerCard("C1234567", number, "CHAN TAI MAN", month, year, "VISA",
                "iVBORw0KGgo=\n", new BaseSOAPHttpSerivce.SOAPCallbacks() {
                    @Override
                    public void onSuccess(String type, String result) {
                        outcome[0] = "onSuccess";
                        outcome[1] = type;
                        outcome[2] = result;
                    }

                    @Override
                    public void onError(String type, String msg, Exception e) {
                        outcome[0] = "onError";
                        outcome[1] = type;
                        outcome[2] = msg;
                        outcome[3] = e;
                    }
                });
        return outcome;
    }

    @Test
    public void registerCardLeavesOutEmptyExpiryAndReportsTheServersReturn() throws Exception {
        Object[] outcome = registerCard("4111111111111111", "", "");
        // The expected result is the first 20 uppercase hex digits of the SHA-256 of the client
        // code and the card number joined by a colon.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("C1234567:4111111111111111".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(Arrays.asList("onSuccess", "SUCCESS", hex.substring(0, 20), null), Arrays.asList(outcome));
        String sent = InsurerServer.lastRequestBody(BaseSOAPHttpSerivce.getAddressLocation());
        assertTrue(sent, sent.contains("<holderName>CHAN TAI MAN</holderName>"));
        // An empty month and year leave both expiry elements out of the request instead of sending
        // them empty.
        assertFalse(sent, sent.contains("expMonth") || sent.contains("expYear"));
    }

    @Test
    public void registerCardFaultIsReportedAsErrorWithEmptyMessage() {
        // This card number draws a fault, and onError gets an empty message and no exception.
        Object[] outcome = registerCard("4111111111111112", "12", "27");
        assertEquals(Arrays.asList("onError", "ERORR", ""), Arrays.asList(outcome).subList(0, 3));
        assertNull(outcome[3]);
        // A given expiry is sent as expMonth followed by expYear.
        assertTrue(InsurerServer.lastRequestBody(BaseSOAPHttpSerivce.getAddressLocation())
                .contains("<expMonth>12</expMonth><expYear>27</expYear>"));
    }
}
