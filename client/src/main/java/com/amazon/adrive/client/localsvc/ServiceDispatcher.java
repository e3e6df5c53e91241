/*
 * Turns each HTTP POST into a call on the servlet worker. The body is read as text, mapped by
 * Jackson to a RequestObject, and processed. The returned ResponseObject is written back as UTF-8
 * JSON with status 200. Other HTTP methods fall to HttpServlet's defaults.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.worker.RequestObject;
import com.amazon.adrive.client.worker.ResponseObject;
import com.amazon.adrive.client.worker.ServletWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**This class receives requests from client and then dispatch requests to 
 * corresponding processors for appropriate processing.
 */
@SuppressWarnings("serial")
public class ServiceDispatcher extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(ServiceDispatcher.class);
    public static final String JSON_CHARSET_UTF_8 = "application/json;charset=utf-8";
    
    private final ServletWorker servletWorker;
    // Enums are written as their display text, e.g. a sync error's direction as "Upload".
    private final ObjectMapper jsonConverter = new ObjectMapper().configure(
            SerializationConfig.Feature.WRITE_ENUMS_USING_TO_STRING, true);
    
    public ServiceDispatcher(ServletWorker worker) {
        this.servletWorker = worker;
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

        resp.setContentType(JSON_CHARSET_UTF_8);
        StringBuffer jb = new StringBuffer();
        String line = null;
        BufferedReader reader = null;
        try {
            reader = req.getReader();
            // Line breaks are dropped while joining; valid JSON uses them only as whitespace
            // between tokens, so the parsed request is the same.
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
        } catch (Exception e) {
            logger.error("Read request data error", e);
            throw new ServletException(e);
        }

        // Malformed JSON makes Jackson throw, and that exception leaves doPost before any body is
        // written.
        RequestObject reqObject = jsonConverter.readValue(jb.toString(),
                RequestObject.class);
        logger.debug("Http Request Parameters: {}", reqObject.toLogString());
        ResponseObject retObj = servletWorker.process(reqObject);
        OutputStream output = null;
        try {
            String jsonRet = jsonConverter.writeValueAsString(retObj);
            byte[] jsonBytes = jsonRet.getBytes(Charset.forName("UTF-8"));
            logger.debug(new StringBuilder("Return value: ").append(jsonRet)
                    .toString());

            resp.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
            // The length counts encoded bytes, not characters: a body containing "é" has one
            // character there but two UTF-8 bytes.
            resp.setContentLength(jsonBytes.length);
            output = resp.getOutputStream();
            output.write(jsonBytes);
            output.flush();
            output.close();
        } catch (IOException e) {
            // Write failures mean the caller has gone away; they are only logged, since process
            // has already done the work.
            logger.error("Http socket closed prematurely", e);
        }
    }
    
}
