/*
 * A Huffman tree leaf that holds one character and its frequency; in the text tree form it appears
 * as that bare character.
 */
package net.jalvato;

class HuffmanLeaf extends HuffmanTree {
	public final char value; // the character this leaf represents

	public HuffmanLeaf(int freq, char val) {
		super(freq);
		value = val;
	}
	public String getName () { return ""+value; }
	public String describe () { return "Leaf:"+value+" ("+frequency+")"; }
	public void dumpTo (StringBuilder p_sb) {
		// A '_' marks an internal node in the text form, so a leaf holding '_' could not be read
		// back as a leaf.
		if (value=='_') throw new RuntimeException("HuffmanLeaf.dumpT() dumpNodeChar value:"+value);
		p_sb.append(value);
	}

}
