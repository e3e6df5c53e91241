/*
 * Checks that serializing a ResponseObject to JSON leaves out whichever of result or error is
 * absent. A response built with a value shows only result, and one built with an error object
 * shows only error.
 */
package com.amazon.adrive.client.worker;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Test;

public class ResponseObjectTest {

	@Test
	public void testNoNullField() throws JsonGenerationException, JsonMappingException, IOException {
		ResponseObject res = new ResponseObject(5, new Integer(3));
		ObjectMapper jsonConverter = new ObjectMapper();
		
		String jsonStr = jsonConverter.writeValueAsString(res);
		Assert.assertFalse("Error field should not be found", jsonStr.contains("error"));
		Assert.assertTrue("result field should be found", jsonStr.contains("result"));
		
		// The checks are plain substring searches over the whole JSON text.
		res = new ResponseObject(7, new Error());
		jsonStr = jsonConverter.writeValueAsString(res);
		Assert.assertFalse("Result field should not be found", jsonStr.contains("result"));
		Assert.assertTrue("Error field should be found", jsonStr.contains("error"));
	}

}
