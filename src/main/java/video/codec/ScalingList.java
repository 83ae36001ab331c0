/*
 * Decodes a scaling list of the given size from signed deltas; once an entry computes to zero, no
 * more deltas are read and later entries repeat the last one.
 */
package video.codec;

import java.io.IOException;
import java.util.Arrays;

import org.mp4parser.muxer.tracks.h264.parsing.read.CAVLCReader;

public class ScalingList {
  public int[] scalingList;
  public boolean useDefault;

  public static ScalingList parse(CAVLCReader reader, int sizeOfScalingList) throws IOException {
    ScalingList list = new ScalingList();
    list.scalingList = new int[sizeOfScalingList];

    int lastScale = 8;
    int nextScale = 8;
    for (int j = 0; j < sizeOfScalingList; j++) {
      if (nextScale != 0) {
        // Adding 256 keeps the sum non-negative before the modulo: with lastScale 8 and delta -3
        // the entry is (8 - 3 + 256) % 256 = 5, while a delta of -8 gives 0 and stops further
        // reads.
        nextScale = (lastScale + reader.readSE("deltaScale") + 256) % 256;
        // True only when the first value is zero, in which case every entry stays 8.
        list.useDefault = (j == 0 && nextScale == 0);
      }
      list.scalingList[j] = nextScale == 0 ? lastScale : nextScale;
      lastScale = list.scalingList[j];
    }
    return list;
  }

  @Override
  public String toString() {
    return "ScalingList{" +
      "scalingList=" + Arrays.toString(scalingList) +
      ", useDefaultScalingMatrixFlag=" + useDefault +
      '}';
  }
}
