/*
 * Tests CloudDriveServletWorker.process by sending it RequestObjects against a CloudStandIn server
 * that the class starts once and stops after all tests. The server's port is written into the
 * shared Configuration before each test, and the worker is then rebuilt with a new sync engine and
 * state model. Most tests send requests through the call helper, which always sets both credential
 * parameters. The accepted helper first checks that a response has no error and then reads its
 * terms-of-use flag. setUp accepts the terms for existingAccount before each test, so that account
 * is accepted before any test runs.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.TokenAndKey;
import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncEngineFactory;
import com.amazon.adrive.client.sync.impl.SyncEngineFactoryImpl;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.http.CloudDriveHttpClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import backend.stubs.CloudStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives CloudDriveServletWorker.process the way a client would, by building a RequestObject with
 * a method name, an id and a token/key parameter map. A fresh worker is built before each test.
 * The cloud is the stand-in of stubs/, started here.
 */
public class CloudDriveServletWorkerTest {

    /**
     * Token and key pair sent as request parameters. getStorage and termsOfUseAcceptance expect
     * the account behind it to return a storage result and to have accepted the terms of use.
     */
    public TokenAndKey existingAccount = new TokenAndKey("{enc:0QlR8AWW7WxUif2xJLdyRB5jJw92DOe/kmruYwwLeoPV9O79eChwG2JVV5BnFXqPbYJeZ6ZWd/RVzp7JPk6V7lb/ymiQKqV12jNMzKoYf9UdhbTc2kOhQKt5h4hi7kwCfFJPKvS/StgNxXAHij7kkfoeNbhOCjq7wQwwzn+YY0ruMt+mRHtvwpafle56T7TpdCRXLKIPMLKoHfvC87t7w2DIyPe5qBFSQScDxDFSnU5OT9mBCNJw64uiJXQ9uMgcThsLOeEPMBJvB50gFaz556fWgpg+GZxoZv2oDUIEP5o7PJrZvT9CiFkbxCibU9yEjkQj9fh1HnXZQUo4cQ9iwSMEUBrweUQQQMirqc/8VRxLkRYV1k5cf6sn1mX4Plg2X0UACwgcNSIN932dEvur9NLkbg5IM9YpVdmr+D7JDIGd5tO+OtecQi4EYrShLLGUuXHaXYbiKrSUg1P/lZwHSOv3HDoXyY/Vake1OATjKe4jPqi5ZMEeUd+hAWSUUUOfI9bxHDubDoI3hes/O5MSOyEKfET2N299RBtU/nKNgf/8thOz30jD0soNnqnvqoMfOpbylJIfHXqYOPV4OHJcq/6GE43eo64I6VN/dVzWrwydHStcB7FC4+1W9p8Ha+1ksPQjvuEdas44Y4tueD7/V0isMuz4JPhCWW8Gp3lDYOQ=}{iv:KJgyACWP0P0wP0B9wV+akA==}{key:RiiZAWYGSDNvWnq1J5Y242LdMDwH6pbaUR7D7Nf88P4BYqoCp5OAvwMQSX1KV23Hd2ZuNZA9AD9eivAtITxymesDWdAbDvmGgAiTotygM1zEw3UGpIv4occWMnmonevcf1+Sk3HjhlJ/sSlDd6pgtWgdok/ysrtE/RHntE/AEDyAiFEx8LQRGS0ZMfNnZBnSH3TNjAp+vdyLeK5H90r6wRYqubySJdRaFOGWuZ/Zk/qbNsdaPHEzuLtph8SyOhTP+V3JeiiyNfloHDOnhvrf0G6imPFkbLi5MYiYI+s/XGZm11+z5ymZQVluYKneY0NPNjsifF3XusejmUH2nqLGzA==}{name:QURQVG9rZW5FbmNyeXB0aW9uS2V5}{serial:MQ==}","MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDKcuOWk4Gc1ERrgVw0M5F6X/DMsAYg4nuPjAEQdR2ldfNLbFEgyvFc29R2xP4CjK3eFP4XoZQps0CNaWgNpO7Gpen2JRdUpUzeb4W75RfrdlnxNoMEg7e+YWYFCnEE9KeNTI5BsPFH+q1zSv+e/FWBPq9G6Lym60J04ed7K7NEwxQ0bboIAMojoa0hkmzp9VrRVu7F2OFOuyuNGCKMfSTBoES1SYjWGQbiFqI1BuIu7f4bmA1wIa52/lzd0TYwqBMGf5zEKt1n9/pgD5vnp1VWGNDikyxQuAXxLFUIObmBoVUUkgAaPQ/4KsIhIhTDyncVkzoSfbfa1+GGS3gW/32GWtAVSRRRiyENLQ5Iln2F8mmuxeY+afDlWNZt4HF3TePrvQDjOx02AxYRpiT8oIvRyu7oIsHpdp3q1Bnp6zNKnROY2OpuncwW/wJpoFEUtmnzuNdp8zdMJ1Zz4iBuWWPgOEMjtguv1NCzq/LDr5Gi14tfl1//0fXKHVeTThOHC7K0RRR62USvZPpUtUgnNVl9ploYvOLztSXq+G7Qs/dzPo2fVD5dQ+ThJLoHHz0BDHbQaYSqcYiIWOTUSX0q1+3qsWR0tpBrecUnyCjOvgTBlZ9uAUIwbd05paPdccu/f0fHeehLLOx/bNat/3zB0S9m/zAlZO6bLNtsdgW9oyRbJVn0wQ5juuufjNHEuZWap8NHKHva3Xu8GQMlasangSsrnvaLCTyp3XUOEHHeegzrJSEQ5YG/teTR61heoN344SSZ5BVCpYAYqb7z94Gl6ljSFhEYVfJIYEj7aA/qoJ+D7H4Q4CQSbgOm5ODtgGBBUcutiOgK0yO96X97YQQcZskd7DMIq3Jt6dlKHJ3DZcDOoWCroDlZ6BKzctOP6IUAwpOC5n7NEnlNc1e+Rili3debG8jmX2vk46wKe8PomYHxgpaVsRgSDL1X48QXoUN+IeEIYUs1DG3mYrRXXx8Vs692gViwxTFXXV8+S+6aVs/NMU34xpHC8j+aa07TSEAfl9I3o/wSqsQmxAlNy6EIMk0ZTgIDwU0GxaRLELgAEDuI82fKUYvwVEFsQ0eX7bXDm7yoQfvkYL9O/3/I135r5sSz+OEcpLrS6wpD5nmHUIlGsa/h+lu4PQpl8pzjqyxGKnyC2J5N0CS4qE8oe9U4dCGYRTAvwnSBZFVJPFacpk/7w2CGraw6V7k86LqxAZLJZW0zdoU/VkILO+vqF1pvMm/wYVZbrDbiFP9D+btZf2a9I8fxyIlEW7DN/XMTJNpzZB3kwyAEgIv9jC+B+34V7ZSKIp7EOI19LGfsTwHGgjLAlx6+W0Q8LB4R7/8s6TBQNX+Q/BR/kS7hEVlGXr69JDmyDsmULEVaq9SfAkEy+OYRCeGLA4R8OEGFaJWS5ITpfO0tsOROoTUhZF5amY9hjba/usqGE3zLY53rZLOAVs5M0eDrNet+Kgw9HMaP48qgvWAZmLAmkEO71f2mlmFQL7oSV/1HV7/9byI/RKu7Y5Vods+skL97H89MV3iR20fPfp8P5Ttp8sKFVI7T1EE7nK3VARb6Ikddk8VTxSW=");
    /**
     * Second token and key pair, used only by accountWithoutTermsOfUseHasNotAccepted. No code in
     * this class accepts the terms of use for it, so a hasAcceptedTermsOfUse request made with it
     * is expected to report false.
     */
    public TokenAndKey accountWithOutTou = new TokenAndKey("{enc:8eur1hGRXP0HKjOG5ex3sjUqw5g2pdvMHynkAv3eOKaLXSoMjv/KLztu9rgLfv41ptTWyByxkK2HnNu7tRpP+HYn3hZ295UiGoma9jijIZQVtLAez1xuBK8lYKJLsCrZGZWYnfyhwUDyvQy+RSsfiFS2JNGctPQx9hJswOgbUmWhB0JgG347P4CIf5BFe6D7dff0jk4ghPCeMWg9I9OH/5dhMp8lU3gRTV4ZlgAUQrm0THd2gQDZa0vZBScTJS+UQ+8TthwDGXsfFEmxz6MAmu0qEVltRb8ibVCq6wFVFqNdObz+SNuUJFte750oJzj3xK8WmCfX7nl3sHIjFKrqC3GdyGEUKtbexnSM8IOaI2RAXW4ltl5fodATgfapea9gmQ8Lv+rp/dtNE0iaJ2EGLI7xlhBKle2vWqhLULUbJUo+xrjnwnLXewChrAu6e5ELTcdvgNbCIuC5dFHIOjpg0ig3qVoSnWWw4d46xf1dmQh1LhUGmUztaC5lMLnoFITDtomnXFyMb4TKbvakN5Ot7Ao7GxZwVhbXeasqFWCyh1FWs9mLLoFMwMHI9H81ywfbYIWCLoK6ogefg95zWobLKlJlUfq25Z7EpShRw+GguirQML57BULxPlrS2ogp/MliGbZg5/goB6RT57iYtZYaUb7UnQss24wxMN31JmNu564=}{iv:/CZfl7wtDdtExQT9MvvvwQ==}{key:Ua8ywtlocaPEDOsJgvpN+Pk9wZeNjgHJoMEcpcbrdT9DRoGS+tWuffP62HenOX9fB3QmW5QuI28UlEX1v957WOg2/fE86SoEfoLffa2iY7aNOKC3mNKVfJRM2E870Obw6MAnId1qZJgovcfZ6PSG5tizD34/WmIuL5hTROA52ouzDgZWaO7BjCZwgBf0M3vdlMA2dj2OfUaqV+nZlpLDEJYLkhzc/JWN/t8Ter4n/PzKSE+7bVyOFuw5U6yzJOUkGR731hxnfG3IdGrs+dIFi9U9NUKrtyBIHp/o5PF+i7r5lQfJ9WZog8utfAt3l880epEOu58twxSvv7hVe35Oxw==}{name:QURQVG9rZW5FbmNyeXB0aW9uS2V5}{serial:MQ==}","MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDuEL+QrXxMPruzL+7BWkUPYfqBUG53oLN/9foSNcrLkzn2RGULqEV7rOHNIPqWN2wto1kdyt2+j9N0ocLHALJTHL8oY9mPmruu/gpFRb9w/yvDDBd/jTLbcNKI29hIV8hTbUVcORWzBmR/gaAq3KZc05sOfmaI6ZuBJDLe79KeGM0oV3kdQyt6LUJcpQMB7QKHITVuWi02Wb5qtCYw8ejMe1yfspQAEPfbcQO6Jlwokpjr/4S0gCl1H52gmW74rmbyY4JJSmALIWx6xbenB2gykcJt1yK5x0cmaOzcCNf49nGRRPIaBKTHh94dBErLvYwZwAuNhth8ClpSDWLzGOkwNxOPHCTLmwIQXhnblqzd+Bj85KQSbCz1zyc2V5Qvcnv62mEanXentBMxGNvftzt7t+0TgAmuW9RkR0gHk5nNXCnIz9R32BPKnLhenlxfjeqKBdytsNnYG2nyofScBbCUZbcqsDzP9Xo3pRPkcn9dUJEfbMQu8ZPEoUxpCkVnG1nMwDMpUmZMTRqgFcmIu7kafUP/XecEoK6NsYABS195EizKIZzuL8P2B9JtzaTvo1f4s0a1dDieeF2ALegtSh/nREGTGfTszv6bqaleef7l6OI3nCSgFe2CYleIwWL+I9Soph6pwCh2CvySlEG2Aco7gv+hNvqtebOHXG7qCO3s7Y/IiHeYFfDIVVBViON+7KksXsHzcNUBLnymiERNLyEy6mnGmjspGzjDrDo+/vTlLNyZ5p/tJ4UEjr1mgWC6YTXo54j4sn6vIt+vJy81pTQL1HdnpiuUkE/nzHtH0cYVLaWAB1kk35rlFnl3xXA4VtQb88G4hvj1lBa4tsE2Yuffc+TFJmscvFcu5GIS+CCQaDGsHRnQYsHHbxoI9S6cDN7nM1p8hsW7BFgOdIwlqUcHBrACGm/t+Xpq3LUj92KUUDx/OIakzj1kp4HKgHxB79TdhVVejwd4GwHcGme05/1LpC4C8rfOFNa5CGLUDDdei6Ou2555n7MX82gsnYdfTLkHTOsV4D2qVqifzhgRKm/WDXOOaPDkgk3Ylhq+P7nKmbVz5bO8X4MaTsrjboKxQdQDjQnIjWjTIJRtit0+O3ceBRkI76XKq5+duuo9ynOPRhMxBIUyslE085bcu9JCn3aiOGC9zlc1BwOOGaOswmqrtngXNNDOPEcj/YnUks6fM8xH174FUgJ2Ci3J9YVCCdEuukowCMBBtUTYNKuI/qmwrvO0o6bnitw2/olsfIasR5oGlN+OLyDH6O0VripyfxwmmFNIzn7VoSDYvwAfS9RazBtYRflfuRkgK63Fp5Mef+xuhKUxmzP4cBKEUXa6mrf2u8EFmgj8isE+fa52iyJ4DeH1XvnU6rTQ2xzikVJPlxcpXd7aiAJXaKJDdSqbrAlJ0yg/QBQYOXcb5ioXmdX+u7FVJrJ4sR5bh0x67vP6tHDNQLYy2NR8wf8SPO3E15jzhrLYmOs0U79VIB83C6HmhJ1cQ1BrWKLV5XR0+JB9B0BHaGR4eL5EZ7jMfGdMa4/uskXKBiRTAVp32xBVX6iBf2YNHIg0eH4e33MB");

