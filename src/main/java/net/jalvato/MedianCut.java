/*
 * Builds a histogram of distinct RGB colours, then repeatedly splits the box with the widest
 * single-channel range at its pixel-weighted median. Splitting stops once the palette size is
 * reached or no box holds two colours. Each box becomes the count-weighted average of its colours.
 * Box reads the outer instance's colors and counts arrays through indexes.
 */
package net.jalvato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Median cut colour quantiser: reduces the pixels' colours to a palette of at most the asked
 * number of opaque colours, most used first.
 */
class MedianCut {
	private final int[] colors; // distinct RGB values
	private final int[] counts; // how many pixels have each

	MedianCut(int[] p_pixels) {
		Map<Integer, Integer> histogram = new HashMap<Integer, Integer>();
		for (int pixel : p_pixels) {
			// Alpha is masked off, so one colour at different transparencies is counted as a
			// single entry.
			int rgb = pixel & 0xffffff;
			Integer n = histogram.get(rgb);
			histogram.put(rgb, n == null ? 1 : n + 1);
		}
		colors = new int[histogram.size()];
		counts = new int[histogram.size()];
		int i = 0;
		for (Map.Entry<Integer, Integer> entry : histogram.entrySet()) {
			colors[i] = entry.getKey();
			counts[i++] = entry.getValue();
		}
	}

	private class Box {
		final Integer[] members; // indexes into colors
		int axisShift, range;

		Box(Integer[] p_members) {
			members = p_members;
			// Shifts 0, 8 and 16 are blue, green and red; since >= lets a later channel win a tie,
			// equal ranges pick red.
			for (int shift = 0; shift <= 16; shift += 8) {
				int min = 255, max = 0;
				for (int m : members) {
					int c = (colors[m] >> shift) & 0xff;
					min = Math.min(min, c);
					max = Math.max(max, c);
				}
				if (max - min >= range) {
					range = max - min;
					axisShift = shift;
				}
			}
		}

		int pixelCount() {
			int n = 0;
			for (int m : members) n += counts[m];
			return n;
		}

		// splits at the pixel-weighted median of the widest channel
		Box[] split() {
			Arrays.sort(members, (a, b) -> ((colors[a] >> axisShift) & 0xff) - ((colors[b] >> axisShift) & 0xff));
			// Counts are added in channel order until half the pixels are reached. The loop stops
			// before the last member and cut starts at 1, so both halves are non-empty. With
			// counts 5,1,1,1 half is 4, and the first member alone reaches it, giving cut=1.
			int half = pixelCount() / 2, n = 0, cut = 1;
			for (int i = 0; i < members.length - 1; i++) {
				n += counts[members[i]];
				cut = i + 1;
				if (n >= half) break;
			}
			return new Box[] { new Box(Arrays.copyOfRange(members, 0, cut)),
					new Box(Arrays.copyOfRange(members, cut, members.length)) };
		}

		int average() {
			long r = 0, g = 0, b = 0, n = pixelCount();
			for (int m : members) {
				r += (long) ((colors[m] >> 16) & 0xff) * counts[m];
				g += (long) ((colors[m] >> 8) & 0xff) * counts[m];
				b += (long) (colors[m] & 0xff) * counts[m];
			}
			// (x + n/2)/n rounds to nearest: 3 pixels whose channel values sum to 5 give (5+1)/3 =
			// 2.
			return 0xff000000 | (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n);
		}
	}

	int[] convert(int p_maxColors) {
		List<Box> boxes = new ArrayList<Box>();
		// No colours, or a limit of zero or less, give an empty palette.
		if (colors.length == 0 || p_maxColors <= 0) return new int[0];
		Integer[] all = new Integer[colors.length];
		for (int i = 0; i < all.length; i++) all[i] = i;
		boxes.add(new Box(all));
		while (boxes.size() < p_maxColors) {
			Box widest = null;
			for (Box box : boxes) {
				if (box.members.length > 1 && (widest == null || box.range > widest.range)) widest = box;
			}
			// Every box holds one colour, so there are fewer distinct colours than asked and the
			// palette stays smaller.
			if (widest == null) break;
			boxes.remove(widest);
			Collections.addAll(boxes, widest.split());
		}
		Collections.sort(boxes, (a, b) -> b.pixelCount() - a.pixelCount());
		int[] palette = new int[boxes.size()];
		for (int i = 0; i < palette.length; i++) palette[i] = boxes.get(i).average();
		return palette;
	}
}
