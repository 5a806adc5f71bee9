package com.renrevia.analytics;

import com.renrevia.analytics.log.client.AnalyticsClientManager;
import com.renrevia.analytics.messages.Answer;
import com.renrevia.analytics.messages.ClickthruEvent;
import com.renrevia.analytics.messages.Concept;
import com.renrevia.analytics.messages.QuestionEvent;
import com.renrevia.analytics.messages.Rating;
import com.renrevia.analytics.messages.RatingEvents;
import com.renrevia.analytics.util.StringLengthChecker;
import com.renrevia.analytics.util.TimeHelper;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The consumer of the search events that SearchEventMessage publishes through the
 * AnalyticsClientManager: writes each event to the analytics tables of "analytics.datasource"
 * (schema made by UpdateDBSchema) and counts what it loaded in an ODSReport.
 * <p>
 * A question (QuestionEvent) becomes a row of REP_QUESTION_INSTANCE, its answers rows of
 * REP_ANSWERS and its concepts rows of REP_QUESTION_CONCEPTS (Concepts.addConcept); question_id
 * is the request's transaction id (counted per session), request_id a new key of the table. A
 * click through (ClickthruEvent) marks the answer of its question (the latest request of that
 * session and transaction id) clicked, a rating (RatingEvents) sets that question's rating. Other
 * events are not loaded. Each event is committed on its own; a failed one is rolled back and
 * counted failed.
 */
public class SearchEventLoader implements ILogConstants
{
	private static final String qInsertQuestion = "INSERT INTO REP_QUESTION_INSTANCE "
			+ "( question_id, request_id, int_session_id, question, normalized_question, question_type, "
			+ "ip_address, locale, query_source, time_id, start_time, end_time ) "
			+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	private static final String qInsertAnswer = "INSERT INTO REP_ANSWERS "
			+ "( request_id, question_id, answer_id, name, answer_type, url, collection_name, document_id, "
			+ "score, position, purpose ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	private static final String qNextRequestId = "SELECT MAX(request_id) FROM REP_QUESTION_INSTANCE";

	private static final String qRequestOfQuestion = "(SELECT MAX(request_id) FROM REP_QUESTION_INSTANCE "
			+ "WHERE int_session_id = ? AND question_id = ?)";

	private static final String qUpdateClick = "UPDATE REP_ANSWERS SET click_thru = '1' WHERE request_id = "
			+ qRequestOfQuestion + " AND answer_id = ?";

	private static final String qUpdateRating = "UPDATE REP_QUESTION_INSTANCE SET rating = ? WHERE request_id = "
			+ qRequestOfQuestion;

	private DBHelper helper;

	public SearchEventLoader(DBHelper helper)
	{
		this.helper = helper;
	}

	/**
	 * Loads the events waiting in this process's AnalyticsClientManager into the analytics
	 * data source.
	 */
	public static ODSReport loadPending() throws Exception
	{
		DBHelper helper = new DBHelper(false);
		try
		{
			return new SearchEventLoader(helper).load(AnalyticsClientManager.getInstance().drain());
		}
		finally
		{
			helper.close();
		}
	}

	/**
	 * Loads the events, oldest first.
	 */
	public ODSReport load(List events) throws SQLException
	{
		ODSReport report = new ODSReport();
		for (Iterator i = events.iterator(); i.hasNext();)
		{
			Object event = i.next();
			boolean success = false;
			try
			{
				if (event instanceof QuestionEvent)
					loadQuestion((QuestionEvent) event);
				else if (event instanceof ClickthruEvent)
					success = loadClickthru((ClickthruEvent) event);
				else if (event instanceof RatingEvents)
					success = loadRatings((RatingEvents) event);
				else
					continue;
				helper.commit();
				if (event instanceof QuestionEvent)
					success = true;
			}
			catch (Exception ex)
			{
				Execution.context().log().event(1, "ANALYTICS_INSERT_ERROR", event.toString());
				Execution.context().log().logStackTrace(ex);
				helper.rollback();
			}
			if (event instanceof QuestionEvent)
				report.addQuestion(success);
			else if (event instanceof ClickthruEvent)
				report.addClickThrough(success);
			else
				report.addRating(success);
		}
		report.setEndTime(System.currentTimeMillis());
		return report;
	}

	private void loadQuestion(QuestionEvent question) throws Exception
	{
		int id = question.getTransactionId();
		Date start = question.getStartDate() != null ? question.getStartDate() : question.getTimestamp();
		ResultSet rs = helper.getStatement(qNextRequestId).executeQuery();
		int requestId = rs.next() ? rs.getInt(1) + 1 : 1;
		rs.close();
		PreparedStatement statement = helper.getStatement(qInsertQuestion);
		statement.setInt(1, id);
		statement.setInt(2, requestId);
		statement.setString(3, question.getSessionId());
		statement.setString(4, StringLengthChecker.truncateString(question.getText(), 512));
		statement.setString(5, StringLengthChecker.truncateString(question.getNormalizedText(), 512));
		statement.setString(6, question.getType());
		statement.setString(7, question.getIpAddress());
		statement.setString(8, question.getLocale());
		statement.setString(9, question.getQuerySource());
		statement.setInt(10, new TimeHelper(start == null ? new Date() : start).getTimeId());
		statement.setTimestamp(11, start == null ? null : new Timestamp(start.getTime()));
		statement.setTimestamp(12, question.getEndDate() == null ? null : new Timestamp(question.getEndDate().getTime()));
		statement.executeUpdate();

		if (question.getAnswerEvents() != null)
		{
			for (Iterator i = question.getAnswerEvents().getAnswerList().iterator(); i.hasNext();)
			{
				Answer answer = (Answer) i.next();
				statement = helper.getStatement(qInsertAnswer);
				statement.setInt(1, requestId);
				statement.setInt(2, id);
				statement.setInt(3, answer.getId());
				statement.setString(4, StringLengthChecker.truncateString(answer.getText(), 256));
				statement.setString(5, answer.getType());
				statement.setString(6, StringLengthChecker.truncateString(answer.getUrl(), 1024));
				statement.setString(7, answer.getCollectionName());
				statement.setString(8, answer.getDocumentId());
				statement.setDouble(9, answer.getScore());
				statement.setInt(10, answer.getPosition());
				statement.setString(11, String.valueOf(answer.getPurpose()));
				statement.executeUpdate();
			}
		}

		if (question.getConceptEvents() != null)
		{
			for (Iterator i = question.getConceptEvents().getConceptList().iterator(); i.hasNext();)
			{
				Concept concept = (Concept) i.next();
				Concepts.addConcept(helper, concept.getName(), concept.getName(), id);
			}
		}
	}

	private boolean loadClickthru(ClickthruEvent click) throws SQLException
	{
		PreparedStatement statement = helper.getStatement(qUpdateClick);
		statement.setString(1, click.getSessionId());
		statement.setInt(2, click.getQuestionId());
		statement.setInt(3, click.getAnswerId());
		return statement.executeUpdate() > 0;
	}

	private boolean loadRatings(RatingEvents ratings) throws SQLException
	{
		boolean success = !ratings.getRatingList().isEmpty();
		for (Iterator i = ratings.getRatingList().iterator(); i.hasNext();)
		{
			Rating rating = (Rating) i.next();
			PreparedStatement statement = helper.getStatement(qUpdateRating);
			statement.setString(1, rating.getRatingName());
			statement.setString(2, ratings.getSessionId());
			statement.setInt(3, ratings.getQuestionId());
			success &= statement.executeUpdate() > 0;
		}
		return success;
	}
}