    /**
     * Parameter keys come from the Paras constant names rather than literals, so the map keeps
     * matching if a constant is renamed.
     */
    private String tokenKey = CloudDriveServletWorker.Paras.token.name();

    /**
     * Parameter name under which call and the explicit tests put the key half of a pair; it sits
     * beside tokenKey in every request map built here.
     */
    private String privateKeyKey = CloudDriveServletWorker.Paras.privateKey.name();

    /**
     * Rebuilt in setUp, so a test never sees the worker from an earlier test. The server and the
     * shared AuthorizationManager instance still carry state between tests.
     */
    CloudDriveServletWorker worker = null;

    /**
     * Static and shared by every test in the class, so an account created or changed on it by one
     * test stays for the tests that run after it.
     */
    private static CloudStandIn standIn;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once before any test. setUp reads the real port back with getPort(), so no test
        // depends on a fixed port number.
        standIn = CloudStandIn.start(0, CloudStandIn.DEFAULT_QUOTA_BYTES);
    }

    @AfterClass
    public static void stopCloud() {
        // Runs once after the last test, shutting down the server that startCloud opened.
        standIn.stop();
    }

    @Test
    public void testDummy() {
        Assert.assertTrue(true);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before Configuration.getInstance() so the instance read next is set up first.
        PropertyConfiguration.initialize();
        Configuration config = Configuration.getInstance();
        // Every request these tests send runs in "prod" mode, so results depend on that mode's
        // live account state.
        config.setMode("prod");
        // Points the ADriveService.port setting at the port the started server reports, before
        // config is handed to the worker.
        config.setString("ADriveService.port", String.valueOf(standIn.getPort()));
        Authorization auth = AuthorizationManager.getInstance();
        SyncEngineFactory syncEngineFactory = new SyncEngineFactoryImpl(auth);
        // A new sync engine is built for each test. Only the Authorization it wraps is a shared
        // instance.
        SyncEngine syncEngine = syncEngineFactory.getSyncEngine();
        // The worker gets the sync engine built from the shared AuthorizationManager instance.
        worker = new CloudDriveServletWorker(syncEngine, new AWingSyncStateModel(), config);
        // The existing account has accepted the terms of use.
        call(Method.acceptTermsOfUse, existingAccount.getToken(), existingAccount.getKey());
    }

    /**
     * Sends a request with the fixed id "1" and both credential parameters. They are put into the
     * map even when null, which lets blankCredentialsAreInvalid send a null key. The worker's
     * response is returned unchecked, so it may carry an error instead of a result.
     */
    private ResponseObject call(Method method, String token, String key) {
        RequestObject reqObj = new RequestObject();
        reqObj.setId("1");
        reqObj.setMethod(method.name());
        Map<String, String> params = new HashMap<String, String>();
        params.put(tokenKey, token);
        params.put(privateKeyKey, key);
        reqObj.setParams(params);
        return worker.process(reqObj);
    }

    private boolean accepted(ResponseObject respObj) {
        // Checked before the cast so that an error response fails as an assertion on the error,
        // not as a ClassCastException on a missing or different result.
        Assert.assertNull(respObj.getError());
        return ((CloudDriveServletWorker.TermsOfUseAcceptance) respObj.getResult()).isAccepted();
    }

    @Test
    public void getStorage() {
        RequestObject reqObj = new RequestObject();
        // Both tests send id "2". No assertion here checks the id on the response.
        reqObj.setId("2");
        // The method string is the Method constant's name(), so it tracks any rename of the
        // constant.
        reqObj.setMethod(Method.getCloudStorage.name());
        Map<String, String> params = new HashMap<String, String>();
        params.put(tokenKey, existingAccount.getToken());
        params.put(privateKeyKey, existingAccount.getKey());
        reqObj.setParams(params);
        // Sends the same parameters call would, but with id "2".
        ResponseObject respObj = worker.process(reqObj);
        // A null response fails here with a message, instead of as a NullPointerException on the
        // next line.
        Assert.assertTrue("Shoud get some response", respObj != null);
        // Only checks that a result exists; its type and content are not checked.
        Assert.assertNotNull("Shoud not be null", respObj.getResult());
    }

    @Test
    public void termsOfUseAcceptance() {
        RequestObject reqObj = new RequestObject();
        reqObj.setId("2");
        // Passes only because setUp sent acceptTermsOfUse for this same pair just before this
        // test.
        reqObj.setMethod(Method.hasAcceptedTermsOfUse.name());
        Map<String, String> params = new HashMap<String, String>();
        params.put(tokenKey, existingAccount.getToken());
        params.put(privateKeyKey, existingAccount.getKey());
        reqObj.setParams(params);
        ResponseObject respObj = worker.process(reqObj);
        Assert.assertTrue("Shoud get some response", respObj != null);
        // The result must be a CloudDriveServletWorker.TermsOfUseAcceptance. Any other result type
        // fails with a ClassCastException rather than an assertion message.
        Assert.assertTrue("Terms of Use should be accepted",
                ((CloudDriveServletWorker.TermsOfUseAcceptance) respObj.getResult()).isAccepted());
    }

    @Test
    public void getAllLinks() {
        CloudDriveServletWorker.AllLinks links =
                (CloudDriveServletWorker.AllLinks) call(Method.getAllLinks, null, null).getResult();
        Assert.assertTrue(links.isDefault());
        links = (CloudDriveServletWorker.AllLinks) call(Method.getAllLinks, existingAccount.getToken(),
                existingAccount.getKey()).getResult();
        // With valid credentials the links come from the account, so they are no longer the
        // default set.
        Assert.assertFalse(links.isDefault());
        Assert.assertEquals("https://" + CloudStandIn.MARKETPLACE_URL + "/clouddrive/help", links.getLinks().get("Help"));
    }

    @Test
    public void accountWithoutTermsOfUseHasNotAccepted() {
        // accepted asserts there is no error, so this fails on an error response, not only on a
        // true flag.
        Assert.assertFalse(accepted(call(Method.hasAcceptedTermsOfUse, accountWithOutTou.getToken(),
                accountWithOutTou.getKey())));
    }

    @Test
    public void acceptTermsOfUseCreatesTheAccountThenAcceptsTheLatest() throws Exception {
        // nanoTime makes the token unique per run. The server persists across tests, so a fixed
        // token could already have accepted the terms, which would break the first assertion.
        String token = "new-account-" + System.nanoTime();
        // Reuses the existing account's key; only the token is new.
        String key = existingAccount.getKey();
        Assert.assertFalse(accepted(call(Method.hasAcceptedTermsOfUse, token, key)));
        Assert.assertTrue(accepted(call(Method.acceptTermsOfUse, token, key)));
        // Accepting a second time must still report true rather than fail.
        Assert.assertTrue(accepted(call(Method.acceptTermsOfUse, token, key)));
        Assert.assertTrue(accepted(call(Method.hasAcceptedTermsOfUse, token, key)));

        // Queries the server directly, bypassing the worker, with empty credential strings and the
        // new token and key pair.
        CloudDriveClient client = new CloudDriveHttpClient(new AccountCredentials("", "", "", "", "", ""),
                new AuthClient.AuthTokenObject(token, key));
        // Starts empty, so any non-empty version for the marketplace beats it; if no entry
        // matches, latest stays empty.
        String latest = "";
        for (TermsOfUse tos : client.getTermsOfUse("")) {
            // Versions are compared as strings by String.compareTo, not as numbers: "2.0" beats
            // "1.0", but "10" would lose to "9".
            if (tos.getMarketplaceId().equals(CloudStandIn.MARKETPLACE_ID) && tos.getVersion().compareTo(latest) > 0) {
                latest = tos.getVersion();
            }
        }
        // The version the worker accepted must be the highest one found above for
        // CloudStandIn.MARKETPLACE_ID.
        Assert.assertEquals(latest, client.getAcceptedTermsOfUse("", new SimpleMonitor()));
    }

    @Test
    public void blankCredentialsAreInvalid() {
        // Covers the four methods that take credentials, including startSync, with two bad pairs
        // each, making eight assertions.
        for (Method method : new Method[] {Method.getCloudStorage, Method.hasAcceptedTermsOfUse,
                Method.acceptTermsOfUse, Method.startSync}) {
            // A token made only of a space counts as blank, together with a valid key.
            Assert.assertEquals(Error.INVALID_REQUEST, call(method, " ", existingAccount.getKey()).getError());
            // A valid token with a null key is rejected in the same way.
            Assert.assertEquals(Error.INVALID_REQUEST, call(method, existingAccount.getToken(), null).getError());
        }
    }

    @Test
    public void syncErrorsArePagedByNumbers() {
        RequestObject reqObj = new RequestObject();
        // No id and no credential parameters are set; paging needs only offset and count.
        reqObj.setMethod(Method.getSyncErrors.name());
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", "0");
        params.put("count", "10");
        reqObj.setParams(params);
        // Numeric offset and count must give a response with no error.
        Assert.assertNull(worker.process(reqObj).getError());
        params.put("count", "ten");
        // The same request is sent again with count changed to "ten", which must be rejected as an
        // invalid request rather than cause an exception.
        Assert.assertEquals(Error.INVALID_REQUEST, worker.process(reqObj).getError());
    }

    @Test
    public void unknownMethodIsNotFound() {
        // A request with no method set at all gets METHOD_NOT_FOUND, the same error as an unknown
        // name.
        Assert.assertEquals(Error.METHOD_NOT_FOUND, worker.process(new RequestObject()).getError());
        RequestObject reqObj = new RequestObject();
        reqObj.setMethod("noSuchMethod");
        // A method name that matches no Method constant gets METHOD_NOT_FOUND.
        Assert.assertEquals(Error.METHOD_NOT_FOUND, worker.process(reqObj).getError());
    }

}
