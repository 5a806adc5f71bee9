/*
 * One answer of an AnswerEvents list. When the list event is written to the log file, each Answer
 * becomes its own line: the event's name and fields, then these fields from getFields, sorted by
 * name from collectionName to url. Text values have tabs and line breaks turned into spaces in
 * that line.
 */
package com.renrevia.analytics.messages;

/**
 * One answer shown for a question.
 */
public class Answer extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int id;
	private String text;
	private String url;
	private String type;
	private String collectionName;
	private String locale;
	private String documentId;
	private String contentSourceType;
	/**
	 * Printed through Double.toString, so 0.75 gives score=0.75, and a score never set gives 0.0.
	 */
	private double score;
	private int pageNo;
	/**
	 * position, displayOrder and purpose start at -1, while id and pageNo start at 0, so only
	 * these three can show a value never set.
	 */
	private int position = -1;
	private int displayOrder = -1;
	private int purpose = -1;
	/**
	 * The question prefix keeps these apart from the event's own fields in the same file line. For
	 * example, questionQuerySource sits beside the event's querySource, so no key repeats.
	 */
	private String questionText;
	private String questionNormalizedText;
	private String questionLocaleId;
	private String questionQuerySource;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getCollectionName() { return collectionName; }
	public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getDocumentId() { return documentId; }
	public void setDocumentId(String documentId) { this.documentId = documentId; }
	public String getContentSourceType() { return contentSourceType; }
	public void setContentSourceType(String contentSourceType) { this.contentSourceType = contentSourceType; }
	public double getScore() { return score; }
	public void setScore(double score) { this.score = score; }
	public int getPageNo() { return pageNo; }
	public void setPageNo(int pageNo) { this.pageNo = pageNo; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
	public int getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
	public int getPurpose() { return purpose; }
	public void setPurpose(int purpose) { this.purpose = purpose; }
	public String getQuestionText() { return questionText; }
	public void setQuestionText(String questionText) { this.questionText = questionText; }
	public String getQuestionNormalizedText() { return questionNormalizedText; }
	public void setQuestionNormalizedText(String questionNormalizedText) { this.questionNormalizedText = questionNormalizedText; }
	public String getQuestionLocaleId() { return questionLocaleId; }
	public void setQuestionLocaleId(String questionLocaleId) { this.questionLocaleId = questionLocaleId; }
	public String getQuestionQuerySource() { return questionQuerySource; }
	public void setQuestionQuerySource(String questionQuerySource) { this.questionQuerySource = questionQuerySource; }
}
