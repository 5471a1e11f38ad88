/*
 * Uses the same bar layout as BarBuffer, rotated: the slot position from the shared formula
 * becomes the vertical extent and the summed value the horizontal extent.
 */
package app.scan;

import java.util.List;

public final class HorizontalBarBuffer extends BarBuffer {
    public HorizontalBarBuffer(int size, float space, int dataSetCount) {
        super(size, space, dataSetCount);
    }

    @Override
    public final void feed(List<SumEntry> data) {
        float size = phaseX * (float) data.size();
        int dataSetOffset = dataSetCount - 1;
        float barSpaceHalf = this.barSpace / 2.0F;
        float groupSpaceHalf = groupSpace / 2.0F;
        float bottom;
        float top;
        float left;
        float right;

        for (int i = 0; i < size; ++i) {
            SumEntry e = data.get(i);
            float x = e.xIndex + e.xIndex * dataSetOffset + startOffset + groupSpace * e.xIndex + groupSpaceHalf;
            float y = e.getSum();
            // top is x + 0.5 minus half the bar space, so it is numerically larger than bottom;
            // addBar still stores top second and bottom fourth.
            bottom = x - 0.5F + barSpaceHalf;
            top = x + 0.5F - barSpaceHalf;
            if (this.inverted) {
                left = y >= 0.0F ? y : 0.0F;
                right = y <= 0.0F ? y : 0.0F;
            } else {
                right = y >= 0.0F ? y : 0.0F;
                left = y <= 0.0F ? y : 0.0F;
            }

            // Only the side away from zero is scaled by phaseY. A value of 0 takes the else branch
            // and scales left, which is also 0.
            if (right > 0.0F) {
                right = right * phaseY;
            } else {
                left = left * phaseY;
            }
            this.addBar(left, top, right, bottom);
        }

        this.reset();
    }

}
