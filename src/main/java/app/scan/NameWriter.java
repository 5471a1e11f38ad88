package app.scan;

import app.scan.cmh;

public interface NameWriter {
    /**
     * Writes the name held for index through writer. The valid index range depends on the
     * implementation.
     */
    void write(cmh writer, int index);
}
