/*
 * Yields indices from mid stepping downward, then continues upward once below min. With mid 2, min
 * 0 and max 4, next() gives 2, 1, 0, 3, 4 and then -1.
 */
package com.zalrator.vocodelibrary.utilities;

import java.util.Arrays;

public class RightLeftIndex {

	int mid, max, min;
	
	int idx;

	public RightLeftIndex(int start, int min, int max) {
		this.mid = start;
		this.max = max;
		this.min = min;
		this.idx = 0;
	}

	public RightLeftIndex(int[] values, int preferredValue, int maxValue) {
		this.min = 0;
		max = values.length - 1;
		idx = 0;
		// binarySearch needs values sorted ascending. When the preferred value is missing or
		// exceeds maxValue, mid falls to the highest index whose value is at most maxValue.
		int preferred = Arrays.binarySearch(values, preferredValue);
		if (preferred >= 0 && values[preferred] <= maxValue) {
			mid = preferred;
		} else {
			// Find the last index whose value does not exceed maxValue.
			int i = values.length - 1;
			for (; i >= 0 && values[i] > maxValue; i--) {
			}
			mid = i;
		}
	}

	public boolean hasMore() {
		return idx <= max;
	}

	public int next() {

		if (idx > max) {
			return -1;
		} else {
			int ret = mid - idx;
			if (ret < min) {
				ret = min + idx;
			}
			idx++;

			return ret;
		}
	}

}
