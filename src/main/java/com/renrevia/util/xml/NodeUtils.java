/*
 * Helpers for building Node trees. One appends a list of nodes to a parent. The other two describe
 * a Date as a timestamp element with one child per calendar field, either as an XML string or as a
 * Node tree that uses the same tag names in the same order.
 */
package com.renrevia.util.xml;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NodeUtils  {

  /**
   * Implement logic to add subnodes to a node
   * @param parentNode Node
   * @param childrenNodes List
   */
  public static void addChildren(Node parentNode, List childrenNodes) {
    // A null or empty list adds nothing; otherwise each element must be a Node and is added in
    // list order.
    if (childrenNodes==null || childrenNodes.isEmpty()) {
      return;
    }
    int size = childrenNodes.size();
    for (int i=0; i<size; i++) {
      Node child = (Node) childrenNodes.get(i);
      parentNode.addChild(child);
    }
  }

  /**
   *  Generate an xml string containing date information.
   *  @return The timestamp XML as a string.
   */
  public static final String generateDateXML(Date d) {
    // getInstance uses the default time zone, so the same Date can give different fields on
    // machines set to different zones.
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);

    int date = cal.get(Calendar.DATE);
    // Calendar.MONTH counts from zero, so March is written as 2 and December as 11.
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    // HOUR_OF_DAY gives 24-hour values, so 2 PM is written as 14.
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);
    int millisecond = cal.get(Calendar.MILLISECOND);

    //Create the Node elements
    StringBuffer sb = new StringBuffer();
    // Numbers are written without padding, so a minute of 7 becomes <minute>7</minute>; only
    // digits are inserted, so nothing needs escaping.
    sb.append("<timestamp>");
    sb.append("<date>").append(String.valueOf(date)).append("</date>");
    sb.append("<month>").append(String.valueOf(month)).append("</month>");
    sb.append("<year>").append(String.valueOf(year)).append("</year>");
    sb.append("<hour>").append(String.valueOf(hour)).append("</hour>");
    sb.append("<minute>").append(String.valueOf(minute)).append("</minute>");
    sb.append("<second>").append(String.valueOf(second)).append("</second>");
    sb.append("<millisecond>").append(String.valueOf(millisecond)).append("</millisecond>");
    sb.append("</timestamp>");
    return sb.toString();
  }

  /**
   *  Generate an xml node containing date information.
   *  The node mirrors the xml produced by generateDateXML.
   *  @return A new timestamp Node.
   */
  public static final Node generateDateNode(Date d) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    //Now create the Node objects
    Node dateNode;
    // Seven children, one per field, in the same order that generateDateXML writes them.
    ArrayList children = new ArrayList(7);
    int date = cal.get(Calendar.DATE);
    dateNode = new Node("date");
    dateNode.setText(String.valueOf(date));
    children.add(dateNode);
    // Zero-based, as in generateDateXML.
    int month = cal.get(Calendar.MONTH);
    Node monthElement = new Node("month");
    monthElement.setText(String.valueOf(month));
    children.add(monthElement);
    int year = cal.get(Calendar.YEAR);
    Node yearElement = new Node("year");
    yearElement.setText(String.valueOf(year));
    children.add(yearElement);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    Node hourElement = new Node("hour");
    hourElement.setText(String.valueOf(hour));
    children.add(hourElement);
    int minute = cal.get(Calendar.MINUTE);
    Node minuteElement = new Node("minute");
    minuteElement.setText(String.valueOf(minute));
    children.add(minuteElement);
    int second = cal.get(Calendar.SECOND);
    Node secondElement = new Node("second");
    secondElement.setText(String.valueOf(second));
    children.add(secondElement);
    int millisecond = cal.get(Calendar.MILLISECOND);
    Node millisElement = new Node("millisecond");
    millisElement.setText(String.valueOf(millisecond));
    children.add(millisElement);

    return new Node("timestamp",children);
  }
}
