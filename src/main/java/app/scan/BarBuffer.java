/*
 * Turns SumEntry values into vertical bar rectangles in the inherited buffer, four floats per bar
 * (left, top, right, bottom). feed reads bar space, start offset and inversion, so set them first.
 * It scales bars with the phases from ChartBuffer and resets the index at the end, so each feed
 * overwrites from slot 0.
 */
package app.scan;

import java.util.List;

public class BarBuffer extends ChartBuffer<SumEntry> {
    protected float barSpace = 0.0F;
    protected float groupSpace = 0.0F;
    protected int startOffset = 0;
    protected int dataSetCount = 1;
    protected boolean inverted = false;

    public BarBuffer(int size, float space, int dataSetCount) {
        super(size);
        this.groupSpace = space;
        this.dataSetCount = dataSetCount;
    }

    public final void setBarSpace(float barSpace) {
        this.barSpace = barSpace;
    }

    public final void setStartOffset(int startIndex) {
        this.startOffset = startIndex;
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    protected final void addBar(float left, float top, float right, float bottom) {
        this.buffer[this.index++] = left;
        this.buffer[this.index++] = top;
        this.buffer[this.index++] = right;
        this.buffer[this.index++] = bottom;
    }

    public void feed(List<SumEntry> data) {
        float size = phaseX * (float) data.size();
        int dataSetOffset = dataSetCount - 1;
        float barSpaceHalf = this.barSpace / 2.0F;
        float groupSpaceHalf = groupSpace / 2.0F;
        float bottom;
        float top;
        float left;
        float right;

        // size can be fractional: phaseX 0.5 with five entries gives 2.5, so bars 0 to 2 are
        // written. The buffer needs four floats per bar written.
        for (int i = 0; i < size; ++i) {
            SumEntry e = data.get(i);
            // Places each group after the earlier groups: one slot per data set plus the group
            // gap. Example: xIndex 2, three data sets, startOffset 1 and groupSpace 0.5 give 2 + 4
            // + 1 + 1.0 + 0.25 = 8.25; with barSpace 0.2 the bar spans 7.85 to 8.65.
            float x = e.xIndex + e.xIndex * dataSetOffset + startOffset + groupSpace * e.xIndex + groupSpaceHalf;
            float y = e.getSum();
            left = x - 0.5F + barSpaceHalf;
            right = x + 0.5F - barSpaceHalf;
            if (this.inverted) {
                bottom = y >= 0.0F ? y : 0.0F;
                top = y <= 0.0F ? y : 0.0F;
            } else {
                top = y >= 0.0F ? y : 0.0F;
                bottom = y <= 0.0F ? y : 0.0F;
            }

            // Only the edge away from zero is scaled by phaseY, so the bar shrinks toward the zero
            // line.
            if (top > 0.0F) {
                top = top * phaseY;
            } else {
                bottom = bottom * phaseY;
            }
            this.addBar(left, top, right, bottom);
        }

        this.reset();
    }
}
