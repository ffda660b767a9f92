/*
 * Holds one grid puzzle's metadata, definition and play state, and converts it between three
 * forms: an XML "Puzzle" element (readFrom, putToElement), a compact URI whose P parameter is
 * URL-safe base64 of tagged, length-prefixed byte records (getQRURI, readFromQRUriP), and a
 * JavaScript object literal (toJS). The puzzle type, "G"/"GC" or "M", chooses the Huffman tree
 * used to compress the definition inside the URI. The saved* fields keep the last stored
 * definition, state and difficulty, and edited(), played() and willNotOverwrite() compare the live
 * values against them. Both loaders overwrite the fields first and then return puzzleIsValid,
 * which checks lengths and parses definition and state through a PuzzleLogic.
 */
package net.jalvato;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.M0;
import eu.cyvevan.matyibase.MT;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PuzzleBase {

  public static final String qr_http_prefix = "http://www.nonogram.example/p?";

  public static final String qr_uri_host = "www.nonogram.example";
  public static final String qr_uri_path = "/p";

  static final String compressPrefix = "<Puzzle";
  static final String compressPostfix = "\"/>";
  /**
   * Marks a message as encoded. encodeMessage and validateMessage look only at its first
   * character, while decodeMessage and messageIsEncoded need the whole prefix.
   */
  static final String encode_prefix = "*1";
  /**
   * Prefix put in front of the base64 text that recryptMessage produces.
   */
  static final String recrypt_prefix = "*2";

  /**
   * Negative row ids with special meanings; reset() sets rowId to -1, the same value as
   * PUZZLE_ROWID__NOTFOUND.
   */
  public static final long PUZZLE_ROWID__RANDOM_PLAY = -2;
  public static final long PUZZLE_ROWID__SWAPTMP = -3;
  public static final long PUZZLE_ROWID__ALL_TRASH = -42;

  public static final long PUZZLE_ROWID__NOTFOUND = -1;

  /**
   * When true, describe() also prints the first characters of the state, the definition and their
   * saved copies.
   */
  static boolean allEnabled=false; ////////////// debug

  public static final int DIFFICULTY_EASY = 0;
  public static final int DIFFICULTY_MEDIUM = 20;
  public static final int DIFFICULTY_HARD = 40;
  public static final int DIFFICULTY_VERYHARD = 100;
  public static final int DIFFICULTY_IMPOSSIBLE = 200;
  public static final int DIFFICULTY_HARDSOLVE_IMPOSSIBLE = 5;

  public long rowId;

  public String puzzleType;

  public String puzzleClass;

  public String name;

  public String message;
  public boolean messageRead;

  public String puzzleDef;

  public int puzzleWidth;
  public int puzzleHeight;


  /**
   * Baseline for edited(); reset() copies puzzleDef into it, and both loaders set it to "".
   */
  public String savedPuzzleDef;

  static final String AUTHOR_UNKNOWN = "";
  public String author;
  /**
   * The limits on author, category, class and message length are enforced by puzzleIsValid.
   */
  static final int MAX_AUTHOR_LENGTH = 20;

  static final int MAX_CATEGORY_LENGTH = 20;
  public String category;
  static final int MAX_CLASS_LENGTH = 2;

  static final int MAX_MESSAGE_LENGTH = 100;

  public String difficulty;
  public String hardsolve;

  public String puzzleState;
  public boolean puzzleSolved;
  public boolean puzzleSolvedEver;

  static final String TAG = "GridPuzzle";

  public String savedPuzzleState;

  public boolean puzzlePackDisabled;
  public String puzzlePack;

  public String savedDifficulty;

  public String undoBuffer;
  public String redoBuffer;

  public static final String
  _huffman_sample_JalvaTo =
      "1,1,1,1,1;2,2,2,2;3,3,3;4,4;5,5;6,6;7,7;8,8;9,9;10,11,12;"
      + "|abcdefghijklmnopqstuvwxyz"
;
  /**
   * Tree for types "G" and "GC", chosen by getHuffmanTree and handed unchanged to HuffmanCode.
   */
  public static final String huffman_tree_JalvaTo =
      "__,___6_xf__vw_eu1____452"
      + ";____c_bp3___sk_qa__tj_0"
      + "|___8_yg_7_hi___no_lm_9_zd";

  public static final String _huffman_sample_Mosaic =
      "..........;0123456789;..........;..........;0123456789;..........;..........;.........."
      + "|abcdefghijklmnopqstuvwxyz";
  /**
   * Tree for type "M"; its alphabet has no newline, so compressPuzzleDef swaps newlines for ';'
   * first.
   */
  public static final String huffman_tree_Mosaic =
      "_____7_a|__oc_ql___kb__mn4"
      + ";____8_eu_02__1_ps_9_zd"
      + "____xf_yg__tj5__6_hi_3_vw.";


  /**
   * reset() leaves every String field non-null, which puzzleIsValid relies on when it calls
   * length() on them.
   */
  public PuzzleBase() {
    reset();
  }

  public void reset() {
    rowId = -1;
    // "-" is not a handled type, so a freshly reset puzzle fails puzzleIsValid; that method skips
    // the stack trace for this value.
    puzzleType = "-";

    puzzleClass = AUTHOR_UNKNOWN;
    author = AUTHOR_UNKNOWN;
    category = AUTHOR_UNKNOWN;
    name = "";
    message = "";
    messageRead=false;

    difficulty = "";
    hardsolve = "";

    puzzleDef = "";
    puzzleState = "";
    puzzleSolved = false;
    puzzleSolvedEver = false;
    puzzlePack = "";
    puzzlePackDisabled = false;

    puzzleWidth =1;
    puzzleHeight=1;

    // Copying the live values makes edited() and played() both return false straight after a
    // reset.
    savedPuzzleDef = puzzleDef;
    savedPuzzleState = puzzleState;
    savedDifficulty = difficulty;

    undoBuffer = null;
    redoBuffer = null;
  }

  /**
   * Returns strings of 10 or more characters as their first 10 plus "...", so a 12-character value
   * becomes 13 characters; shorter strings and null come back unchanged.
   */
  String desc_str(String p_str) {
    String res = p_str;
    if (res == null) {
      res = null;
    } else {
      if (res.length() >= 10) {
        res = p_str.substring(0, 10) + "...";
      }
    }
    return res;
  }

  /**
   * Strips a leading "*1" with decodeMessage, then returns "" for an empty result, or "*2" plus
   * the base64 of the UTF-8 bytes. For example, "*1Hi" becomes "*2" followed by the base64 of
   * "Hi".
   */
  public static String recryptMessage(String p_message, String p_puzzleState) {
    String res;
    String decodedMsg = decodeMessage(p_message);
    if (M.strEq(decodedMsg, "", "")) {
      res = "";
    } else {
      byte[] bytes;
      bytes = M.UTF8Bytes(decodedMsg);
      if (bytes == null) {
        MT.e(TAG, "UTF8Bytes failed.");
        // If the bytes cannot be produced, the message is returned as it was.
        res = p_message;
      } else {
        res = recrypt_prefix +
              M.base64encode(bytes);
      }
    }
    return res;
  }

  /**
   * With p_hashState true, the object leaves out rowId, class, messageRead and the raw state, and
   * it carries the recrypted message. stateHash is null when the state is empty or has any '?';
   * otherwise it is the md5 of the state. The URI field includes name and message, but not state
   * or class.
   */
  public String toJS(boolean p_hashState) {
    return "{"+
           (p_hashState ? "" : "rowId:"+M.toJS(rowId)+",") + "\n"+
           " puzzleType:" +M.toJS(puzzleType)+
           (p_hashState ? "" : ",\n puzzleClass:" +M.toJS(puzzleClass)) + ",\n"+
           " author:" +M.toJS(author)+",\n"+
           " category:" +M.toJS(category)+",\n"+
           " name:" +    M.toJS(name)+                           ",\n" +
           " width:" +    M.toJS(puzzleWidth)+                           ",\n" +
           " height:" +    M.toJS(puzzleHeight)+                           ",\n" +
           " message:" +    M.toJS(p_hashState ? recryptMessage(message, puzzleState) : message)+
           (p_hashState ? "" : ",\n messageRead:" +M.toJS(messageRead)) + ",\n" +

           " difficulty:" +M.toJS(difficulty)+",\n" +
           " hardsolve:" +M.toJS(hardsolve)+
           (p_hashState ? "" : ",\n puzzleState:" +   M.toJS(puzzleState)) + ",\n" +
           " stateHash:" +   (M.strEq(puzzleState,"","")||puzzleState.indexOf('?')>=0 ? "null" : M.toJS(M.md5(puzzleState)))+",\n" +
           " puzzleDef:" +   M.toJS(puzzleDef)+                                   ",\n" +
           " URI:" +   M.toJS(getQRURI(true, null, null, false, false))+
           "}";
  }

  /**
   * Builds a one-line debug summary; the state and definition appear in it only when allEnabled is
   * set.
   */
  public String describe() {

    return (this == null ? null : 
          ("Puzzle[Id:" +rowId + " type:\"" +
           puzzleType + "\"" +
           " class:"+puzzleClass+
           " cat:\"" +category +
           "\" name:\"" +name +
           "\" message:\"" +message +
           "\" messageRead:\"" +messageRead +
           "\" diff:" +difficulty +
           " edited:" +edited() +
           " played:" +played() +
           " solved:" +puzzleSolved +
           " ever:" +puzzleSolvedEver +
           " pack:" +puzzlePack +
           " dis:" +puzzlePackDisabled +
           " size:"+puzzleWidth+"x"+puzzleHeight+
           (allEnabled ? 
            " state:" +desc_str(puzzleState) +
            " def:" +desc_str(puzzleDef) +
            " savedS:" +desc_str(savedPuzzleState) +
            " savedD:" +desc_str(savedPuzzleDef)
           : " state:nope def:nope") +
           "]")
    );
  }

  /**
   * True when the definition differs from the saved one, except when the live definition is empty
   * and the saved one is null or empty. For example, "" against null gives false, while "" against
   * "1;2|3" gives true.
   */
  public boolean edited() {
    return (puzzleDef != null &&
            ! puzzleDef.equals(savedPuzzleDef) &&
            (! puzzleDef.equals("") ||
             savedPuzzleDef != null &&
             ! savedPuzzleDef.equals(""))
           );
  }

  /**
   * True when the state differs from the saved one. An empty live state counts only if the saved
   * state is non-null, so "" against null gives false and "" against "??" gives true.
   */
  public boolean played() {
    return (puzzleState != null &&
            ! puzzleState.equals(savedPuzzleState) &&
            (! puzzleState.equals("") ||
             savedPuzzleState != null
            )
           );
  }

  /**
   * Returns true when the saved copy holds nothing of value, or when the live definition and state
   * equal the saved ones. Each type has its own meaning of "nothing". An unknown type shows a
   * message box and returns false.
   */
  public boolean willNotOverwrite() {
    boolean stateEmpty;
    boolean defEmpty;

    if (puzzleType.equals("G") || puzzleType.equals("GC")) {
      // A saved state made only of '-', '?' and newlines counts as empty.
      stateEmpty = (savedPuzzleState == null ||
                    ((savedPuzzleState.replace("-","")).replace("?","")).replace("\n","").equals(""));
      if (savedPuzzleDef == null) {
        defEmpty = true;
      } else {
        // With the ';' removed, an empty JalvaTo definition reduces to "|" or begins with "||".
        // For example, ";;|;;" becomes "|".
        String tmp = savedPuzzleDef.replace(";","");
        defEmpty = (tmp.equals("|") || tmp.startsWith("||"));
      }

    } else if (puzzleType.equals("M")) {
      stateEmpty = (savedPuzzleState == null ||
                    ((savedPuzzleState.replace("-","")).replace("?","")).replace("\n","").equals(""));
      // A Mosaic definition made only of '.', '0' and newlines counts as empty.
      defEmpty = (savedPuzzleDef == null ||
                  ((savedPuzzleDef.replace(".","")).replace("0","")).replace("\n","").equals(""));
    } else {
      MT.messageBox("willNotOverwrite()", "Unhandled puzzle type:"+puzzleType);
      return false;
    }

    return (stateEmpty && defEmpty ||
            M.strEq(savedPuzzleState, puzzleState) && M.strEq(savedPuzzleDef, puzzleDef));
  }

  /**
   * Returns null for any type other than "M", "G" or "GC". Callers treat null as an unsupported
   * type.
   */
  private static String getHuffmanTree(String p_puzzleType) {
    return
        p_puzzleType.equals("M") ? huffman_tree_Mosaic :
        (p_puzzleType.equals("G") || p_puzzleType.equals("GC")) ? huffman_tree_JalvaTo : null;
  }

  /**
   * Each field check inside the do/while(false) breaks out on the first failure with its message.
   * The definition and state checks both run, so a state error replaces a definition error. On
   * failure the error is logged, and a message box is shown if p_messageBox is set.
   */
  public boolean puzzleIsValid(boolean p_messageBox) {
    boolean res = false;
    String msg = null;

    do {
      if (null == getHuffmanTree(puzzleType)) {
        msg = "Unhandled puzzle type:\"" +puzzleType +"\"";
        break;
      }

      if (puzzleClass.length() > MAX_CLASS_LENGTH) {
        msg = "Class name is too long:\"" +puzzleClass +"\"";
        break;
      }

      if (author.length() > MAX_AUTHOR_LENGTH) {
        msg = "author name is too long:\"" +author +"\"";
        break;
      }

      if (category.length() > MAX_CATEGORY_LENGTH) {
        msg = "category name is too long:\"" +category +"\"";
        break;
      }

      if (name.length() > 100) {
        msg = "puzzle name is too long:\"" +name +"\"";
        break;
      }

      // A message that starts with '*' may be up to the prefix length longer. For example, with
      // the limit of 100, a 102-character "*1..." message passes but 103 characters fail.
      if (message.length() > MAX_MESSAGE_LENGTH &&
          (message.charAt(0) != encode_prefix.charAt(0) ||
           message.length() > MAX_MESSAGE_LENGTH + encode_prefix.length())   // **note: **2 is included...
         ) {
        msg = "message is too long:\"" +message +"\"";
        break;
      }

      // An empty difficulty or hardsolve is allowed; anything else must pass M.isInteger.
      if (! difficulty.equals("") && ! M.isInteger(difficulty)) {
        msg = "difficulty value is non-integer:\"" +difficulty +"\"";
        break;
      }

      if (! hardsolve.equals("") && ! M.isInteger(hardsolve)) {
        msg = "hardsolve value is non-integer:\"" +hardsolve +"\"";
        break;
      }

      if (null == puzzlePack) {
        msg ="puzzlePack is " +puzzlePack;
        break;
      }

      // A fresh logic object for the type parses the definition and then the state. '?' is passed
      // along with the state, the same character that marks unset cells elsewhere in this class.
      PuzzleLogic tmp_logic = PuzzleLogic.ensureLogicType(null, puzzleType);

      try {
        if (! tmp_logic.setTableDef(puzzleDef)) {
          msg = "Invalid puzzle definition";
        }
      } catch (Exception e) {
        e.printStackTrace();
        msg = "Error processing puzzle definition:" +puzzleDef +" msg:" +e;
      }

      try {
        if (! tmp_logic.setTableState(puzzleState, '?')) {
          msg = "Invalid puzzle definition";
        }
      } catch (Exception e) {
        e.printStackTrace();
        msg = "Error processing puzzle state:" +puzzleState +" msg:" +e;
      }
    } while (false);

    if (null == msg) {
      res = true;
    } else {
      MT.e(TAG, "puzzleIsValid("+p_messageBox +") " +msg
          +" this:" + this);
      // A puzzle still holding the reset type "-" fails without a stack trace.
      if (!"-".equals(puzzleType)) {
        M.printStackTrace();
      }

      if (p_messageBox) MT.messageBox("Invalid puzzle", msg);
    }

    return res;
  }

  /**
   * Reads every attribute, with type defaulting to "G" and the other text fields to "". The '#'
   * characters in the definition and state become newlines, which reverses putToElement. Fields
   * are overwritten before validation, so they keep the new values even when this returns false.
   * The saved copies are cleared only when the puzzle is valid and p_resetSaved is set; after
   * that, edited() is true for any non-empty definition.
   */
  public boolean readFrom(Element p_element, boolean p_resetSaved) {
    boolean res = false;

    puzzleType  = M.getAttributeString(p_element, "type", "G");

    puzzleClass = M.getAttributeString(p_element, "class", AUTHOR_UNKNOWN);
    author      = M.getAttributeString(p_element ,"author", AUTHOR_UNKNOWN);
    category    = M.getAttributeString(p_element, "category", AUTHOR_UNKNOWN);
    name        = M.getAttributeString(p_element, "name", "");

    message     = M.getAttributeString(p_element, "message", "");
    messageRead = (M.getAttributeInt(p_element, "messageRead", 0) > 0);

    difficulty  = M.getAttributeString(p_element, "difficulty", "");
    hardsolve   = M.getAttributeString(p_element, "hardsolve", "");
    puzzleDef   = M.getAttributeString(p_element, "puzzleDef", "").replace("#", "\n");
    puzzleState = M.getAttributeString(p_element, "puzzleState", "").replace("#", "\n");
    puzzleSolved = (M.getAttributeInt(p_element, "puzzleSolved", 0) > 0);

    // A puzzle read as solved is also marked as solved at some time, since putToElement writes
    // puzzleSolvedEver only for unsolved puzzles.
    puzzleSolvedEver = (puzzleSolved ||
                        M.getAttributeInt(p_element, "puzzleSolvedEver", 0) > 0);

    puzzlePack  = M.getAttributeString(p_element, "puzzlePack", "");
    puzzlePackDisabled = false;
    puzzleWidth = 1;
    puzzleHeight = 1;

    // Undo and redo start as "" here, while reset() and readFromQRUriP use null.
    undoBuffer = "";
    redoBuffer = "";

    if (puzzleIsValid(true)) {
      if (p_resetSaved) {
        savedPuzzleDef = "";
        savedPuzzleState = "";
        savedDifficulty = "";
      }
      res = true;
    }

    return res;
  }

  /**
   * Builds a "Puzzle" element and omits any attribute whose value is empty. The flags choose what
   * goes in: state and solved flags, class and category, pack, and name with message. p_tmpName
   * and p_tmpMessage, when non-null, replace the name and message.
   */
  public Element putToElement(Document p_doc,
                              boolean p_putState, boolean p_putClassNCategory, boolean p_putPuzzlePack,
                              boolean p_putMessage,
                              String p_tmpName, String p_tmpMessage) {
    Element res = p_doc.createElement("Puzzle");

    if (puzzleType != null && ! puzzleType.equals("")) {
      res.setAttribute("type", M.nvl(puzzleType, ""));
    }

    if (p_putClassNCategory && puzzleClass != null && !puzzleClass.equals("")) {
      res.setAttribute("class", M.nvl(puzzleClass, ""));
    }

    if (author != null && !author.equals("")) {
      res.setAttribute("author", M.nvl(author, ""));
    }

    if (p_putClassNCategory && category != null && !category.equals("")) {
      res.setAttribute("category", M.nvl(category, ""));
    }

    if (p_putMessage) {
      String tmp;
      tmp = (p_tmpName == null ? name : p_tmpName);
      if (tmp != null && ! tmp.equals("")) {
        res.setAttribute("name", M.nvl(tmp, ""));
      }

      tmp = (p_tmpMessage == null ? message : p_tmpMessage);
      if (tmp != null && ! tmp.equals("")) {
        // When state is not exported, the message goes through Puzzle.encodeMessage before it is
        // stored.
        if (! p_putState) {
          tmp = Puzzle.encodeMessage(tmp);
        }
        res.setAttribute("message", M.nvl(tmp, ""));
      }

      // messageRead is written only when it is true and state is exported; readFrom defaults it to
      // false.
      if (p_putState && messageRead) {
        res.setAttribute("messageRead", messageRead?"1":"0");
      }
    }

    if (difficulty != null && ! difficulty.equals("")) {
      res.setAttribute("difficulty", M.nvl(difficulty, ""));
    }

    // A hardsolve of "0" is left out just like an empty one.
    if (hardsolve != null && ! hardsolve.equals("") && ! hardsolve.equals("0")) {
      res.setAttribute("hardsolve", M.nvl(hardsolve, ""));
    }

    if (puzzleDef != null) {
      res.setAttribute("puzzleDef", M.nvl(puzzleDef, "").replace("\n", "#"));
    }

    // Only '?' is stripped before the emptiness test. A one-line all-'?' state is skipped, but
    // "??\n??" leaves "\n" and is written.
    if (p_putState && puzzleState != null &&
        ! (puzzleState.replace("?","")).equals("")) {
      res.setAttribute("puzzleState", M.nvl(puzzleState, "").replace("\n", "#"));
    }

    if (p_putState) {
      if (puzzleSolved) {
        res.setAttribute("puzzleSolved", (puzzleSolved ? "1" : "0"));
      }

      // puzzleSolvedEver is written only for unsolved puzzles, because readFrom derives it from
      // puzzleSolved.
      if (! puzzleSolved && puzzleSolvedEver) {
        res.setAttribute("puzzleSolvedEver", (puzzleSolvedEver ? "1" : "0"));
      }
    }

    if (p_putPuzzlePack && puzzlePack != null && ! puzzlePack.equals("")) {
      res.setAttribute("puzzlePack", M.nvl(puzzlePack, ""));
    }

    return res;
  }

  /**
   * Returns the Huffman-compressed definition, or null for an unsupported type or a failed
   * round-trip check. getQRURI returns null for the whole URI in that case.
   */
  static byte[] compressPuzzleDef(String p_puzzleType, String p_puzzleDef) {
    byte[] res;

    String huffman_tree = getHuffmanTree(p_puzzleType);
    if (huffman_tree == null) {
      MT.w(TAG, "compressPuzzleDef(" + p_puzzleType + "," + p_puzzleDef +
                ") no huffman sample, returning null");
      res = null;
    } else {
      String precompDef = p_puzzleDef;
      if (p_puzzleType.equals("M")) {
        /* new line is not in the alphabet. */
        precompDef = precompDef.replace('\n', ';');
      }
      res = HuffmanCode.compressBinary(huffman_tree, precompDef);

      // Decompresses straight away and compares with the input, so a URI that could not be read
      // back is never built. A character the tree cannot encode gives no compressed data at all.
      String decompDef = res == null ? null : HuffmanCode.decompressBinary(huffman_tree, res);
      if (! precompDef.equals(decompDef)) {
        MT.e(TAG, "compressDef(" + p_puzzleType + "," + p_puzzleDef +
                 ") - compress failed. precomp:" + precompDef +
                 " decomp:" + decompDef);
        MT.messageBox("Puzzle compress failed", "compressDef(...) failed decompression test.");
        res = null;
      }
    }

    return res;
  }

  /**
   * Appends one record: a key byte, the length, then the value. Lengths below 128 take one byte.
   * Longer ones take two bytes: the low 7 bits with the high bit set, then length >> 7. For
   * example, 300 becomes 0xAC then 2, and the reader gives back 44 + (2 << 7) = 300. The reader
   * rebuilds at most 15 bits. A null or empty value writes no record, so the reader falls back to
   * its defaults.
   */
  private void _addToParams(ArrayList<byte[]> p_params, char p_name, byte[] p_val) {
    if (p_val != null && p_val.length != 0) {
      if (p_val.length < 128) {
        p_params.add(new byte[] {(byte) p_name, (byte) p_val.length});
      } else {
        p_params.add(new byte[] {(byte) p_name,
                                 (byte) (0x80 | (p_val.length & 0x7f)),
                                 (byte) (p_val.length >> 7)
                                });
      }
      p_params.add(p_val);
    }
  }

  /**
   * Null or empty strings add nothing. If UTF-8 encoding fails, a RuntimeException is thrown
   * instead of a record being skipped.
   */
  private void _addToParams(ArrayList<byte[]> p_params, char p_name, String p_val) {
    byte[] bytes;

    if (p_val != null && ! p_val.equals("")) {
      bytes = M.UTF8Bytes(p_val);
      if (bytes == null) {
        M.printStackTrace();
        throw new RuntimeException("_addToParams(...): UTF-8 encoding failed.");
      } else {
        _addToParams(p_params, p_name, bytes);
      }
    }
  }

  /**
   * Encodes the puzzle as single-character keyed records ('t' type, 'l' class, 'a' author, 'c'
   * category, 'n' name, 'm' message, 'r' read, 'd' difficulty, 'H' hardsolve, 'q' compressed
   * definition, 's' state, 'S'/'E' solved flags). It joins them into one byte buffer and appends
   * that as URL-safe base64 after "?P=". It returns null when the definition cannot be compressed.
   */
  public String getQRURI(boolean p_putMessage,
                         String p_tmpName, String p_tmpMessage,
                         boolean p_putState, boolean p_putClassNCategory) {

    StringBuilder sb = new StringBuilder();
    sb.append("http://");
    sb.append(qr_uri_host);
    sb.append(qr_uri_path);

    ArrayList<byte[]> params = new ArrayList<byte[]>();
    _addToParams(params, 't', puzzleType);
    if (p_putClassNCategory) {
      _addToParams(params, 'l', puzzleClass);
    }
    _addToParams(params, 'a', author);
    if (p_putClassNCategory) {
      _addToParams(params, 'c', category);
    }
    if (p_putMessage) {
      _addToParams(params, 'n', M.nvl(p_tmpName, name));

      String tmpMsg = M.nvl(p_tmpMessage, message);
      if (tmpMsg != null && ! tmpMsg.equals("")) {
        // The message is always prefixed with "*1" here, unless it already begins with '*'; an
        // empty message writes no record.
        tmpMsg = encodeMessage(tmpMsg);
      }
      _addToParams(params, 'm', tmpMsg);

      // The read flag is sent only together with state and a non-empty message.
      if (p_putState && messageRead && ! M.strEq(tmpMsg, "", "")) {
        _addToParams(params, 'r', "1");
      }
    }
    _addToParams(params, 'd', difficulty);
    if (! M.strEq(hardsolve, "", "") && ! M.strEq(hardsolve, "0")) {
      _addToParams(params, 'H', hardsolve);
    }

    byte[] tmp;

    tmp = compressPuzzleDef(puzzleType, puzzleDef);
    if (tmp != null) {
      _addToParams(params, 'q', tmp);
    } else {
      return null;
    }

    if (p_putState) {
      _addToParams(params, 's', puzzleState);
      // When state is included, 'S' marks a solved puzzle and 'E' an unsolved one that was solved
      // before. The reader maps 'E' to puzzleSolvedEver.
      if (puzzleSolved) {
        _addToParams(params, 'S', "1");
      } else if (puzzleSolvedEver) {
        _addToParams(params, 'E', "1");
      }
    }

    // The first pass sums the record sizes so the buffer can be allocated once; the second pass
    // copies the records in order.
    int sumlen, i, j, p;

    sumlen = 0;
    for (i=0; i < params.size(); i++) {
      tmp = params.get(i);
      sumlen += tmp.length;
    }
    byte[] buff = new byte[sumlen];

    p=0;
    for (i=0; i < params.size(); i++) {
      tmp = params.get(i);
      for (j=0; j < tmp.length; j++) {
        buff[p++] = tmp[j];
      }
    }

    sb.append("?P=");
    // '+' and '/' are swapped for '-' and '_' so the text can sit in a URI; readFromQRUriP swaps
    // them back before decoding.
    sb.append(M.base64encode(buff).replace('+','-').replace('/','_'));

    return sb.toString();
  }

  /**
   * Decodes the base64 text and walks the records (key byte, one or two length bytes, data) into a
   * map. Truncated input at any step returns false. The 'q' data is kept as raw bytes; other
   * values are decoded as UTF-8. A later record with the same key replaces an earlier one. Missing
   * keys become "" or false. The saved copies and undo/redo are cleared, and the result is
   * puzzleIsValid(true).
   */
  public boolean readFromQRUriP(String p_uriP) {
    int i;
    int j;
    int len;
    String key;
    String value;
    byte[] bytes;
    byte[] compressedDef = null;

    if (p_uriP != null) {
      int pos;

      HashMap<String, String> values = new HashMap<String, String>();

      byte[] buff;
      try {
        buff = M.base64decode(p_uriP.replace('-','+').replace('_','/'));
      } catch (M0.Base64DecodeException e) {
        MT.w(TAG, "readFromQRUriP(" + p_uriP + ") base64 decode failed.");
        e.printStackTrace();
        return false;
      }

      pos = 0;
      while (pos < buff.length) {
        char keyCh;

        i = pos;
        keyCh = (char) buff[i++];
          
        if (i >= buff.length) {
          MT.w(TAG, "readFromQRUriP(" + p_uriP + ") uriP parse error: length expected. i:" + i +
                    " buff:" + M.hexDump(buff));
          return false;
        }
        // Masking with 0xff gives 0..255, so a byte with the high bit set is not read as negative;
        // that high bit signals a second length byte.
        len = (int) buff[i++] & 0xff;

        if ((len & 0x80 ) > 0) {
          if (i >= buff.length) {
            MT.w(TAG, "readFromQRUriP(" + p_uriP + ") uriP parse error: length2 expected. i:" + i +
                      " buff:" + M.hexDump(buff));
            return false;
          }
          len = (len & 0x7f) + (((int) buff[i++] & 0xff) << 7);
        }

        // The record's data must fit inside the buffer, or parsing stops with false.
        if (i+len > buff.length) {
          MT.w(TAG, "readFromQRUriP(" + p_uriP + ") uriP parse error, data expected. i:" + i +
                " len:" + len +
                " buff.length:" + buff.length +
                " buff:" + M.hexDump(buff));
          return false;
        }

        if (keyCh == 'q') {
          compressedDef = new byte[len];
          for (j=0; j<len; j++) {
            compressedDef[j] = buff[i+j];
          }
        } else {
          key = "" + keyCh;
          bytes = new byte[len];
          for (j=0; j<len; j++) {
            bytes[j] = buff[i+j];
          }
          value = M.UTF8String(bytes);
          // A value that cannot be decoded is dropped, so its field takes the default.
          if (value != null) {
            values.put(key, value);
          }
        }
        pos = i+len;
      }

      author =     M.nvl(values.get("a"), "");
      category =   M.nvl(values.get("c"), "");
      name =       M.nvl(values.get("n"), "");
      message =    M.nvl(values.get("m"), "");
      puzzleType = M.nvl(values.get("t"), "");
      puzzleClass =M.nvl(values.get("l"), "");
      messageRead = "1".equals(values.get("r"));

      difficulty = M.nvl(values.get("d"), "");
      hardsolve =  M.nvl(values.get("H"), "");

      // A plain 'p' definition takes precedence over the compressed 'q' one; with neither present
      // the definition is "".
      puzzleDef =  values.get("p");
      if (puzzleDef == null) {
        if (compressedDef == null) {
          puzzleDef = "";
        } else {
          String huffman_tree = getHuffmanTree(puzzleType);
          if (huffman_tree == null) {
            MT.w(TAG, "readFromQRUriP(" + p_uriP
                 + ") no huffman sample found. puzzleType:" + puzzleType);
            return false;
          }
          puzzleDef = HuffmanCode.decompressBinary(huffman_tree, compressedDef);
          // Undoes the ';' for newline swap that compressPuzzleDef applies to "M" puzzles.
          if (puzzleType.equals("M")) {
            puzzleDef = puzzleDef.replace(';', '\n');
          }
        }
      }

      puzzleState = M.nvl(values.get("s"), "");
      puzzleSolved = "1".equals(values.get("S"));
      puzzleSolvedEver = "1".equals(values.get("E"));

      savedPuzzleDef = "";
      savedPuzzleState = "";
      savedDifficulty = "";

      undoBuffer = null;
      redoBuffer = null;

      return puzzleIsValid(true);
    }
    MT.w(TAG, "readFromQRUriP(" + p_uriP + ") P is null.");
    return false;
  }

  /**
   * Same result as _compare, with the value also written to the debug log.
   */
  public int compareV2(String p_puzzleState) {
    int res;

    res = _compare(p_puzzleState);
    MT.d(TAG, "compare() res:" + res);
    return res;
  }

  /**
   * Returns the saved or live state. If that is empty, it builds a blank grid of '?' sized from
   * the matching definition. Other types throw a RuntimeException.
   */
  public String gimmePuzzleState(boolean p_savedState) {
    String res = null;
    do {
      res = (p_savedState ? savedPuzzleState : puzzleState);
      if (res == null || res.length() == 0) {
        String def = (p_savedState ? savedPuzzleDef : puzzleDef);

        if (puzzleType.equals("G") || puzzleType.equals("GC")) {
          if (def == null || def.length() == 0) {
            // An empty definition becomes "|", which splits into two empty sections and gives the
            // single cell "?".
            def = "|";
          }
          // A JalvaTo definition is two or three '|' sections. The column count comes from the
          // ';' entries of the first section and the row count from the second. For example,
          // "1;2;3|4;5" gives two rows of "???". The -1 limit keeps trailing empty entries, so
          // they are counted too.
          String[] ss = def.split("[|]", -1);
          if (ss.length == 2 || ss.length == 3) {
            int cn = ss[0].split(";", -1).length;
            int rn = ss[1].split(";", -1).length;
            StringBuilder sb = new StringBuilder();
            while (cn-- > 0) {
              sb.append("?");
            }
            String line = "\n" + sb.toString();
            // The first row is already in sb, so rn - 1 more rows are appended.
            while (rn-- > 1) {
              sb.append(line);
            }
            res = sb.toString();
            break;
          }
          // A definition that does not have two or three sections falls back to "?\n".
          res = "?\n";
          break;
        }
        if (puzzleType.equals("M")) {
          if (def == null || def.length() == 0) {
            def = "?";
          }
          // Width is the longest line, at least 1, and height is the number of lines. For example,
          // "..0\n.0" gives "???\n???". Because of the -1 limit, a trailing newline adds one more
          // row.
          String[] ss = def.split("\n", -1);
          int cn = 1, rn = ss.length;
          for (int i = 0; i < rn; i++) {
            cn = Math.max(cn, ss[i].length());
          }
          StringBuilder sb = new StringBuilder();
          while (cn-- > 0) {
            sb.append("?");
          }
          String line = "\n" + sb.toString();
          while (rn-- > 1) {
            sb.append(line);
          }
          res = sb.toString();
          break;
        }
        throw new RuntimeException("gimmePuzzleState(" + p_savedState + ") unhandled puzzleType:" + puzzleType);
      }
      break;
    } while (false);
    return res;
  }

  /**
   * A state with no '+' or '-' counts as empty, so "??\n??" is empty just like null.
   */
  private static boolean puzzleStateIsEmpty(String p_puzzleState) {
    return (p_puzzleState == null ||
            (p_puzzleState.indexOf('+') == -1 && p_puzzleState.indexOf('-') == -1));
  }

  /**
   * Compares how far this state and p_puzzleState are filled in. It returns 0 when both are empty
   * or each has the same cells set, 1 when this one has more, and -1 when it has fewer. It returns
   * 2 when each has cells the other lacks, and 3 when the lengths differ. Only '?' against non-'?'
   * counts: "+?" against "?-" gives 2, while "+-" against "-+" gives 0.
   */
  public int _compare(String p_puzzleState) {
    int res = 0;
    char c, p_c;
    boolean better, worse;
    boolean empty = puzzleStateIsEmpty(puzzleState);
    boolean p_empty = puzzleStateIsEmpty(p_puzzleState);
    do {
      if (empty && p_empty) {
        break;
      }
      if (empty) {
        res = -1;
        break;
      }
      if (p_empty) {
        res = 1;
        break;
      }

      if (puzzleState.length() != p_puzzleState.length()) {
        MT.d(TAG, "_compare(...) length mismatch:" + puzzleState.length() + "<>" + p_puzzleState.length());
        res = 3;
        break;
      }

      better = false;
      worse = false;
      for (int k=0; k < puzzleState.length(); k++) {
        c = puzzleState.charAt(k);
        p_c = p_puzzleState.charAt(k);
        if (c != '?' && p_c == '?') {
          better = true;
        }
        if (c == '?' && p_c != '?') {
          worse = true;
        }
      }

      if (worse && better) {
        res = 2;
        break;
      }
      if (worse) {
        res = -1;
        break;
      }
      if (better) {
        res = 1;
        break;
      }
      break;
    } while (false);

    return res;
  }

  /**
   * Returns an error text when a message typed by the user starts with '*'; otherwise it returns
   * null. Because of this, encodeMessage never takes a user message for one that is already
   * encoded.
   */
  public static String validateMessage(String p_message) {
    String res = null;

    if (p_message.startsWith(encode_prefix.substring(0, 1))) {
      res = "Message should not start with '" + encode_prefix.substring(0, 1) + "'.";
    }

    return res;
  }

  public boolean messageIsEncoded() {
    return (message != null && message.startsWith(encode_prefix));
  }

  /**
   * Puts "*1" in front of a non-empty message unless it already begins with '*'. For example, "hi"
   * becomes "*1hi", while "*2abc" stays as it is. Null and "" are returned unchanged.
   */
  public static String encodeMessage(String p_message) {
    String res = p_message;
    if (p_message != null &&
        ! p_message.equals("") &&
        p_message.charAt(0) != encode_prefix.charAt(0)) {
      res = encode_prefix + p_message;
    }

    return res;
  }

  /**
   * Removes only a leading "*1"; a "*2" message and null are returned unchanged.
   */
  public static String decodeMessage(String p_message) {
    String res = p_message;
    if (p_message != null &&
        p_message.startsWith(encode_prefix)) {
      res = p_message.substring(encode_prefix.length(), p_message.length());
    }
    return res;
  }

  /**
   * Loads the definition and state into a fresh logic object for the type and returns the HTML it
   * draws; p_putState is passed through to that drawing.
   */
  public String drawToHtml(boolean p_putState) {
    PuzzleLogic tmp_logic;
    tmp_logic = PuzzleLogic.ensureLogicType(null, puzzleType);
    tmp_logic.setTableDef(puzzleDef);
    tmp_logic.setTableState(puzzleState, '?');
    return tmp_logic.drawToHtml(p_putState);
  }
}
