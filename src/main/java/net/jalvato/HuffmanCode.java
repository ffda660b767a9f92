package net.jalvato;

import eu.cyvevan.matyibase.MT;

/**
 * Huffman kódolás szöveges fa leírással
 */
public class HuffmanCode {
    private static final String TAG = "MatyiHuff";

    // input is an array of frequencies, indexed by character.
    private static HuffmanTree buildTree(int[] charFreqs) {
        PriorityFifo<HuffmanTree> trees = new PriorityFifo<HuffmanTree>();
        for (int i = 0; i < charFreqs.length; i++) {			// kicsi az index, ezzel nem kell vesződni.
            if (charFreqs[i] > 0) {								// ezek vagy szerepelnek vagy nem.
            	HuffmanLeaf huffmanLeaf = new HuffmanLeaf(charFreqs[i], (char)i);
            	trees.offer(huffmanLeaf);		// beletesszük a prioritási sorba
            }
        }
        // An empty input has no tree at all, so it is rejected instead of returning null.
        if (trees.size()==0) throw new RuntimeException("HuffmenTree.buildTree trees.size:"+trees.size());

        // Repeatedly merges the two lowest-frequency trees until one root remains; the queue order
        // decides which is left and right.
        while (trees.size() > 1) {
            // a 2 egymás utáni ( legkisebb freköv értékű) összevonása
            HuffmanTree a = trees.poll();
            HuffmanTree b = trees.poll();
            trees.offer(new HuffmanNode(a, b));
        }
        return trees.poll();
    }

    // recursive method to encode a given tree into the encoder array
    private static void buildEncoder(HuffmanTree tree, StringBuilder prefix, String[] p_encoder) {
        if (tree == null) throw new RuntimeException("HuffmenTree.buildEncoder tree:"+tree);

        if (tree instanceof HuffmanLeaf) {								    // Stoppoló
        	HuffmanLeaf leaf = (HuffmanLeaf)tree;
            // A tree with a single leaf gives that character an empty code.
            p_encoder[leaf.value] = prefix.toString();
        } else if (tree instanceof HuffmanNode) {
            HuffmanNode node = (HuffmanNode)tree;
            // traverse left
            prefix.append('0');
            buildEncoder(node.left, prefix, p_encoder);
            // The prefix builder is shared across the recursion, so each appended bit is removed
            // after its subtree.
            prefix.deleteCharAt(prefix.length()-1);
            // traverse right
            prefix.append('1');
            buildEncoder(node.right, prefix, p_encoder);
            prefix.deleteCharAt(prefix.length()-1);
        }
    }
    
	// Returns the first decoded character or throws on invalid input
	private static char decode(HuffmanTree tree, StringBuilder p_sb) {
		if (tree == null) throw new RuntimeException("HuffmenTree.decode tree:"+tree);
		final char value;
		if (tree instanceof HuffmanLeaf) {
			HuffmanLeaf leaf = (HuffmanLeaf) tree;
			value = leaf.value;
		} else if (tree instanceof HuffmanNode) {
			HuffmanNode node = (HuffmanNode) tree;
			// Consumes one bit per step; running out of bits before a leaf throws from charAt.
			char c = p_sb.charAt(0);
			p_sb.deleteCharAt(0);
			if (c=='0') {
				// Left Child
				value = decode(node.left, p_sb);
			} else if (c=='1') {
				// Right Child
				value = decode(node.right, p_sb);
			} else {
				throw new RuntimeException("Huffman.decode() invalid character:'"+c+"'");
			}
		} else {
			throw new RuntimeException("Huffman.decode() invalid tree node:"+tree);
		}
		return value;
	}
	
    // input is a char array, output is the built tree
    private static HuffmanTree buildTree(char[] p_str) {
        int[] charFreqs = new int[256];
        for (int i=0; i<p_str.length; i++) {
        	char c = p_str[i];
		    // Only characters 0 to 255 fit the frequency table.
		    if (c<0 || c>255) throw new RuntimeException("Huffmann.builTree("+p_str.toString()+") invalid character:'"+c+"'");
		    charFreqs[c]++;
        }
        return buildTree(charFreqs);
    }
    
    // fa kiírása a logba
    public static void test (String p_tree, String p_sample) {
    	MT.d(TAG, "test("+p_tree+","+p_sample+")");
    	HuffmanTree tree = parseTree(new StringBuilder(p_tree));
        StringBuilder sb = new StringBuilder();
    	tree.dumpTo(sb);
    	MT.d(TAG, "Tree:"+sb.toString());
    }


