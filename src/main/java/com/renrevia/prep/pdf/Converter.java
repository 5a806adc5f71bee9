package com.renrevia.prep.pdf;

/**
 * IQXML Converter which converts PDF to IQXML.
 */
public class Converter extends FLEXIONConverter {
    
}
