/*
 * Request whose attributes are string entries stored by name. Each setter converts its argument to
 * text through string concatenation. The constructor records a base type when one is given, and
 * getBaseType reads it back. When Request.COMPATIBILITY_8 is set, the tracked URL, highlight info
 * and wizard setters also copy their value into a user agent request parameter under a short name.
 * setDeflectionSuccess instead adds a plain response entry.
 */
package com.renrevia.request;

public class ArchRequest extends Request implements INameConstants

{



	static

	{

		new String("$Id: ArchRequest.java 42649 2012-06-18 16:26:55Z author1@corp.example $");

	}



	/**
	 * An explicit serialVersionUID makes Java serialization check against this fixed value instead
	 * of one computed from the class shape.
	 */
	private static final long serialVersionUID = 8100L;



	public ArchRequest(String type, String baseType) {

		super(type);

		// A null base type writes no BaseType entry at all.
		if (baseType != null)

			put("BaseType", baseType);

	}



	String getBaseType() {

		return get("BaseType");

	}



	// generic attributes

	public void setTransactionId(int value) {

		// The id is written only when none is stored or the stored one is empty, so the first id
		// wins: setting 5 then 7 leaves "5".
		String tmp = get("TransactionId");

		if (tmp == null || tmp.length() == 0)

			put("TransactionId", "" + value);

	}



	// clearall paging

	public void setFacetPriorTransactionId(int value) {

		put("FacetPriorTransactionId", "" + value);

	}



	// facetsearch attributes

	public void setQuestion(String value) {

		put("Question", value);

	}



	public void setStartOver(boolean flag) {

		// Stored as the text "true" or "false".
		put("FacetReset", "" + flag);

	}



	// paging attributes

	public void setPagingPurpose(String value) {

		put("NavigationPurpose", value);

	}



	public void setPageSize(int value) {

		// An int such as 20 is stored as the text "20"; the same holds for the other numeric
		// setters.
		put("NewPageSize", "" + value);

	}



	public void setPageNumber(int value) {

		put("PageNumber", "" + value);

	}



	// contact attributes

	public void setAnswerId(int value) {

		put("AnswerId", "" + value);

	}



	public void setTrackedURL(String value) {

		put("TrackedURL", value);

		// In compatibility mode the URL is also exposed as the turl user agent parameter.
		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter("turl", value);

	}



	public void setHighlightInfo(String value) {

		put("HighlightInfo", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter("highlight_info", value);

	}



	public void setActionCode(int value) {

		put("ActionCode", "" + value);

	}



	// result based attributes

	public void setShowAllResults() {

		// Takes no value; it fixes the paging direction to PagingAll.
		put("PagingDirection", "PagingAll");

	}



	public void setRelatedIds(String value) {

		put("AnswerRelatedIds", value);

	}



	// wizardsearch attributes

	public void setWizardId(String value) {

		put("WizardId", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter("wizard", value);

	}



	public void setWizardStep(String value) {

		put("WizardStep", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter("step",

					value);

	}



	public void setWizardStepUUID(String value) {

		put("WizardStepUUID", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter(

					"step_uuid", value);

	}



	public void setWizardNextStep(String value) {

		put("WizardNextStep", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter(

					"step_next", value);

	}



	public void setWizardNextStepUUID(String value) {

		put("WizardNextStepUUID", value);

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter(

					"step_next_uuid", value);

	}



	public void setWizardComplete(boolean value) {

		put("WizardComplete", "" + value);

	}



	public void setWizardSearch() {

		// Stored as the text "true"; there is no setter that clears the flag.
		put("WizardSearch", Boolean.TRUE.toString());

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter(

					"wizard_search", Boolean.TRUE

							.toString());

	}



	public void setWizardStepBack() {

		put("WizardStepBack", Boolean.TRUE.toString());

		if (Request.COMPATIBILITY_8)

			setUserAgentRequestParameter(

					"step_back", Boolean.TRUE

							.toString());

	}



	// search within attr

	public void setSearchWithinDocId(int value) {

		// The document id is stored under the SearchWithin key.
		put("SearchWithin", "" + value);

	}



	public void setSearchWithinDocEncoding(String value) {

		put("SearchWithinDocEncoding", value);

	}



	public void setSearchWithinDocURL(String value) {

		put("SearchWithinDocUrl", value);

	}



	public void setFacet(String value) {

		put("Facet", value);

	}



	public void setFacetShowAll(boolean value) {

		put("FacetShowAll", "" + value);

	}



	public void setUserFeedback(String value) {

		put("UserFeedback", value);

	}



	public void setUserRating(int value) {

		put("UserRating", "" + value);

	}



	public void setDeflectionSuccess(boolean value) {

		put("DeflectionSuccess", "" + value);

		// Compatibility mode writes a plain response entry here, not a user agent parameter.
		if (Request.COMPATIBILITY_8)

			put("response", "" + value);

	}

}