    // sample-ből épített fa kiírása a logba
    public static void dumpTree (String p_sample) {
    	MT.d(TAG, "dumpTree("+p_sample+")");
    	HuffmanTree tree = buildTree(p_sample.toCharArray());
        StringBuilder sb = new StringBuilder();
        tree.dumpTo(sb);
    	MT.d(TAG, "A:"+sb.toString());
    	parseTree(sb).dumpTo(sb);
    	MT.d(TAG, "B:"+sb.toString());
    }
    
    /**
     * Fa értelmezése. Nem túl tökmegbízható...
     * @param p_sb	 StringBuilder, amiből a fa karaktereit kiveszi
     * @return HuffmanTree a beolvasott részfa 
     */
    private static HuffmanTree parseTree (StringBuilder p_sb) {
    	char v = p_sb.charAt(0);
    	p_sb.deleteCharAt(0);
    	// The format is preorder: '_' is an inner node followed by its left and right subtrees,
    	// any other character is a leaf. Frequencies are not kept, so parsed leaves get 0.
    	return v=='_' ? new HuffmanNode(parseTree(p_sb), parseTree(p_sb)) : new HuffmanLeaf(0, v);
    }
    
    /**
     * Bináris kompresszió sample-re
     * @param p_tree a fa szöveges formája, a formáz a Tree.dumpTo szerinti
     * @param p_data a tömörítendő szöveg
     * @return byte[], a bitfolyam bájtosítva, or null if p_data has a character that the tree has no code for
     */
    public static byte[] compressBinary(String p_tree, String p_data) {
        HuffmanTree tree = parseTree(new StringBuilder(p_tree));

        String[] encoder = new String[256];	
        buildEncoder(tree, new StringBuilder(), encoder);
        
        StringBuilder sb = new StringBuilder();
        char[] chars = p_data.toCharArray();
		for (int i=0; i<chars.length; i++) {
			char ch = chars[i];
			// A character without a code in the tree can't be compressed: the result is null.
			if (ch>255 || encoder[ch]==null) return null;
			sb.append(encoder[ch]);
        }
        String compressed = sb.toString();
        
        // Bitfolyam bájtosítása! Előtte az első 3 bit a kitöltés mérete
		int w = (compressed.replace(" ","").length()+3) % 8;
		int padding = 0;
		if (w>0) padding = 8-w;
		if (padding>0) compressed += "00000000".substring(0, padding);
		String paddingS = "";
		// Writes the padding count (0 to 7) as three bits, most significant first.
		for (int i=0; i<3; i++) {				// padding bitjei
			paddingS += (padding&4)>0 ? "1" : "0";
			padding <<= 1;
		}
		// paddingS az elejére kerül
		char[] compressedBits = (paddingS+compressed).replace(" ","").toCharArray();
		int bits = 0;
		byte currentByte = 0;
		byte[] outBytes = new byte[(compressedBits.length)/8];
		int outP = 0;
		for (int i=0; i<compressedBits.length; i++) {
			char bit = compressedBits[i];
			currentByte = (byte) ((currentByte<<1) + (bit=='1' ? 1 : 0));
			bits ++;
			if (bits==8) {
				outBytes[outP++] = currentByte;
				bits = 0;
				currentByte = 0;
			}
		}
		// After padding the bit count is always a multiple of 8, so leftover bits or a short array
		// mean inconsistent input.
		if (bits!=0 || outP!=outBytes.length) throw new RuntimeException("Huffman.compressBinary("+p_data+") remaining bits:"+bits+" or outP!=length:"+outP+"="+outBytes.length+" how?");
		return outBytes;
    }
    
    public static String decompressBinary (String p_tree, byte[] p_data) {
        HuffmanTree tree = parseTree(new StringBuilder(p_tree));
        
        StringBuilder compressedBits = new StringBuilder(p_data.length*8);
		int bits = 0;
        for (int i=0; i<p_data.length; i++) {
				byte currentByte = p_data[i];
				for (int j=0; j<8; j++) {
					// Bits are read most significant first, matching the order compressBinary
					// writes them.
					compressedBits.append((currentByte&0x80)>0 ? '1' : '0');	// bitek kiolvasása a bejövő byte-okból
    				currentByte <<= 1;
					bits ++;
				}
        }
        int padding = 0;
		for (int i=0; i<3; i++) {			// a padding mérete
			padding = (padding<<1) + (compressedBits.charAt(i)=='1' ? 1 : 0);
		}
		// Skips the 3 header bits and drops the trailing padding bits given by them.
		String compressed = compressedBits.toString().substring(3,bits-padding);	// levágjuk a paddinget is
		
		StringBuilder comp = new StringBuilder(compressed);
        StringBuilder sb = new StringBuilder();
		while (comp.length()>0) {
			char c = decode(tree, comp);
	        sb.append(c);
		}
		return sb.toString();
    }
    

}
