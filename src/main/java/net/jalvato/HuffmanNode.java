/*
 * An internal Huffman node whose frequency is the sum of its two subtrees' frequencies, as made
 * when two trees are merged.
 */
package net.jalvato;

class HuffmanNode extends HuffmanTree {
	public final HuffmanTree left, right; // subtrees

	public HuffmanNode(HuffmanTree l, HuffmanTree r) {
		super(l.frequency + r.frequency);
		left = l;
		right = r;
	}
	public String getName () { return left.getName()+right.getName(); }
	public String describe () { return "Node:"+getName()+" ("+frequency+")"; }
	/**
	 * Writes the subtree in prefix order, '_' first, then left, then right: a node over leaves a
	 * and b dumps as "_ab".
	 */
	public void dumpTo (StringBuilder p_sb) { p_sb.append('_'); left.dumpTo(p_sb); right.dumpTo(p_sb); }

}
