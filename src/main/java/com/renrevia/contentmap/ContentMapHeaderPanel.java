package com.renrevia.contentmap;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.Palette;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.PopupFactory;

// generates header panel for content map
public final class ContentMapHeaderPanel extends JPanel {
   private static final long serialVersionUID = 1L;

   /**
    * Holds the most recently constructed panel; the constructor overwrites it, so with several
    * panels only the last one is reachable through getInstance().
    */
   private static ContentMapHeaderPanel sContentMapHeaderPanel = null;
   public static ContentMapHeaderPanel getInstance() {
      return sContentMapHeaderPanel;
   }

   /**
    * Every map gets at least this many columns even when its tree is shallower; the same
    * max(treeDepth, 7) rule is repeated in paint, drawMapHeader and getPreferredSize and must stay
    * identical in all three.
    */
   private static final int MINIMUM_COLUMNS = 7;
   /**
    * Used only for the preferred size; paint sizes columns from the actual viewport width instead,
    * with a floor of 10.
    */
   private static final int MINIMUM_COLUMN_WIDTH = 20;

   static PopupFactory sPopups = PopupFactory.getSharedInstance();

   private List mMaps = null;
   private int mIntervalWidth = 25;
   private int mColWidth = 0;
   private int mMapCount = 0;
   private MapsInfo mMapsInfo = null;

   public ContentMapHeaderPanel() {
      sContentMapHeaderPanel = this;
      setMinimumSize(new Dimension(10, MapInfo.MAP_TITLE_HEIGHT));
   }

   /**
    * Caches the map list, count and interval width from pMapsInfo, so a later change inside
    * pMapsInfo is seen only after setMaps is called again.
    */
   public void setMaps(MapsInfo pMapsInfo) {
      mMapsInfo = pMapsInfo;
      mMaps = pMapsInfo.getMaps();
      mMapCount = pMapsInfo.getMapCount();
      mIntervalWidth = mMapsInfo.getIntervalWidth();
      repaint();
   }

   public void refresh() {
      repaint();
   }

