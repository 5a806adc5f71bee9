/*
 * Builds a DocSimConfig from a configuration map with the keys shingleSize, modulus, threshold and
 * docThreshold.
 */
package com.renrevia.nlp.docsim;

import com.renrevia.config.Controller;

import java.util.Map;

public class DocSimConfigController implements Controller
{
	static
	{
		new String("$Id: DocSimConfigController.java 42649 2012-06-18 16:26:55Z author.one@vendor.example $");
	}

// java beans
	protected int shingle_size;
	protected int modulus;
	protected float threshold;
	protected float doc_per_shingle_threshold;

	private static final String SHINGLE_SIZE = "shingleSize";
	private static final String MODULUS      = "modulus";
    private static final String THRESHOLD    = "threshold";
    private static final String DOC_THRESHOLD  = "docThreshold";

	public Object get(Object value) throws com.renrevia.config.ConfigControllerException
	{
		DocSimConfig rc = null;

		// A null value yields null; any key missing from the map leaves its setting at 0.
		if (value != null)
		{
			rc = new DocSimConfig();

			Map values = (Map)value;

			// The size settings must be Integer; any other type fails with ClassCastException and
			// is not converted.
			Integer tmp = null;
			// shingle size
			tmp  = (Integer) values.get (SHINGLE_SIZE);
			if (tmp != null)
				rc.setShingleSize(tmp.intValue());

			// modulus
			tmp  = (Integer) values.get (MODULUS);
			if (tmp != null)
				rc.setModulus(tmp.intValue());

			// The thresholds must be Float, so a Double in the map would fail the cast.
			Float fTmp = null;
			// similarity threshold
			fTmp  = (Float) values.get (THRESHOLD);
			if (fTmp != null)
				rc.setThreshold(fTmp.floatValue());
            // documents per shingle threshold
            fTmp  = (Float) values.get (DOC_THRESHOLD);
            if (fTmp != null)
                rc.setDocThreshold (fTmp.floatValue()); 
		}

		return rc;
	}

}
