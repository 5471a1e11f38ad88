/*
 * Base for buffers that fill a fixed-size float array; index marks the next free slot and the
 * phases scale what subclasses write.
 */
package app.scan;

public abstract class ChartBuffer<T> {
    protected int index = 0;
    public final float[] buffer;
    protected float phaseX = 1.0F;
    protected float phaseY = 1.0F;

    public ChartBuffer(int size) {
        this.index = 0;
        this.buffer = new float[size];
    }

    public final void reset() {
        this.index = 0;
    }

    public final void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }
}