   public void paint(Graphics pGraphics) {
      if (mMaps == null) {
         return;
      }

      // Sets font
      pGraphics.setFont(Kit.PLAIN_FONT_12);

      // Finds the current bounds and position
      // If the parent is a viewport, make the painting canvas the same size as it
      // (scrollpane will take care of giving it the appropriate scrollbars)
      // if not, just make canvas the size of its container

      Dimension viewportSize = null;
      // Sizing follows the viewport of the content map panel, not this header's own parent, so the
      // header columns line up with the map body below it.
      Container parent = ContentMapPanel.getInstance().getParent();
      int mapsWidth = 0;

      if (parent != null && parent instanceof JViewport) {

         // get width of viewport plus the width of the scrollpane
         // scroller (if there is one)

         JViewport viewport = (JViewport) parent;
         viewportSize = viewport.getSize();
         mapsWidth = viewportSize.width;
         // Assumes a viewport's parent is always a JScrollPane; any other parent makes this cast
         // throw.
         JScrollPane scrollPane = (JScrollPane) viewport.getParent();
         JScrollBar vScroller = scrollPane.getVerticalScrollBar();
         if (vScroller != null) {
            // Widens by the vertical scrollbar plus 2 so the header also covers the strip above
            // the body's scrollbar.
            viewportSize.width += (vScroller.getSize().width + 2);
         } else {
            viewportSize.width += 2;
         }
      }
      else {
         viewportSize = getSize();
         mapsWidth = viewportSize.width;
      }

      // calculate minimum column width based on column count and interval width
      int totalColumns = 1;
      // Intervals sit only between maps, so n maps have n - 1 gaps; with zero maps this becomes -1
      // and adds one interval width back.
      int intervalCount = mMapCount - 1;
      int minColumnWidth = 10;
      MapInfo map = null;
      Iterator i = mMaps.iterator();
      while (i.hasNext()) {
         map = (MapInfo) i.next();

         // each map has a minimum of 7 columns
         int treeDepth = map.getTreeDepth();
         totalColumns += (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
      }

      // distribute the width left after the intervals evenly among all columns
      int columnWidth = (mapsWidth - (intervalCount * mIntervalWidth)) / totalColumns;

      if (columnWidth < minColumnWidth) {
         columnWidth = minColumnWidth;
      }

      mColWidth = columnWidth;
      // Published to MapsInfo so the body panel can draw its columns with the same width as the
      // header.
      mMapsInfo.setColumnWidth(columnWidth);

      // calculate minimum canvas width based on column count
      boolean resizeCanvas = false;
      int minCanvasWidth = (totalColumns * mColWidth) + (intervalCount * mIntervalWidth);

      int minCanvasHeight = MapInfo.MAP_TITLE_HEIGHT;
      Dimension canvasSize = getSize();

      // Grows the canvas when the columns no longer fit, so the scroll pane shows a horizontal
      // scrollbar; otherwise it shrinks or grows back to the viewport width.
      if (canvasSize.width < minCanvasWidth) {
         canvasSize.width = minCanvasWidth;
         resizeCanvas = true;
      } else if (canvasSize.width > minCanvasWidth && canvasSize.width != viewportSize.width) {
         canvasSize.width = viewportSize.width;
         resizeCanvas = true;
      }

      if (canvasSize.height < minCanvasHeight){
         canvasSize.height = minCanvasHeight;
         resizeCanvas = true;
      }

      if (resizeCanvas) {
         setSize(canvasSize);
         setPreferredSize(canvasSize);
      }

      // Black fill is needed because titles are drawn in white; with no maps the panel is left
      // plain white.
      Color bgColor = mMaps.size() > 0 ? Color.black : Color.white;
      pGraphics.setColor(bgColor);
      pGraphics.fillRect(0, 0, canvasSize.width, canvasSize.height);

      // Now go through the maps and paint each one
      Point origin = new Point(0, 0);
      i = mMaps.iterator();
      while (i.hasNext()) {
         map = (MapInfo) i.next();
         // Start and end x are recorded on each map here and later used by findMapAtPoint for hit
         // testing.
         map.setStartX(origin.x);

         // each map has a minimum of 7 columns
         int treeDepth = map.getTreeDepth();
         int columns = (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
         map.setEndX(origin.x + columns * mColWidth);

         origin = drawMapHeader(map, origin, pGraphics);
      }
   }

   /**
    * Draws one map's name, document count and type marker centred over its columns, and returns
    * where the next map starts: this map's width plus one interval; returns null when pMap is
    * null.
    */
   private Point drawMapHeader(MapInfo pMap, Point pOrigin, Graphics pGraphics) {
      Point nextOrigin = null;

      if (pMap != null) {
         FontMetrics fontMetrics = pGraphics.getFontMetrics();

         String mapName = pMap.getName();
         int displayCount = pMap.getDisplayCount();
         int docCount = pMap.getDocCount();
         
         String docCountText;
         // Shows "(n)" when every document is displayed, otherwise "(shown / total)".
         if (displayCount == docCount){
            docCountText = "(" + docCount + ")";
         } else {
            docCountText = "(" + displayCount + " / " + docCount + ")";
         }

         int nameWidth = fontMetrics.stringWidth(mapName);
         int countWidth = fontMetrics.stringWidth(docCountText);

         // each map has a minimum of 7 columns
         int treeDepth = pMap.getTreeDepth();
         int columns = (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
         int mapWidth = columns * mColWidth;

         pGraphics.setColor(Color.white);

         // draw map name
         int x = pOrigin.x + ((mapWidth / 2) - (nameWidth / 2));
         int y = 13;
         pGraphics.drawString(mapName, x, y);

         // draw doc count
         x = pOrigin.x + ((mapWidth / 2) - (countWidth / 2));
         // Keeps at least 13 pixels on the left so the 9-pixel circle drawn 13 pixels before the
         // count text is not clipped.
         if (x - 13 < 0){
            x = 13;
         }
         y = y + 17;
         pGraphics.drawString(docCountText, x, y);

         // draw color circle
         x = x - 13;
         y = y - 9;
         CollectionIdCard idCard = pMap.getIdCard();
         int collectionType = idCard.getTypeID();
         // Type IDs 0 to 4 match the source type codes assigned in DBKit.getSourceType; any other
         // ID, such as the default 5, uses palette colour 0.
         if (collectionType == CollectionIdCard.FILE_TYPE){
            pGraphics.setColor(Palette.getColor(22));
         } else if (collectionType == CollectionIdCard.HTTP_TYPE){
            pGraphics.setColor(Palette.getColor(21));
         } else if (collectionType == CollectionIdCard.IM_TYPE){
            pGraphics.setColor(Palette.getColor(19));
         } else if (collectionType == CollectionIdCard.SIEBEL_TYPE){
            pGraphics.setColor(Palette.getColor(2));
         } else if (collectionType == CollectionIdCard.DATABASE_TYPE) {
            pGraphics.setColor(Palette.getColor(11));
         } else {
            pGraphics.setColor(Palette.getColor(0));
         }
         pGraphics.fillOval(x, y, 9, 9);

         nextOrigin = new Point(pOrigin);
         nextOrigin.x += ((columns * mColWidth) + mIntervalWidth);
      }

      return nextOrigin;
   }

   private MapInfo findMapAtPoint(Point pPoint) {
      MapInfo foundMap = null;
      // Before the first paint mColWidth is 0, so no map can be found.
      if (mMaps != null && pPoint != null && mColWidth > 0) {

         MapInfo map = null;
         Iterator i = mMaps.iterator();
         // Relies on maps being stored in increasing x order, so the scan stops at the first map
         // that starts right of the point.
         while (i.hasNext() && pPoint.x >= (map = (MapInfo) i.next()).getStartX()) {
            if (pPoint.x >= map.getStartX() && pPoint.x <= map.getEndX()) {
               foundMap = map;
               break;
            }
         }
      }
      return foundMap;
   }

   public Dimension getPreferredSize() {

     // give the java.awt.ScrollPane a viable preferredSize
     if (mMaps != null && mMaps.size() > 0) {

        // calculate minimum column width based on column count and interval width
        int totalColumns = 1;
        int intervalCount = mMapCount - 1;
        MapInfo map = null;
        Iterator i = mMaps.iterator();
        while (i.hasNext()) {
           map = (MapInfo) i.next();

           // each map has a minimum of 7 columns
           int treeDepth = map.getTreeDepth();
           totalColumns += (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
        }

        // calculate minimum canvas width based on column count
        int minCanvasWidth = (totalColumns * MINIMUM_COLUMN_WIDTH) + (intervalCount * mIntervalWidth);

        Dimension preferredSize = new Dimension(minCanvasWidth, MapInfo.MAP_TITLE_HEIGHT);
        // Sets the size as a side effect as well as returning it.
        setSize(preferredSize);
        return preferredSize;
     }
     else {
        // A 1 by 1 size stands in when no maps are loaded yet.
        return new Dimension(1, 1);
     }
   }
}
