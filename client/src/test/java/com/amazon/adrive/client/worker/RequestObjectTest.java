/*
 * Checks that RequestObject survives JSON conversion with Jackson's ObjectMapper. One test writes
 * a populated object and reads it back, comparing each field. Another reads JSON that lacks id and
 * params. A third reads a full request whose id arrives as a quoted string.
 */
package com.amazon.adrive.client.worker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Test;

public class RequestObjectTest {
	@Test
	public void testIdentical() throws JsonGenerationException, JsonMappingException, IOException {
		String method = "method";
		String token = "token";
		String keyId = "id";
		String id = "5";
		Map<String, String> paras = new HashMap<String, String>();
		paras.put(token, token);
		paras.put(keyId, id);
		
		RequestObject requestObj = new RequestObject();
		// The id is set as the number 5, separate from the "5" string stored in the params map
		// under "id".
		requestObj.setId(5);		
		requestObj.setMethod(method);
		requestObj.setParams(paras);
		ObjectMapper jsonConverter = new ObjectMapper();
		String jsonStr = jsonConverter.writeValueAsString(requestObj);
		
		RequestObject retObj = jsonConverter.readValue(jsonStr, RequestObject.class);
		Assert.assertEquals(retObj.getId(), requestObj.getId());
		// jsonrpc is never set here, so this only checks that whatever value the object starts
		// with round-trips unchanged.
		Assert.assertEquals(retObj.getJsonrpc(), requestObj.getJsonrpc());
		Assert.assertEquals(retObj.getMethod(), requestObj.getMethod());
		Assert.assertEquals(retObj.getParams().get(token), requestObj.getParams().get(token));
		Assert.assertEquals(retObj.getParams().get(keyId), requestObj.getParams().get(keyId));
	}
	
	@Test
	public void testFieldIsNull() throws JsonParseException, JsonMappingException, IOException {
		String jsonStr = "{\"method\":\"method\",\"jsonrpc\":\"2.0\"}";
		ObjectMapper jsonConverter = new ObjectMapper();
		RequestObject obj = jsonConverter.readValue(jsonStr, RequestObject.class);
		Assert.assertEquals(obj.getMethod(), "method");
		// Missing keys leave the fields null rather than defaulted, which requires getId to return
		// an object type rather than a primitive.
		Assert.assertNull(obj.getId());
		Assert.assertNull(obj.getParams());
	}
	
	@Test
	public void testRequest() throws JsonParseException, JsonMappingException, IOException {
		// The id is a JSON string here, while the first test wrote a number, and only the method
		// name is asserted.
		String jsonStr="{\"method\":\"getAllLinks\",\"jsonrpc\":\"2.0\",\"params\":{\"token\":\"<TOKEN>\",\"privateKey\":\"<PRIVATE_KEY>\"},\"id\":\"16807\"}";
		ObjectMapper jsonConverter = new ObjectMapper();
		RequestObject obj = jsonConverter.readValue(jsonStr, RequestObject.class);
		Assert.assertEquals(obj.getMethod(), "getAllLinks");
	}

}
