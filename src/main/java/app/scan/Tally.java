/*
 * Tallies (level, time) pairs: level zero keeps its time, -1 is only counted, and any other level
 * keeps the level itself.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

public final class Tally {
	public long count;
	public long nonZeroCount;
	public long minusOneCount;
	public List<Integer> intValues;
	public List<Long> longValues;
	
	public Tally() {
		intValues = new ArrayList<Integer>();
		longValues = new ArrayList<Long>();
	}

	public Tally(int level, long earliestTime) {
		intValues = new ArrayList<Integer>();
		longValues = new ArrayList<Long>();
		// Records the first pair at construction, so count starts at 1.
		add(level, earliestTime);
	}
	
	/**
	 * nonZeroCount includes the -1 cases, so nonZeroCount minus minusOneCount equals intValues'
	 * size.
	 */
	public final void add(int level, long earliestTime) {
		count++;
		if (level==0) {
			longValues.add(earliestTime);
		} else {
			nonZeroCount++;
			if (level==-1) {
				minusOneCount++;
			} else {
				intValues.add(level);
			}				
		}
	}

}
