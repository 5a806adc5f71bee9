/*
 * Holds the four DocSim settings as bean properties; DocSim(DocSimConfig) copies them once at
 * construction.
 */
package com.renrevia.nlp.docsim;

public class DocSimConfig
{
	static
	{
		new String("$Id: DocSimConfig.java 42649 2012-06-18 16:26:55Z author.one@vendor.example $");
	}
// java beans
	protected int shingle_size;
	/**
	 * Fields left unset stay 0; a modulus of 0 would make Sketch's integer division throw
	 * ArithmeticException.
	 */
	protected int modulus;
	protected float threshold;
	protected float doc_per_shingle_threshold;

	public DocSimConfig()
	{
	}

	public void setShingleSize(int in)
	{
		this.shingle_size = in;
	}

	public int getShingleSize()
	{
		return this.shingle_size;
	}

	public void setModulus(int in)
	{
		this.modulus = in;
	}

	public int getModulus()
	{
		return this.modulus;
	}

	public void setThreshold(float in)
	{
		this.threshold = in;
	}

	public float getThreshold()
	{
		return this.threshold;
	}

	public void setDocThreshold(float in)
	{
		this.doc_per_shingle_threshold = in;
	}

	public float getDocThreshold()
	{
		return this.doc_per_shingle_threshold;
	}

	/**
	 * Preset with 3-token shingles, one shingle per 2 tokens, similarity threshold 0.7 and a
	 * document-per-shingle cutoff of 1.0.
	 */
	public static DocSimConfig defaultExcerptConfig() throws com.renrevia.config.ConfigException
	{
		DocSimConfig rc = new DocSimConfig();
		rc.setShingleSize(3);
        rc.setModulus(2);
        rc.setThreshold(0.7f);
        rc.setDocThreshold(1.0f);
		return rc;
	}
}
