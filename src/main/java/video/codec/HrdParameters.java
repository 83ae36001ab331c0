/*
 * Mutable holder of HRD settings whose public fields are filled by other code. toString prints
 * each field under its snake_case syntax-element name, and prints arrays through Arrays.toString,
 * which shows null for an array never assigned.
 */
package video.codec;

import java.util.Arrays;

public class HrdParameters {
  public int cpbCntMinus1;
  public int bitRateScale;
  public int cpbSizeScale;
  public int[] bitRateValueMinus1;
  public int[] cpbSizeValueMinus1;
  public boolean[] cbrFlags;
  public int initialCpbRemovalDelayLengthMinus1;
  public int cpbRemovalDelayLengthMinus1;
  public int dpbOutputDelayLengthMinus1;
  public int timeOffsetLength;

  @Override
  public String toString() {
    return "HRDParameters{" +
      "cpb_cnt_minus1=" + cpbCntMinus1 +
      ", bit_rate_scale=" + bitRateScale +
      ", cpb_size_scale=" + cpbSizeScale +
      ", bit_rate_value_minus1=" + Arrays.toString(bitRateValueMinus1) +
      ", cpb_size_value_minus1=" + Arrays.toString(cpbSizeValueMinus1) +
      ", cbr_flag=" + Arrays.toString(cbrFlags) +
      ", initial_cpb_removal_delay_length_minus1=" + initialCpbRemovalDelayLengthMinus1 +
      ", cpb_removal_delay_length_minus1=" + cpbRemovalDelayLengthMinus1 +
      ", dpb_output_delay_length_minus1=" + dpbOutputDelayLengthMinus1 +
      ", time_offset_length=" + timeOffsetLength +
      '}';
  }
}
