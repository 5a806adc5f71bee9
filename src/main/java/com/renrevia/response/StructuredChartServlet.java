/*
 * Serves a chart as a JPEG: service reads the Chart stored under CHART in the Session wrapper held
 * in the HTTP session, then encodes it at quality 1 into the response.
 */
package com.renrevia.response;

import com.renrevia.infra.session.Session;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.krysalis.jcharts.Chart;
import org.krysalis.jcharts.encoders.ServletEncoderHelper;

public class StructuredChartServlet extends HttpServlet
{
	private static final long serialVersionUID = 8100L;
	public static final String CHART = "CHART";
  public static final String IMAGE_MAP = "IMAGE_MAP";

  public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
    // The chart is read from the session wrapper stored under com.renrevia.session, not from the
    // raw HTTP session attribute.
    Session session = (Session)httpServletRequest.getSession().getAttribute("com.renrevia.session");

		try
		{
			Chart chart = (Chart)session.getValue(CHART);
			ServletEncoderHelper.encodeJPEG(chart,1f,httpServletResponse);
		}
		catch (Exception e)
		{
			// A missing wrapper fails at getValue inside the try; any exception is only printed,
			// and no error status is set.
			e.printStackTrace();
		}
	}
}
