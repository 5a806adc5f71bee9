package com.renrevia.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrevia.infra.ExampleInstallation;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * A number column with auto units is shown in the largest unit of config possibleDecimalUnits
 * that its smallest value reaches.
 */
public class StructuredResultUnitsTest {

    @Test
    public void columnsOfThousandsAndMoreGetTheirUnit() throws Exception {
        ExampleInstallation.use();
        // 1500 reaches a thousand but not a million. format takes both BigDecimal and Long.
        assertEquals("1.5 thousand", StructuredResult.getDefaultDecimalUnit(1500).format(new BigDecimal("1500.00")));
        assertEquals("2.5 million", StructuredResult.getDefaultDecimalUnit(2500000).format(Long.valueOf(2500000)));
        // 999 reaches no unit, so there is no default unit.
        assertNull(StructuredResult.getDefaultDecimalUnit(999));
    }
}
