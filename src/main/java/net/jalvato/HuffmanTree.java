package net.jalvato;

/**
 * A Huffman tree: a leaf or an inner node, ordered by frequency so that PriorityFifo hands out the
 * rarest first.
 */
abstract class HuffmanTree implements Comparable<HuffmanTree> {
	public final int frequency; // the frequency of this tree

	public HuffmanTree(int freq) {
		frequency = freq;
	}

	public abstract String getName();

	public abstract void dumpTo(StringBuilder p_sb);

	public int compareTo(HuffmanTree p_tree) {
		// Compares frequency only, so trees of equal frequency tie at 0.
		return Integer.compare(frequency, p_tree.frequency);
	}
}
