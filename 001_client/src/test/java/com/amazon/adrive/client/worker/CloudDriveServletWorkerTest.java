package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.TokenAndKey;
import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncEngineFactory;
import com.amazon.adrive.client.sync.impl.SyncEngineFactoryImpl;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives CloudDriveServletWorker.process the way a client would, by building a RequestObject with
 * a method name, an id and a token/key parameter map. A fresh worker is built before each test.
 */
public class CloudDriveServletWorkerTest {

    /**
     * Token and key pair sent as request parameters. getStorage and termsOfUseAcceptance expect
     * the account behind it to return a storage result and to have accepted the terms of use.
     */
    public TokenAndKey existingAccount = new TokenAndKey("{enc:0QlR8AWW7WxUif2xJLdyRB5jJw92DOe/kmruYwwLeoPV9O79eChwG2JVV5BnFXqPbYJeZ6ZWd/RVzp7JPk6V7lb/ymiQKqV12jNMzKoYf9UdhbTc2kOhQKt5h4hi7kwCfFJPKvS/StgNxXAHij7kkfoeNbhOCjq7wQwwzn+YY0ruMt+mRHtvwpafle56T7TpdCRXLKIPMLKoHfvC87t7w2DIyPe5qBFSQScDxDFSnU5OT9mBCNJw64uiJXQ9uMgcThsLOeEPMBJvB50gFaz556fWgpg+GZxoZv2oDUIEP5o7PJrZvT9CiFkbxCibU9yEjkQj9fh1HnXZQUo4cQ9iwSMEUBrweUQQQMirqc/8VRxLkRYV1k5cf6sn1mX4Plg2X0UACwgcNSIN932dEvur9NLkbg5IM9YpVdmr+D7JDIGd5tO+OtecQi4EYrShLLGUuXHaXYbiKrSUg1P/lZwHSOv3HDoXyY/Vake1OATjKe4jPqi5ZMEeUd+hAWSUUUOfI9bxHDubDoI3hes/O5MSOyEKfET2N299RBtU/nKNgf/8thOz30jD0soNnqnvqoMfOpbylJIfHXqYOPV4OHJcq/6GE43eo64I6VN/dVzWrwydHStcB7FC4+1W9p8Ha+1ksPQjvuEdas44Y4tueD7/V0isMuz4JPhCWW8Gp3lDYOQ=}{iv:KJgyACWP0P0wP0B9wV+akA==}{key:RiiZAWYGSDNvWnq1J5Y242LdMDwH6pbaUR7D7Nf88P4BYqoCp5OAvwMQSX1KV23Hd2ZuNZA9AD9eivAtITxymesDWdAbDvmGgAiTotygM1zEw3UGpIv4occWMnmonevcf1+Sk3HjhlJ/sSlDd6pgtWgdok/ysrtE/RHntE/AEDyAiFEx8LQRGS0ZMfNnZBnSH3TNjAp+vdyLeK5H90r6wRYqubySJdRaFOGWuZ/Zk/qbNsdaPHEzuLtph8SyOhTP+V3JeiiyNfloHDOnhvrf0G6imPFkbLi5MYiYI+s/XGZm11+z5ymZQVluYKneY0NPNjsifF3XusejmUH2nqLGzA==}{name:QURQVG9rZW5FbmNyeXB0aW9uS2V5}{serial:MQ==}","MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC2xomRqauO4jYZthI50m1ufvWAUHngf8ddyxsVjv++KhsCm5Sq62Ea7Wj8QLT1///m+xRe7F+zAX7zPyRvH6Ccz90epOcg/1E1kxDkiIgTpajgK0fYPIFnns5vW2xpNHzguknljEydOPFvYkkDLqvjmaTf4/VeOEmNvvyioLV2BxSASdGd4ymdsgRI9b4pwfJ7u0wYt4nVCAjRE/JrhSPeEo/pTCjVBqMqLDWMeymdnWA/7pUxx24B/lAjFvFYacpXLVDNGQUT/II81w1wBliUeEm7PH9QUC9M0bVPNV9yYPA7eYewdLX9NGJITUSNsIDh8e/dsujso/5seVWlwOnyGaXEYGJHiyPNPl2l9e4A8Q1rVu/lMQyiNPQc9Wn8ogLwsSav9jQcMigACBDsc/KOFsQonR3sQQey7Lu8Gxi1a+22DNtCq1ml1kJAv0A0xDLv9wF7zTyS4RK9IYCGKjhTjaXNN/r5faHQlBNl0mPkTsNHmnTat01X6LaMPdqCO+9qnFNtH9Btf70gUNSpu7GbKCY5HAmJXudzS8pSVZu2P5MoLjNrvsN5rgmdJF61eTRASunWYpUj+gH2hbE0gHYNEBipiBDr26lx8VbNGyM45m+6DmmsoPlA5lmj3IuAtKxm4Ru7cP5R+OEoB4WIV8+33JIxRBMjOFrJEk3HFGq3hOguguFsjUmaAAAHmJQya55XvT3xBxf/JUOQJvArltujpHT/RoL/hqe0rDg9jLp/xuJmODsd2v/7tHfienXQSYei/MuncqK5Vk8gcMBFZJZfYppcqUyHMjiy/soXeWArhEvkO+Fg5/q9gy/4BAECixYGMg0MseO6Ws24j8cEeIN33ELSzGDN97Ki4iEgUZEGvMLUxi8k7YGMak0DNfSvzD28e4eIaevDx+nXlfIBKZLUhCJIqbItjT/T0pva4J4jvYfO7vk2qNnv00mOZh0NjX5RpIyE8OcEcsWLoBk8c7likZON4kj69CaadXiRYiPUnz5EqhcLE6NKoLUmMPvx5Fx03gQhF3rMhqjdKSbhUlyvuNZTqCPJey+E7fM4ece4qW3HGeFdhY20PsivBu2qrOGD3uv3vWllbuMD6tQpiVzJ0Jf7A4QzrogUKZ+VwUBs08nglpZ3A3TdaAOG8WP1Ct93BZlBGj/Ynb9NuJcMmDgoUMwKaxz/82rYKYHUtW5BRdyk8thN8wx9OMlon6QhntJ7UtCfNkKGOWH5Z3QTQG1HbwtCvDSSIMpnpdA6xDnEe5U6pqHuBfLNvOjFBClncVSXrZPjZCnQqNaDfmBWgmN3PPHOmtaWa9fGw9uVRRxw5N58l5Dss8Ci0ZWsAdDMIQjTS2cm6bDFSubvV//pX4cbIep+hqfvhhgfmn7nXdBGHHKNCfIStXmFRcEMVWC7sBL+uvTQpZrzNW4vsPps8mRx9y0VmzMD7SbJGei+3qJ+8ge+5kO+W54bW0ZhzTBYSU/oJGPIaiSypZjz1a3LnaUZD533HKR1xg+36/FlENJiQB+PngIJMD6FuMQc4MgXD/gC7rtS8WDd4LufOrRWzcFjBKoxNTzaRIBNe9Kp");
    public TokenAndKey accountWithOutTou = new TokenAndKey("{enc:8eur1hGRXP0HKjOG5ex3sjUqw5g2pdvMHynkAv3eOKaLXSoMjv/KLztu9rgLfv41ptTWyByxkK2HnNu7tRpP+HYn3hZ295UiGoma9jijIZQVtLAez1xuBK8lYKJLsCrZGZWYnfyhwUDyvQy+RSsfiFS2JNGctPQx9hJswOgbUmWhB0JgG347P4CIf5BFe6D7dff0jk4ghPCeMWg9I9OH/5dhMp8lU3gRTV4ZlgAUQrm0THd2gQDZa0vZBScTJS+UQ+8TthwDGXsfFEmxz6MAmu0qEVltRb8ibVCq6wFVFqNdObz+SNuUJFte750oJzj3xK8WmCfX7nl3sHIjFKrqC3GdyGEUKtbexnSM8IOaI2RAXW4ltl5fodATgfapea9gmQ8Lv+rp/dtNE0iaJ2EGLI7xlhBKle2vWqhLULUbJUo+xrjnwnLXewChrAu6e5ELTcdvgNbCIuC5dFHIOjpg0ig3qVoSnWWw4d46xf1dmQh1LhUGmUztaC5lMLnoFITDtomnXFyMb4TKbvakN5Ot7Ao7GxZwVhbXeasqFWCyh1FWs9mLLoFMwMHI9H81ywfbYIWCLoK6ogefg95zWobLKlJlUfq25Z7EpShRw+GguirQML57BULxPlrS2ogp/MliGbZg5/goB6RT57iYtZYaUb7UnQss24wxMN31JmNu564=}{iv:/CZfl7wtDdtExQT9MvvvwQ==}{key:Ua8ywtlocaPEDOsJgvpN+Pk9wZeNjgHJoMEcpcbrdT9DRoGS+tWuffP62HenOX9fB3QmW5QuI28UlEX1v957WOg2/fE86SoEfoLffa2iY7aNOKC3mNKVfJRM2E870Obw6MAnId1qZJgovcfZ6PSG5tizD34/WmIuL5hTROA52ouzDgZWaO7BjCZwgBf0M3vdlMA2dj2OfUaqV+nZlpLDEJYLkhzc/JWN/t8Ter4n/PzKSE+7bVyOFuw5U6yzJOUkGR731hxnfG3IdGrs+dIFi9U9NUKrtyBIHp/o5PF+i7r5lQfJ9WZog8utfAt3l880epEOu58twxSvv7hVe35Oxw==}{name:QURQVG9rZW5FbmNyeXB0aW9uS2V5}{serial:MQ==}","MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDGg63u5m++ARuU9zaET+OYiZrP59PdmBNYLH4Pv7ogc5lOLOrVTrtmEaXTQpMYjzxq0tis04+Akvr5S1njVPtNB2FTSQJh+GRiBwWlnlCerx232lzs/W8wbjTfUZLk1+M09IdB0fRbEbI9FchQhKnEsFqSCdtrTaaUwNTrXcUEqHm6XePDEiyyy4nfi5K1bYNUCqxla4gWAh9PhMDQGtk8A22c9JZ295hyq/3GgeMfbgVKi0TDHSAg15m2vAt+qBWiJnWu5Ag8vYBTbD0SY1Dr/acRQvMaPDTAkMvXXSXlDbiS6YCZHNxCeGjJ68Tbzz+n+m8E+AEvXvpw095y3AKYMcAAADDSieTPUQqi8ZdaVil1jqIE226Hh+qtq83ltvGmNCkFzdjNEJ4q3hgikPW0EGgfQum1/appU/mSwc9a5uqSawvWLIDDLSHXTnPKCFdz0FXsMw2ZgwsPJz1/RUf1xoxzq4l7gDnz948+Lnf1EPbczwKqD2oVV82ZhdsredLqp7QmVpTdJt5hgBXNKu6Kk8KpBYCdUz5Pj/C+0rFjH8kzfPrpERzb+W+81QLXYDDoh33i++Pb/0QDZZsCL7K/s2GeHhqPPePkktfhTc9DK6wf9CNb3EnONJlvABB1xPAqyjeqKGuFrEAAJxFlEkccg/+Plpujp5ySEHX0DbAo4hzQfTTBKAtMJ2PSmRAB9w4V+7QpfShwhsBBOutsaqdAQfnzWHr8M0X58wSKDFi3vFhzDeuHvD1B0zW36Cel+sg3RzNYcMC+iEg5WfOeVUKlDkNgCzMsJcQBqdtyL1ytinpYcceZceb7d/CHrVw1ejfmA0jtPJZE0aSHRM53aGS0NR2Mg0pewnKGMqlyILvLxESC9KoO1trKAgix9WljomKy3AomFguLMiSz2A0V07QEqsBi+U2uj4B20PGb0DEfq63Svq18BpsLM0qj8rVbsJnZTDYa7z3fYOATplKNqCkKcLtcCAU4xVpOmn/h3l5RGVck20mrN/7btKn5C6WXJdvpmRKR8AOgipeOMp+s1fYV9Y1FpMRHqSdQ6rKjTOrFQw+u7LtlrvMIiooGosf6TQC+xdh7IoDKZDeGe3tZIqL46GeCbcFYta/AqHqrsOVPLh6t9Snna/f1EiUFEW7u4qNZ+deRax/gFwiN8iDSiWTFqOxp/tlqlFlkEn+t7Iv2+/BO9fcsbMa5isnDqQjnakis7gU7BYeQaRYDpcP6da0v9iC4CvxQjLcqmFL2DhtYhZT2DkQ8wlxIAT/yONWDLJVyKNitkUzg2BCuq6wyKhKCeiMSOCaT134/zxPUNU8MGk7r/rMwSXDJ/haQogIroQN8kMZspOgjBM5KSufgCI0fiWCle/yHBFpyxSSH9XuqeGqAsDxFPvFBZr4VmVJekyPn4wmqsKjrM2OduK0xjefFmtlnlWhH7yXmQ/1vzmPsup8UqlMlUyzE8MD4wi2512Fjve3fnQakgO4HW4kBJprr1fxo0b70pZ3t3dviNHGx9i+oDLyGy0yZtNWjtXK6N8cUSiksDkWoq3LdI3dH5xgWuEh9XB7upVPRmyRo9Z==");

    /**
     * Parameter keys come from the Paras constant names rather than literals, so the map keeps
     * matching if a constant is renamed.
     */
    private String tokenKey = CloudDriveServletWorker.Paras.token.name();

    private String privateKeyKey = CloudDriveServletWorker.Paras.privateKey.name();

    CloudDriveServletWorker worker = null;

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
        Authorization auth = AuthorizationManager.getInstance();
        SyncEngineFactory syncEngineFactory = new SyncEngineFactoryImpl(auth);
        SyncEngine syncEngine = syncEngineFactory.getSyncEngine();
        // The worker gets the sync engine built from the shared AuthorizationManager instance. The
        // second constructor argument is passed as null here.
        worker = new CloudDriveServletWorker(syncEngine, null, config);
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
        ResponseObject respObj = worker.process(reqObj);
        // A null response fails here with a message, instead of as a NullPointerException on the
        // next line.
        Assert.assertTrue("Shoud get some response", respObj != null);
        Assert.assertNotNull("Shoud not be null", respObj.getResult());
    }

    @Test
    public void termsOfUseAcceptance() {
        RequestObject reqObj = new RequestObject();
        reqObj.setId("2");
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

    }

}
