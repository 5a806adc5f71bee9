package com.renrevia.workbench.language;

import com.renrevia.infra.RenreviaException;

/**
 * Carries either a message or a wrapped cause through to RenreviaException.
 */
public class MissingDataException extends RenreviaException
{
   private static final String version = "$Revision: 1.8 $";
   public MissingDataException(String m) {super( m);}
   public MissingDataException(Throwable t) {super(t);}

}
