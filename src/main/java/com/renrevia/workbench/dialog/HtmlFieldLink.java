package com.renrevia.workbench.dialog;

/**
 * The <code>HtmlFieldLink</code> class holds the wizard, step, field,
 * name and href of an HTML link to a field.
 */
class HtmlFieldLink {
    
    private String mWizard;
    private String mStep;
    private String mField;
    private String mName;
    private String mHref;
    
    /**
     * All five values are stored as given, with no copying or checks, and each can be changed
     * later through its setter.
     */
    public HtmlFieldLink(String pWizard, String pStep, String pField, String pName, String pHref) {
        mWizard = pWizard;
        mStep = pStep;
        mField = pField;
        mName = pName;
        mHref = pHref;
    }
    
    /**
     * Returns a String value.
     * 
     * @return String a String value.
     */
    public String getWizard() {
        return mWizard;
    }
    
    /**
     * Returns a String value.
     * 
     * @return String a String value.
     */
    public String getStep() {
        return mStep;
    }
    
    /**
     * Returns a String value.
     * 
     * @return String a String value.
     */
    public String getField() {
        return mField;
    }
    
    /**
     * Returns a String value.
     * 
     * @return String a String value.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Returns a String value.
     * 
     * @return String a String value.
     */
    public String getHref() {
        return mHref;
    }
    
    /**
     * The <code>setWizard</code> method sets a String value.
     * 
     * @param pWizard a String value.
     */
    public void setWizard(String pWizard) {
        mWizard = pWizard;
    }
    
    /**
     * The <code>setStep</code> method sets a String value.
     * 
     * @param pStep a String value.
     */
    public void setStep(String pStep) {
        mStep = pStep;
    }
    
    /**
     * The <code>setField</code> method sets a String value.
     * 
     * @param pField a String value.
     */
    public void setField(String pField) {
        mField = pField;
    }
    
    /**
     * The <code>setName</code> method sets a String value.
     * 
     * @param pName a String value.
     */
    public void setName(String pName) {
        mName = pName;
    }
    
    /**
     * The <code>setHref</code> method sets a String value.
     * 
     * @param pHref a String value.
     */
    public void setHref(String pHref) {
        mHref = pHref;
    }

}
