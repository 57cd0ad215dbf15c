/*
 * Checks AudioPolicy.measured on loudness JSON: an input_i of -inf with a true peak below zero
 * reads as silent, while a finite loudness with full figures does not.
 */
package hu.landalio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioRulesTest {
    @Test
    public void unmeasurableLoudnessWithAnyPeakBelowZeroIsSilent() throws Exception {
        assertTrue(AudioPolicy.measured("{\"input_i\":\"-inf\",\"input_tp\":\"-130.85\"}").silent);
        assertFalse(AudioPolicy.measured("{\"input_i\":\"-20.1\",\"input_tp\":\"-3.2\",\"input_lra\":\"4.0\","
                + "\"input_thresh\":\"-30.5\",\"target_offset\":\"0.4\"}").silent);
    }
}
