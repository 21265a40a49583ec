/*
 * Each test gets a fresh FakeServer in setUp, and the login URL is pointed at it. The account data
 * is migrated and the user name and password demo are stored. The login helper queues one answer
 * for /login and runs a LoginTask, then the test reads the task's result and the product and user
 * stores. Several logins inside one test share the stores, so a later login sees what an earlier
 * one wrote.
 */
package de.dorvaza.quickandeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.login.LoginTask;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules LoginTask applies to the server's answer, against a local server that answers what
 * each case needs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    private FakeServer server;

    @Before
    public void setUp() throws Exception {
        server = new FakeServer();
        // Repointed for every test because each FakeServer has its own address.
        XaverApplication.getConfiguration().authentication.loginUrl.url = new URL(server.url("/login"));
        // Prepares the app's stored data on the test application before any store is read or
        // written below.
        XaverApplication.runUpdateMigration(RuntimeEnvironment.getApplication());
        UserDataStore.setUserValue("login", "demo");
        UserDataStore.setUserValue("password", "demo");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The tests read task.result right after this returns, so startLogin must have finished the
     * whole exchange by then.
     */
    private LoginTask login(int status, String answer) {
        server.answer("/login", status, answer.getBytes(StandardCharsets.UTF_8));
        LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), 0);
        task.startLogin();
        return task;
    }

    /**
     * Builds the ident a valid answer carries: MD5 of id, validTo, the device ID and a fixed text,
     * written as 32 uppercase hex digits. BigInteger(1, md5) keeps the value positive and %032X
     * pads it with zeros, so a digest that starts with a zero byte still gives 32 characters.
     */
    private static String ident(String id, String validTo) throws Exception {
        String plain = id + validTo + TestXaverApplication.DEVICE_ID + "quickandeasy-secret";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, md5));
    }

    /**
     * The user element with displayName Demo lets each answer count as a known user, so only the
     * products vary between cases.
     */
    private static String products(String products) {
        return "<response><userinfo><user><userdata key=\"displayName\" value=\"Demo\"/></user><products>"
                + products + "</products></userinfo></response>";
    }

    @Test
    public void onlyProductsWhoseIdentFitsThisDeviceAreTaken() throws Exception {
        // The forged ident is hashed with 20991231 while its element says 20301231, so the hash
        // does not match the attributes sent and the product must be refused.
        LoginTask task = login(200, products(
                "<product id=\"good\" display=\"Gut\" validTo=\"20301231\" ident=\"" + ident("good", "20301231") + "\"/>"
                + "<product id=\"forged\" display=\"Falsch\" validTo=\"20301231\" ident=\"" + ident("forged", "20991231") + "\"/>"));
        // State 1 is what a successful login reports here.
        assertEquals(1, task.result.state);
        assertNotNull(ProductStore.getProductById("good"));
        assertNull(ProductStore.getProductById("forged"));
        assertEquals("Demo", UserDataStore.getUserValue("displayName"));
    }

    @Test
    public void productsNoLongerDeliveredExpireAndAreErased() throws Exception {
        login(200, products("<product id=\"kept\" display=\"A\" ident=\"" + ident("kept", "") + "\"/>"
                + "<product id=\"dropped\" display=\"B\" ident=\"" + ident("dropped", "") + "\"/>"));
        assertNotNull(ProductStore.getProductById("dropped"));
        // The second answer leaves out dropped, and that is enough to make it expire and be
        // erased.
        login(200, products("<product id=\"kept\" display=\"A\" ident=\"" + ident("kept", "") + "\"/>"));
        assertNotNull(ProductStore.getProductById("kept"));
        assertNull(ProductStore.getProductById("dropped"));
    }

    @Test
    public void failedLoginsReportTheirState() {
        // An HTTP 500 with an empty body reports state 4 and keeps the HTTP status.
        LoginTask serverError = login(500, "");
        assertEquals(4, serverError.result.state);
        assertEquals(500, serverError.result.status);

        // A 200 answer whose body holds an error element is also state 4, and the errorMessage
        // text is passed through unchanged.
        LoginTask refused = login(200, "<response><error errorCode=\"2\" errorMessage=\"Zugang gesperrt\"/></response>");
        assertEquals(4, refused.result.state);
        assertEquals("Zugang gesperrt", refused.result.message);
        // a refused login forgets the password
        assertNull(UserDataStore.getUserValue("sec"));

        // An answer without a userinfo element reports its own state, 3, which is not the error
        // state.
        LoginTask noUser = login(200, "<response><products/></response>");
        assertEquals(3, noUser.result.state);
    }
}
