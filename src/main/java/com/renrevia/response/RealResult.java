/*
 * Holds a result's attribute values in a map given through setValueMap; getResultValue looks an
 * attribute up in it.
 */
package com.renrevia.response;

import com.renrevia.request.AbstractResponseResult;

import java.util.Map;

class RealResult extends AbstractResponseResult {

	Map _values;
	
	@Override
	public Map getValueMap() {
		return _values;
	}


	@Override
	public Object getResultValue(String attribute) {
		return _values.get(attribute);
	}

	
	public void setValueMap (Map map) {
		_values = map;
	}	

}
