/*
 * Scored range used to highlight matches in an excerpt, carrying a flag for whether the range is a
 * direct match.
 */
package com.renrevia.excerpt;

import com.renrevia.match.Range;
import com.renrevia.match.SimpleScoredRange;

/**
* Used for highlighting matches in an excerpt
*/
public class HighlightScoredRange extends SimpleScoredRange
{

   private static final long serialVersionUID = 8100L;
   private boolean directMatch;

   public HighlightScoredRange( Range sr, int rangeHighlightScore, boolean directMatch )
   {
      // Copies only the bounds of sr; the Range object itself is not kept.
      super( sr.start(), sr.end(), rangeHighlightScore );
      this.directMatch = directMatch;
   }

   public HighlightScoredRange( int start, int end, int rangeHighlightScore, boolean directMatch )
   {
      super( start, end, rangeHighlightScore );
      this.directMatch = directMatch;
   }

   public boolean directMatch()
   {
      return directMatch;
   }
}
