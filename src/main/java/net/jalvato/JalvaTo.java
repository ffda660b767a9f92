/*
 * Solves and edits griddler-style puzzles. Each column and row carries a list of blocks, each with
 * a length and a colour bit, and each table cell holds a bitmask of the values it may still take,
 * with bit 0x01 for an empty cell. A text definition of column rules, row rules and an optional
 * colour list is parsed into Rule objects, and every cell starts as allBits. Solving runs a
 * three-pass line solver through a SolveContext that shows one line either forward or mirrored, so
 * the same passes also work from the far end; solveTrivia repeats this over all columns and rows
 * until nothing changes. _solveHard adds guessing: it tries each remaining bit of a
 * well-surrounded cell and drops a bit when solveTrivia hits a contradiction. Per-line dirty flags
 * are raised by cell writes and rule setters and cleared by each half-line pass.
 */
package net.jalvato;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.Arrays;
import java.util.Comparator;

public class JalvaTo extends PuzzleLogic {

    /**
     * Block rules per column, indexed [column][rule] in top-to-bottom order; the length of this
     * array sets cols.
     */
    public Rule[][] colRules;
    /**
     * Block rules per row, indexed [row][rule] in left-to-right order; the length of this array
     * sets rows.
     */
    public Rule[][] rowRules;

    static final int defaultColor = 0xFF0000FF;

    /**
     * One flag per column, raised whenever a cell of the column or one of its rules changes and
     * cleared at the start of each half-line pass; solveLines, solveRow and solveCol read it to
     * decide whether to run the line again.
     */
    private boolean[] colChanged;
    private boolean[] rowChanged;

    /**
     * A single SolveContext reused for every line pass; setUp rebinds it before each pass, so it
     * describes only the most recent line and direction.
     */
    private SolveContext tmpSolver = new SolveContext();

    @Override
    public String getPuzzleType() {
        // These codes match the ones createPuzzle and createColorPuzzle store in puzzleType.
        return isColor() ? "GC" : "G";
    }

    @Override
    protected String _getResizeDef(int p_rows, int p_cols) {
        // Builds a definition with no rules. p_cols-1 semicolons give p_cols empty column lines
        // once split with limit -1, then comes '|' and p_rows-1 semicolons for the rows, then
        // whatever getColorDef appends. For 3 columns and 2 rows the rule part is ";;|;".
        StringBuilder sb = new StringBuilder();
        for (int i = p_cols; i > 1; i--) {
            sb.append(";");
        }
        sb.append("|");
        for (int i = p_rows; i > 1; i--) {
            sb.append(";");
        }
        getColorDef(sb);
        return sb.toString();
    }

    @Override
    public String getRotateDef(int p_rows, int p_cols) {
        // Rotation reuses the empty resize definition, so the returned text carries only the
        // dimensions and colours and none of the existing rules.
        return _getResizeDef(p_rows, p_cols);
    }

    @Override
    protected int minTableSize() {
        return 5;
    }

    @Override
    protected int maxTableSize() {
        return 40;
    }

    @Override
    public int getDefaultColor() {
        return defaultColor;
    }


    /**
     * Builds a blank monochrome puzzle. The definition has the same empty-rule form as
     * _getResizeDef but no colour part, and the state is p_rows text lines of p_cols '-'
     * characters joined by newlines; for 2 rows and 3 columns that is "---\n---".
     */
    static Puzzle createPuzzle(int p_rows, int p_cols) {
        Puzzle puzzle = new Puzzle();
        puzzle.puzzleType = "G";

        StringBuilder def = new StringBuilder();
        for (int c = 1; c < p_cols; c++) def.append(';');
        def.append('|');
        for (int r = 1; r < p_rows; r++) def.append(';');
        puzzle.puzzleDef = def.toString();

        StringBuilder state = new StringBuilder();
        for (int c = 0; c < p_cols; c++) state.append('-');
        String line = state.toString();
        for (int r = 1; r < p_rows; r++) {
            state.append('\n');
            state.append(line);
        }
        puzzle.puzzleState = state.toString();

        puzzle.puzzleSolvedEver = true;
        return puzzle;
    }

    static Puzzle createColorPuzzle(int p_rows, int p_cols) {
        Puzzle puzzle = createPuzzle(p_rows, p_cols);
        puzzle.puzzleType = "GC";
        // Appends a third '|' section with four colour entries, which updateTableDef later passes
        // to setColorDef.
        puzzle.puzzleDef += "|00cd00;0000ff;ff0000;000000";
        return puzzle;
    }


    /**
     * Turns one side of the definition into rules: lines are separated by ';' and the blocks
     * within a line by ','. Splitting with limit -1 keeps trailing empty lines, so ";;" yields
     * three lines. An empty line or "0" gives a line with no blocks. Any block text the Rule
     * constructor cannot parse aborts the whole side with an error box and a null return, which
     * updateTableDef treats as failure.
     */
    private Rule[][] parseRules(String p_rules, boolean p_isRow) {
        String rows[] = p_rules.split(";", -1);
        Rule[][] rules = new Rule[rows.length][];
        for (int lineIdx = 0; lineIdx < rows.length; lineIdx++) {
            if (rows[lineIdx].equals("") || rows[lineIdx].equals("0")) {
                rules[lineIdx] = new Rule[0];
            } else {
                // An empty entry, such as the middle of "1,,2", reaches the Rule constructor and
                // fails on charAt(0), landing in the catch below.
                String[] rss = rows[lineIdx].split(",", -1);
                rules[lineIdx] = new Rule[rss.length];
                for (int ruleIdx = 0; ruleIdx < rss.length; ruleIdx++) {
                    try {
                        rules[lineIdx][ruleIdx] = new Rule(this, p_isRow, lineIdx, ruleIdx, rss.length, rss[ruleIdx]);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        MT.e(TAG, "parseRules(" + p_rules + "," + p_isRow + ") :" + e);
                        e.printStackTrace();
                        MT.messageBox("Error parsing puzzle definition", e.getMessage());
                        return null;
                    }
                }
            }
        }
        return rules;
    }

    @Override
    protected void removeColor(int p_colorIdx) {
        // After the base class removes the colour, both rule sets have their colour bits shifted
        // so that bits above the removed index move down along with the colour list.
        super.removeColor(p_colorIdx);
        remapRuleColors(colRules, p_colorIdx);
        remapRuleColors(rowRules, p_colorIdx);
    }

    @Override
    public void updateRuleColors() {
        _updateRuleColors(colRules);
        _updateRuleColors(rowRules);
    }

    private void _updateRuleColors(Rule[][] p_rules) {
        for (int lineIdx = 0; lineIdx < p_rules.length; lineIdx++) {
            for (int ruleIdx = 0; ruleIdx < p_rules[lineIdx].length; ruleIdx++) {
                Rule R = p_rules[lineIdx][ruleIdx];
                // The bit is turned back into its colour character and then into RGB, the same
                // chain the Rule constructor uses.
                R.dsp_RGB = getCharRGB(getCharFromBits(R.ruleBit));
            }
        }
    }

    void remapRuleColors(Rule[][] p_rules, int p_colorIdx) {
        // Removing colour index k shifts every higher colour bit down by one and keeps the lower
        // bits, and bit k while a colour moves into its place. With k=2 the mask over is
        // ...11111000 and under is 00000111, so bits 1010 become 0110.
        int overBits = (0xFFFFFFFF << (p_colorIdx + 1));
        int underBits = ~(0xFFFFFFFF << (p_colorIdx + (p_colorIdx < colors.size() ? 1 : 0)));
        for (int lineIdx = 0; lineIdx < p_rules.length; lineIdx++) {
            for (int ruleIdx = 0; ruleIdx < p_rules[lineIdx].length; ruleIdx++) {
                Rule R = p_rules[lineIdx][ruleIdx];
                int bits = R.ruleBit;
                // A rule that used the removed colour keeps bit k, so it ends up with whatever
                // higher colour shifts into its place; after the last colour it has none left. A
                // rule whose bits changed has its stored string rebuilt to match.
                int bits2 = ((bits & overBits) >> 1) + (bits & underBits);
                if (bits != bits2) {
                    R.ruleBit = bits2;
                    R.ruleStr = "" + getCharFromBits(bits2) + R.ruleLength;
                }
            }
        }
    }

    /**
     * Strips spaces, newlines and tabs, then checks that the text has two or three '|' sections
     * (columns, rows, optional colours); any other count shows an error and returns null. The
     * result is rejoined with the same separators, so only whitespace is lost.
     */
    private static String normalizeTableDef(String p_tableDef) {
        String[] sides = p_tableDef.replace(" ", "").replace("\n", "").replace("\t", "").split("[|]", -1);
        if (sides.length < 2 || sides.length > 3) {
            MT.e(TAG, "normalizeTableDef(" + p_tableDef + "):Invalid table definition. 2<>" + sides.length + " tableDef:" + p_tableDef);
            M.printStackTrace();
            MT.messageBox("Invalid puzzle definition", "Incorrect number of '|' separators.");
            return null;
        }
        return sides[0] + "|" + sides[1] + (sides.length > 2 ? ("|" + sides[2]) : "");
    }

    @Override
    public boolean updateTableDef(String p_tableDef) {
        if (p_tableDef == null) return false;
        String normalizedDef = normalizeTableDef(p_tableDef);
        if (normalizedDef == null) return false;

        String[] sides = normalizedDef.split("[|]", -1);
        if (sides == null) return false;

        // Colours are set before the rules are parsed because the Rule constructor turns colour
        // characters into bits and RGB using the current colour list.
        if (!setColorDef(sides.length > 2 ? sides[2] : "")) return false;

        colRules = parseRules(sides[0], false);
        rowRules = parseRules(sides[1], true);
        if ((colRules == null ) || (rowRules == null )) return false;
        // The table size follows the rule lists: one column per ';'-separated column line and one
        // row per row line.
        cols = colRules.length;
        rows = rowRules.length;

        // Every rule bit must be part of allBits. When a rule uses an undefined colour character,
        // colours with random values are added until allBits covers its bit, so the definition is
        // still accepted.
        for (int c = 0; c < cols; c++) {
            for (int i = 0; i < colRules[c].length; i++) {
                int bit = colRules[c][i].ruleBit;
                if ((allBits & bit) != bit) {
                    MT.messageBox("Invalid puzzle definition", "Undefined color used:'" + bit + "' at column #" + c + " rule #" + i + " allBits:" + allBits + " tableDef:" + p_tableDef);
                    while ((allBits & bit) != bit) {
                        addColor("" + ((int) (Math.random() * 0xFFFFFF) - 0x1000000));
                    }
                }
            }
        }

        for (int r = 0; r < rows; r++) {
            for (int i = 0; i < rowRules[r].length; i++) {
                int bit = rowRules[r][i].ruleBit;
                if ((allBits & bit) != bit) {
                    MT.e(TAG, "setTableDef(" + p_tableDef + ") Undefined color used:'" + bit + "' at row #" + r + " rule #" + i + " allBits:" + allBits + " tableDef:" + p_tableDef);
                    MT.messageBox("Invalid puzzle definition", "Undefined color used.");
                    while ((allBits & bit) != bit) {
                        addColor("" + ((int) (Math.random() * 0xFFFFFF) - 0x1000000));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean setTableDef(String p_tableDef) {
        // valid stays false until the table is rebuilt, so getTableDef and the solve entry points,
        // which all check valid, refuse to work on a half-loaded definition.
        valid = false;
        if (!updateTableDef(p_tableDef)) return false;

        tableRC = M.createIntArray(rows, cols);
        colChanged = new boolean[cols];
        for (int c = 0; c < colChanged.length; c++) colChanged[c] = true;
        rowChanged = new boolean[rows];
        for (int r = 0; r < rowChanged.length; r++) rowChanged[r] = true;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each cell starts as allBits, meaning any colour or empty is still possible; the
                // solver passes only narrow these masks.
                tableRC[r][c] = allBits;
            }
        }

        valid = true;
        return valid;
    }

    @Override
    public String getTableDef() {
        // Rebuilds the definition from each rule's stored text rather than from the table, so it
        // reproduces the parsed input including colour prefixes; lines with no blocks come out
        // empty.
        if (valid) {
            StringBuilder tableDef = new StringBuilder();
            for (int c = 0; c < colRules.length; c++) {
                if (c > 0) tableDef.append(';');
                for (int i = 0; i < colRules[c].length; i++) {
                    if (i > 0) tableDef.append(',');
                    tableDef.append(colRules[c][i].ruleStr);
                }
            }

            tableDef.append("|");
            for (int r = 0; r < rowRules.length; r++) {
                if (r > 0) tableDef.append(';');
                for (int i = 0; i < rowRules[r].length; i++) {
                    if (i > 0) tableDef.append(',');
                    tableDef.append(rowRules[r][i].ruleStr);
                }
            }

            getColorDef(tableDef);
            return tableDef.toString();
        } else {
            MT.d(TAG, "getState() valid:" + valid);
            return "";
        }
    }

    @Override
    public String parseTable() {
        StringBuilder tableDef = new StringBuilder();

        for (int c = 0; c < cols; c++) {
            boolean first = true;
            if (c > 0) tableDef.append(";");
            int l = 0;
            for (int r = 0; r < rows; r++) {
                int bits = tableRC[r][c];
                if (isSingleBit(bits) && (bits != 0x01)) {
                    // l restarts when the colour differs from the cell above, so two touching
                    // blocks of different colours are counted separately.
                    if ((r > 0) && (tableRC[r-1][c] != bits)) l = 0;
                    l++;
                } else {
                    l = 0;
                }
                // A block is written at the last cell of its run. For a column with cells 0x02,
                // 0x02, 0x01, 0x04 this writes "2" at row 1 and getRuleStr(0x04,1) at row 3,
                // joined by ','.
                if ((l > 0) && ((r == (rows-1)) || (tableRC[r+1][c] != bits))) {
                    if (first) {
                        first = false;
                    } else {
                        tableDef.append(",");
                    }
                    tableDef.append(getRuleStr(bits, l));
                }
            }
        }

        tableDef.append("|");

        for (int r = 0; r < rows; r++) {
            boolean first = true;
            if (r > 0) tableDef.append(";");
            int l = 0;
            for (int c = 0; c < cols; c++) {
                int bits = tableRC[r][c];
                if (isSingleBit(bits) && (bits != 0x01)) {
                    if ((c > 0) && (tableRC[r][c-1] != bits)) l = 0;
                    l++;
                } else {
                    l = 0;
                }
                if ((l > 0) && ((c == (cols-1)) || (tableRC[r][c+1] != bits))) {
                    if (first) {
                        first = false;
                    } else {
                        tableDef.append(",");
                    }
                    tableDef.append(getRuleStr(bits, l));
                }
            }
        }

        getColorDef(tableDef);

        return tableDef.toString();
    }

    final static String getRuleStr(int p_bit, int p_length) {
        if (!isSingleBit(p_bit)) {throw new RuntimeException("getRuleStr(" + p_bit + ","+p_length+") not singleBit.");}
        if (p_bit == 0x01) {throw new RuntimeException("getRuleStr(" + p_bit + ","+p_length+") empty cell.");}
        // Bit 0x02 is written as a bare number, which the Rule constructor reads back as using the
        // '+' character; other colours get their character in front of the length.
        return (p_bit == 0x02) ? (""+p_length) : ("" + getCharFromBits(p_bit) + p_length);
    }

    /**
     * First pass of a half-line: narrows each rule's range in the context's direction. It clamps
     * the range to the line and pushes the start past the previous rule's earliest end. It then
     * scans for the first and last windows of ruleLength cells that can all take the colour, and
     * tightens minStart and maxStart to them. A rule with no such window throws SolveException. In
     * a reversed context the same code tightens maxEnd and minEnd on the mirrored side.
     */
    private void solveReduceRules(SolveContext sc) throws SolveException {
        if (traceSolveDetails) for (int ruleIdx = 0; ruleIdx < sc.ruleCnt; ruleIdx++) MT.d(TAG, "  " + sc.describe(ruleIdx));

        for (int ruleIdx = 0; ruleIdx < sc.ruleCnt; ruleIdx++) {
            final int currentRuleBit = sc.ruleBit(ruleIdx);
            if (sc.minStart(ruleIdx) < 0) {
                sc.setMinStart(ruleIdx, 0, "table side");
            }
            // The constructor's starting range lies outside the line; these clamps bring a range
            // inside it.
            if (sc.maxEnd(ruleIdx) >= sc.tableSize) {
                sc.setMaxEnd(ruleIdx, sc.tableSize - 1, "table side");
            }
            if (ruleIdx > 0) {
                // Blocks of the same colour need at least one cell between them, while blocks of
                // different colours may touch. If the previous rule ends at 4 at the earliest, a
                // same-coloured rule starts at 6 at the earliest and a differently coloured one at
                // 5.
                int minStartBlockPush = (sc.ruleBit(ruleIdx) == sc.ruleBit(ruleIdx - 1)) ? 1 : 0;
                if (sc.minStart(ruleIdx) < (sc.minEnd(ruleIdx - 1) + 1 + minStartBlockPush)) {
                    sc.setMinStart(ruleIdx, sc.minEnd(ruleIdx - 1) + 1 + minStartBlockPush, "prev Rule minEnd");
                }
            }
            // A block cannot start right after a cell already fixed to its own colour, since it
            // would merge with that cell; minStart moves forward over such cells.
            int minStart = sc.minStart(ruleIdx);
            while ((minStart > 0) && (minStart < sc.tableSize) && (sc.getBits(minStart - 1) == currentRuleBit)) minStart++;
            if (minStart != sc.minStart(ruleIdx)) {
                sc.setMinStart(ruleIdx, minStart, "adjacent or overlapping block");
            }

            int from = sc.minStart(ruleIdx);
            int to = sc.maxEnd(ruleIdx);
            int minPossibleStart = -1;
            int maxPossibleStart = -1;
            // contiguous counts the cells ending at i that can take the colour and can still form
            // a legal window; once it equals ruleLength, the window i-ruleLength+1..i is a
            // possible placement.
            int contiguous = 0;
            final int currentRuleLength = sc.ruleLength(ruleIdx);
            for (int i = from; i <= to; i++) {
                if ((sc.getBits(i) & currentRuleBit) == 0) {
                    contiguous = 0;
                } else {
                    contiguous++;

                    // Cells right after i that are fixed to the colour would have to join the same
                    // block, so they are absorbed and i jumps to the end of them.
                    while ((i < (sc.tableSize - 1)) && (sc.getBits(i + 1) == currentRuleBit)) {
                        i++;
                        contiguous++;
                    }

                    // When the run is too long, cells are dropped from the left. Leading cells
                    // fixed to the colour are dropped together with the cell after them, because a
                    // window may not start right next to a fixed cell. For cells F F x with
                    // ruleLength 2 (F fixed), reaching x gives 3, and dropping both F cells and
                    // then x leaves 0; the F F window was already recorded at the previous cell.
                    while (contiguous > currentRuleLength) {
                        while ((contiguous > 1) && (sc.getBits(i + 1 - contiguous) == currentRuleBit)) {
                            contiguous--;
                        }
                        contiguous--;
                    }
                }
                // minPossibleStart keeps the first fitting window and maxPossibleStart the last
                // one.
                if (contiguous == currentRuleLength) {
                    int start = i - currentRuleLength + 1;
                    if (minPossibleStart == -1) minPossibleStart = start;
                    maxPossibleStart = start;
                }
                if (traceSolveDetails) MT.d(TAG, "solveReduceRules() i:" + i + " getBits:" + sc.getBits(i) + " bit:" + currentRuleBit + " cont:" + contiguous + " minPS:" + minPossibleStart + " maxPS:" + maxPossibleStart);
            }

            if (minPossibleStart == -1) {
                throw new SolveException("Rule cannot fit in table " + sc.describe(ruleIdx) + " from:" + from + " to:" + to);
            }
            if (minPossibleStart > sc.minStart(ruleIdx)) {
                sc.setMinStart(ruleIdx, minPossibleStart, "minPossibleStart");
            }
            if (maxPossibleStart < sc.maxStart(ruleIdx)) {
                sc.setMaxStart(ruleIdx, maxPossibleStart, "maxPossibleStart");
            }
        }
    }


    /**
     * Second pass: writes what the rule ranges force onto the cells. Cells shared by every
     * placement of a rule, maxStart..minEnd, get its colour. Then each cell keeps only the empty
     * bit plus the colours of the rules whose range covers it.
     */
    private void solveApplyRulesToTable(SolveContext sc) throws SolveException {
        // Cells between maxStart and minEnd must be set
        for (int ruleIdx = 0; ruleIdx < sc.ruleCnt; ruleIdx++) {
            int ruleBit = sc.ruleBit(ruleIdx);
            int from = sc.maxStart(ruleIdx);
            int to = sc.minEnd(ruleIdx);
            for (int i = from; i <= to; i++) {
                if (sc.getBits(i) != ruleBit) sc.setBit(i, ruleBit, "maxStart minEnd overlap");
            }
            // Complete block: the cells next to it cannot have the same color
            if (to - from + 1 == sc.ruleLength(ruleIdx)) {
                if (from > 0) if ((sc.getBits(from-1) & ruleBit) == ruleBit) sc.removeBit(from - 1, ruleBit, "complete block");
                if (to + 1 < sc.tableSize) if ((sc.getBits(to + 1) & ruleBit) == ruleBit) sc.removeBit(to + 1, ruleBit, "complete block");
            }
        }

        // Remove colors that no rule can cover at the cell
        for (int i = 0; i < sc.tableSize; i++) {
            // Starting from 0x01 keeps the empty bit, so this step never removes it.
            int ruleBits = 1;
            for (int ruleIdx = 0; ruleIdx < sc.ruleCnt; ruleIdx++) {
                if ((sc.minStart(ruleIdx) <= i) && (sc.maxEnd(ruleIdx) >= i)) ruleBits |= sc.ruleBit(ruleIdx);
            }
            int tableBits = sc.getBits(i);
            if ((~ruleBits & tableBits) != 0) {
                sc.removeBits(i, (~ruleBits & tableBits), "no Rule to cover cell");
            }
        }
    }

    /**
     * Scratch counters for solveApplyTableToRules, one per colour bit above 0x01, with index 0 for
     * bit 0x02. Each holds the length of the run of cells, up to the cell just handled, that can
     * take that colour. Thirty-two entries are enough for every bit of an int.
     */
    int tmpSolveApplyTableToRulesMaxBlock[] = new int[32];

    /**
     * Third pass: walks the line once and uses what the cells show to tighten the rules. minBlock
     * and minBlockBit track the current run of cells fixed to one non-empty colour. minRuleIdx is
     * the first rule that can still own such a run, and maxRuleIdx moves over rules that fit
     * inside runs of allowed cells. When a fixed run ends, rules that cannot be that run are made
     * to end before it, and the owning rule's maxStart is capped at the run's start. If the
     * longest candidate rule equals the run's length, the cells on both sides lose that colour.
     */
    private void solveApplyTableToRules(SolveContext sc) throws SolveException {
        int maxBlockLength = 0;

        int b = 0;
        int minBlock = 0;
        int minBlockBit = 0;
        int minRuleIdx = 0;
        int maxRuleIdx = 0;

        for (b = 0; b < tmpSolveApplyTableToRulesMaxBlock.length; b++) tmpSolveApplyTableToRulesMaxBlock[b] = 0;

        for (int i = 0; i < sc.tableSize; i++) {
            int bits = sc.getBits(i);
            int gap;

            if (traceSolveDetails) MT.d(TAG, "solveApplyTableToRules i:" + i + " bits:" + bits + " minBlockBit:" + minBlockBit + " minBlock:" + minBlock);

            // Here the run of fixed cells has just ended at i-1 and occupies i-minBlock..i-1.
            if ((bits != minBlockBit) && (minBlock > 0)) {
                // Rules that are too short or of another colour, and that can end by i-1, cannot
                // be this run, so each must end before it, one cell earlier when it shares the
                // run's colour. For a run at 5..7 (i=8), such a rule of the same colour gets
                // maxEnd 3 and one of another colour gets 4.
                while (
                        (minRuleIdx<sc.ruleCnt) &&
                                ((sc.ruleLength(minRuleIdx) < minBlock) || (sc.ruleBit(minRuleIdx) != minBlockBit)) &&
                                (sc.minEnd(minRuleIdx) <= (i - 1))
                        ) {
                    gap = (sc.ruleBit(minRuleIdx) == minBlockBit) ? 1 : 0;
                    if (sc.maxEnd(minRuleIdx) > (i - minBlock - 1 - gap)) sc.setMaxEnd(minRuleIdx, i - minBlock - 1 - gap, "minRuleIdx skip minBlock:"+minBlock+" bit:"+minBlockBit+" gap:"+gap);
                    minRuleIdx++;
                }
                // Running out of rules means no block can account for the fixed cells, which makes
                // the line contradictory.
                if (minRuleIdx>=sc.ruleCnt) throw new SolveException("No rule to cover block at " + sc.describeLine() + " position:" + (i-minBlock) + ".." + (i-1));

                // The rule now at minRuleIdx is taken as the run's owner, so it must start no
                // later than the run's first cell.
                if (sc.maxStart(minRuleIdx) > i - minBlock) sc.setMaxStart(minRuleIdx, i - minBlock, "minRuleIdx minBlock:"+minBlock);
            }

            while ((minRuleIdx<sc.ruleCnt) && (sc.maxEnd(minRuleIdx) < (i - 1))) minRuleIdx++;

            // prevbits holds the non-empty bits the previous cell allows; each is handled in turn
            // from bit 0x02 upward, with b as its counter index.
            int prevbits = (i > 0) ? (sc.getBits(i - 1) & 0xFFFFFFFE) : 0;
            int bit = 0x02;

            if (traceSolveDetails) MT.d(TAG, "solveApplyTableToRules i:" + i + " bit:" + bit + " prevbit:" + prevbits + " maxRuleIdx:" + maxRuleIdx + ".bit:" + ((maxRuleIdx<sc.ruleCnt)?(""+sc.ruleBit(maxRuleIdx)):("x")));
            b = 0;
            while (prevbits>0) {
                // Rules of this colour that are short enough to fit in the run of allowed cells
                // ending at i-1, and that can end by then, are placed in that run. Their earliest
                // start is raised to the run's first cell, their length is subtracted from the run
                // counters, and a following rule of the same colour also takes one separating cell
                // off this colour's counter.
                while (
                        (maxRuleIdx < sc.ruleCnt) && (sc.ruleBit(maxRuleIdx) == bit) &&
                                (sc.ruleLength(maxRuleIdx) <= tmpSolveApplyTableToRulesMaxBlock[b]) &&
                                (sc.minEnd(maxRuleIdx) <= (i - 1))
                        ) {
                    if (sc.minStart(maxRuleIdx) < i - tmpSolveApplyTableToRulesMaxBlock[b]) {
                        sc.setMinStart(maxRuleIdx, i - tmpSolveApplyTableToRulesMaxBlock[b], "maxRuleIdx skip maxBlock:" + tmpSolveApplyTableToRulesMaxBlock[b]);
                    }
                    final int ruleLength = sc.ruleLength(maxRuleIdx);

                    for (int block = 0; block < maxBlockLength; block++) tmpSolveApplyTableToRulesMaxBlock[block] -= ruleLength;

                    maxRuleIdx++;
                    if ((maxRuleIdx < sc.ruleCnt) && (sc.ruleBit(maxRuleIdx) == bit)) tmpSolveApplyTableToRulesMaxBlock[b]--;
                }
                prevbits &= ~bit;
                bit = bit << 1;
                b++;
            }

            if ((bits != minBlockBit) && (minBlock > 0)) {
                // The longest rule among the candidates minRuleIdx..maxRuleIdx bounds how long the
                // block containing the just-ended run can be.
                int maxRule = 0;
                for (int ruleIdx = minRuleIdx; ruleIdx <= maxRuleIdx; ruleIdx++) {
                    if ((ruleIdx < sc.ruleCnt) && (maxRule < sc.ruleLength(ruleIdx))) maxRule = sc.ruleLength(ruleIdx);
                }

                // If that longest rule is exactly the run's length, the run is a complete block,
                // so the cell before it and the cell at i lose its colour. A run of 3 at 4..6,
                // seen at i=7, clears the colour from cells 3 and 7.
                if (maxRule == minBlock) {
                    if (traceSolveDetails) MT.d(TAG, "solveApplyTableToRules maxRule == minBlock:" + maxRule + " i:" + i + " minBlockBit:" + minBlockBit);

                    if (((i - minBlock - 1) >= 0) && ((sc.getBits(i - minBlock - 1) & minBlockBit) == minBlockBit)) {
                        sc.removeBit(i - minBlock - 1, minBlockBit, "minMax block match");
                    }
                    if ((i < sc.tableSize) && ((sc.getBits(i) & minBlockBit) == minBlockBit)) {
                        sc.removeBit(i, minBlockBit, "minMax block match");
                    }
                }
            }
            // Extends or restarts the fixed run with this cell; an empty cell, or one with several
            // possible bits, ends it.
            if ((bits != 0x01) && (isSingleBit(bits))) {
                if (minBlockBit == bits) {
                    minBlock++;
                } else {
                    minBlock = 1;
                    minBlockBit = bits;
                }
            } else {
                minBlock = 0;
            }


            // Updates each colour's run counter: it grows by one where this cell allows the colour
            // and resets to 0 where it does not. Counters pushed below zero by the rule
            // subtraction above restart from 0. The loop also runs while the previous cell still
            // has higher bits, so those counters are reset as well.
            int nowbits = bits >> 1;
            prevbits = (i > 0) ? (sc.getBits(i - 1) >> 1) : 0;
            b = 0;
            while ((nowbits > 0) || (prevbits > 0)) {

                if ((nowbits & 1) == 1) {
                    if (maxBlockLength < b) maxBlockLength = b;
                    if (tmpSolveApplyTableToRulesMaxBlock[b] < 0) tmpSolveApplyTableToRulesMaxBlock[b] = 0;
                    tmpSolveApplyTableToRulesMaxBlock[b]++;
                } else {
                    tmpSolveApplyTableToRulesMaxBlock[b] = 0;
                }

                nowbits = nowbits >> 1;
                prevbits = prevbits >> 1;
                b++;
            }
        }
    }


    /**
     * One pass over a line in the context's direction. The dirty flag is cleared first, so that
     * afterwards lineIsChanged reports only changes made by the three passes, through cell writes
     * or rule setters. The order matters: ranges are narrowed before they are written to the
     * cells, and the updated cells then tighten the ranges again.
     */
    private void solveHalfLine(SolveContext sc, boolean p_forceCheck) throws SolveException {
        if (traceSolveDetails) sc.LogLine(p_forceCheck);
        sc.resetLineChange();

        //  Solve loop
        solveReduceRules(sc);
        solveApplyRulesToTable(sc);
        solveApplyTableToRules(sc);
    }

    /**
     * Solves a single row on its own. The row's rule ranges are reset to the whole row, then
     * forward and reverse passes alternate until a round changes nothing. Detailed tracing is
     * switched on and stays on after return. Cells written here also mark the crossing columns
     * changed, but those columns are not solved. A contradiction shows a message and returns
     * false, and cells already changed stay changed.
     */
    public boolean solveRow(int r) {
        if (!valid) {
            MT.d(TAG, "solveRow(" + r + ") valid:" + valid);
            return false;
        }

        // Rule cleanup
        for (int i = 0; i < rowRules[r].length; i++) {
            rowRules[r][i].minStart = 0;
            rowRules[r][i].maxEnd = cols - 1;
        }

        traceSolveDetails = true;

        boolean again = true;
        while (again) {
            again = false;
            try {
                // Row solve loop
                solveHalfLine(tmpSolver.setUp(this, rowRules, r, false), true);
                again |= tmpSolver.lineIsChanged();

                solveHalfLine(tmpSolver.setUp(this, rowRules, r, true), true);
                again |= tmpSolver.lineIsChanged();
            } catch (PuzzleLogic.SolveException e) {
                MT.d(TAG, "###################################################");
                MT.messageBox("Solve row failed:", e.getMessage());
                MT.d(TAG, "###################################################");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Same procedure as solveRow, applied to one column, with its ranges reset to 0..rows-1.
     */
    public boolean solveCol(int c) {
        if (!valid) {
            MT.d(TAG, "solveCol(" + c + ") valid:" + valid);
            return false;
        }

        // Rule cleanup
        for (int i = 0; i < colRules[c].length; i++) {
            colRules[c][i].minStart = 0;
            colRules[c][i].maxEnd = rows - 1;
        }

        traceSolveDetails = true;

        boolean again = true;
        while (again) {
            again = false;
            try {
                solveHalfLine(tmpSolver.setUp(this, colRules, c, false), true);
                again |= tmpSolver.lineIsChanged();

                solveHalfLine(tmpSolver.setUp(this, colRules, c, true), true);
                again |= tmpSolver.lineIsChanged();
            } catch (PuzzleLogic.SolveException e) {
                MT.d(TAG, "###################################################");
                MT.messageBox("Solve column failed:", e.getMessage());
                MT.d(TAG, "###################################################");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Brings every line of one kind (all columns or all rows) to a local fixed point: each line
     * alternates forward and reverse passes until a round leaves it unchanged. Returns whether any
     * line changed, which solveTrivia uses to decide on another sweep; a contradiction propagates
     * as SolveException.
     */
    private boolean solveLines(Rule[][] p_rules) throws SolveException {
        boolean change = false;
        for (int lineIdx = 0; lineIdx < p_rules.length; lineIdx++) {
            boolean repeat = true;
            while (repeat) {
                repeat = false;
                // Line solve loop
                solveHalfLine(tmpSolver.setUp(this, p_rules, lineIdx, false), false);

                if (tmpSolver.lineIsChanged()) {
                    repeat = true;
                    change = true;
                }

                solveHalfLine(tmpSolver.setUp(this, p_rules, lineIdx, true), false);

                if (tmpSolver.lineIsChanged()) {
                    repeat = true;
                    change = true;
                }
            }
        }
        return change;
    }

    @Override
    public void solveTrivia() throws SolveException {
        // Rule cleanup
        for (int r = 0; r < rowRules.length; r++) {
            for (int i = 0; i < rowRules[r].length; i++) {
                rowRules[r][i].minStart = 0;
                rowRules[r][i].maxEnd = cols - 1;
            }
        }
        for (int c = 0; c < colRules.length; c++) {
            for (int i = 0; i < colRules[c].length; i++) {
                colRules[c][i].minStart = 0;
                colRules[c][i].maxEnd = rows - 1;
            }
        }

        if (traceSolve) MT.d(TAG, "solveTrivia() Rule cleanup. rowRules:" + rowRules.length + " 0.." + (cols - 1) + " colRules:" + colRules.length + " 0.." + (rows - 1));

        boolean change = true;
        while (change) {
            change = false;

            change |= solveLines(colRules);

            change |= solveLines(rowRules);

            // The cancel flag is checked only between sweeps, so a sweep in progress always
            // finishes first.
            if (multiThread_cancelSolveFlag) break;
        }

    }

    /**
     * Runs solveTrivia and turns a contradiction into a message and a false return; with detailed
     * tracing on, it first logs the table state and every rule range. A true result means no
     * contradiction was found, not that the table is complete.
     */
    private boolean _solve() {
        if (!valid) {
            MT.d(TAG, "_solve() valid:" + valid);
            return false;
        }

        try {
            if (traceSolve) MT.d(TAG, "solveTrivia() START");

            solveTrivia();

            if (traceSolve) MT.d(TAG, "solveTrivia() Finished");

            return true;
        } catch (PuzzleLogic.SolveException e) {
            MT.d(TAG, "_solve() ####################### Failed ############################");
            if (traceSolveDetails) {
                String state = getTableState();
                MT.d(TAG, " State:\n" + state);

                MT.d(TAG, " Rules:");
                for (int c = 0; c < colRules.length; c++) {
                    for (int i = 0; i < colRules[c].length; i++) {
                        MT.d(TAG, " col#" + c + " rule#" + i + ":" + colRules[c][i].describe(false));
                    }
                }
                for (int r = 0; r < rowRules.length; r++) {
                    for (int i = 0; i < rowRules[r].length; i++) {
                        MT.d(TAG, " row#" + r + " rule#" + i + ":" + rowRules[r][i].describe(false));
                    }
                }
            }
            e.printStackTrace();
            MT.messageBox("Solve table failed", e.getMessage());
        }
        return false;
    }

    /**
     * A candidate cell for guessing: its position, the bits it still allows, and a rating of how
     * much of its surroundings is already decided.
     */
    private static final class SolveGuess {
        public int r;
        public int c;
        public int bits;
        public float rating;

        public SolveGuess(int p_r, int p_c, int p_bits, float p_rating) {
            r = p_r;
            c = p_c;
            bits = p_bits;
            rating = p_rating;
        }

        public String describe() {
            return "r:" + r + " c:" + c + " bits:" + bits + " rating:" + rating;
        }
    }

    /**
     * Tries each remaining bit of the guessed cell in turn: it fixes the cell to that bit, runs
     * solveTrivia, and restores the saved state after each try. The first bit that leads to a
     * SolveException is removed from the cell and true is returned. If every bit survives, the
     * table is restored and false is returned. Verification is off during the tries because a
     * wrong guess would otherwise trip the solution check in _setBits.
     */
    private boolean solveTryValue(SolveGuess p_guess) {
        String backup = getTableState();
        int guessBit = 0;
        try {
            // The cell must still hold every bit the guess was built from; otherwise a
            // RuntimeException aborts the hard solve.
            if ((tableRC[p_guess.r][p_guess.c] & p_guess.bits) != p_guess.bits) throw new RuntimeException("solveTryValue(" + p_guess.r + "," + p_guess.c + "," + p_guess.bits + "): table changed at try position. tableRC:" + tableRC[p_guess.r][p_guess.c]);

            disableSolveVerify();
            // Bits are tried from 0x01 upward, the loop stops at the first bit not in allBits, and
            // bits the cell does not allow are skipped.
            for (guessBit = 1; (allBits & guessBit) != 0; guessBit = guessBit << 1) {
                if ((p_guess.bits & guessBit) == 0) continue;

                tableRC[p_guess.r][p_guess.c] = guessBit;
                rowChanged[p_guess.r] = true;
                colChanged[p_guess.c] = true;

                solveTrivia();

                setTableState(backup, '?');
            }
            enableSolveVerify();
            return false;
        } catch (PuzzleLogic.SolveException e) {
            setTableState(backup, '?');
            enableSolveVerify();
            // With verification on, a failing bit that the known solution contains points to a
            // solver error rather than a wrong guess, and it is raised as a RuntimeException.
            if (doSolveVerify && ((solveVerifyRC[p_guess.r][p_guess.c] & guessBit) == guessBit)) {
                // If correct bit solve() fails, abort
                throw new RuntimeException("solveTryValue(" + p_guess.r + "," + p_guess.c + "," + p_guess.bits + "): correct value try failed:" + solveVerifyRC[p_guess.r][p_guess.c]);
            }

            if (guessBit == 0) throw new RuntimeException("solveTryValue(" + p_guess.r + "," + p_guess.c + "," + p_guess.bits + "): guessBit:" + guessBit + " mismatch bits. tableRC:" + tableRC[p_guess.r][p_guess.c]);

            // Only the failing bit is removed; the cell's other bits are left for the next _solve
            // round to narrow down.
            tableRC[p_guess.r][p_guess.c] &= ~guessBit;
            rowChanged[p_guess.r] = true;
            colChanged[p_guess.c] = true;
            MT.d(TAG, "solveTryValue(" + p_guess.r + "," + p_guess.c + "," + p_guess.bits + ") guessBit:" + guessBit + " ####################### Failed ############################");
            MT.d(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Guessing solver. Each round runs _solve, and a complete table or the cancel flag returns 1.
     * Otherwise every undecided cell is rated by its four neighbours, and guesses are tried
     * best-rated first until one removes a bit; then the round repeats. Returns 0 when no guess
     * removes anything, and -1 when _solve hits a contradiction or a RuntimeException escapes.
     * With p_loop false only one guessing round runs, and the next round returns 1 after its
     * _solve.
     */
    private int _solveHard(boolean p_loop) {
        try {
            boolean[] completeRow = new boolean[rows];
            boolean[] completeCol = new boolean[cols];
            SolveGuess[] guesses = new SolveGuess[cols * rows];
            int guessCnt;
            int roundCnt = 0;
            while (_solve()) {
                if (tableIsComplete()) return 1;

                // roundCnt is 0 on the first pass, so even without p_loop one round of guessing
                // happens before this returns.
                if ((roundCnt++ > 0) && !p_loop) return 1;

                if (multiThread_cancelSolveFlag) return 1;

                // A row or column counts as complete when every cell in it holds a single bit;
                // these flags feed the ratings below.
                for (int c = 0; c < cols; c++) completeCol[c] = true;
                for (int r = 0; r < rows; r++) {
                    completeRow[r] = true;
                    for (int c = 0; c < cols; c++) {
                        if (!isSingleBit(tableRC[r][c])) {
                            completeRow[r] = false;
                            completeCol[c] = false;
                        }
                    }
                }

                guessCnt = 0;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        if (isSingleBit(tableRC[r][c])) continue;

                        // Each side adds 1 when it is the table edge or the neighbouring row or
                        // column is complete, and otherwise 0.5 if the neighbouring cell is
                        // decided. A top-left cell whose right neighbour is decided but whose
                        // lower neighbour is not, with no complete lines beside it, rates
                        // 1+1+0.5+0 = 2.5; the most a cell can get is 4.
                        float rating = 0;
                        if ((r == 0) || completeRow[r-1]) {
                            rating += 1;
                        } else {
                            if (isSingleBit(tableRC[r-1][c])) rating += 0.5f;
                        }
                        if ((r == (rows-1)) || completeRow[r+1]) {
                            rating += 1;
                        } else {
                            if (isSingleBit(tableRC[r+1][c])) rating += 0.5f;
                        }
                        if ((c == 0) || completeCol[c-1]) {
                            rating += 1;
                        } else {
                            if (isSingleBit(tableRC[r][c - 1])) rating += 0.5f;
                        }
                        if ((c == (cols-1)) || completeCol[c+1]) {
                            rating += 1;
                        } else {
                            if (isSingleBit(tableRC[r][c + 1])) rating += 0.5f;
                        }

                        guesses[guessCnt++] = new SolveGuess(r, c, tableRC[r][c], rating);
                    }
                }

                SolveGuess[] sortedGuess = new SolveGuess[guessCnt];
                for (int i = 0; i < guessCnt; i++) sortedGuess[i] = guesses[i];
                Arrays.sort(sortedGuess,
                        new Comparator<SolveGuess>() {
                            @Override
                            public int compare(SolveGuess A, SolveGuess B) {
                                // Comparing B before A sorts the ratings in descending order, so
                                // cells beside decided areas are tried first.
                                return Float.compare(B.rating, A.rating);
                            }
                        });


                boolean guessHit = false;
                for (int guessIdx = 0; !guessHit && guessIdx < guessCnt; guessIdx++) {
                    MT.d(TAG, "solveHard() about to examine Guess#" + guessIdx + ":" + sortedGuess[guessIdx].describe());

                    // try each bit; if one fails it is removed and solving starts over
                    if (solveTryValue(sortedGuess[guessIdx])) guessHit = true;

                    if (multiThread_cancelSolveFlag) return 1;
                }

                if (!guessHit) return 0;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            MT.messageBox("Solve Exception", e.getMessage());
            return -1;
        }

        return -1;
    }

    @Override
    public boolean doSimpleSolve() {
        return _solve();
    }

    @Override
    public int doHardSolve() {
        return _solveHard(false);
    }

    @Override
    public int endSolve() {
        // Reports the solve work as half-line passes per line, since solveIterations counts every
        // SolveContext.setUp. 200 passes on a 10x15 table give 200/25 = 8. The result is at least
        // 1 once more than one pass has run, and counts of 0 or 1 are returned unchanged.
        return (solveIterations > 1) ? Math.max(1, solveIterations / (rows + cols)) : solveIterations;
    }

    @Override
    public boolean usesTextSize() {
        return true;
    }

    /**
     * Renders the puzzle as HTML text in a monospace layout. Column rules are stacked above the
     * table and bottom-aligned, so each column's last rule sits on the underlined header row. Each
     * row then gets one line, with its rule lengths right-aligned before the cells. Every column
     * is as wide as its widest rule text, so headers and cells line up; in colour puzzles the rule
     * numbers and filled cells get a font colour.
     */
    @Override
    public String drawToHtml(boolean p_putState) {
        String[] rowRuleStrs = new String[rows];
        int maxRowRuleLength = 1;
        int maxColRuleCnt = 1;
        int[] maxColRuleWidths = new int[cols];

        for (int r = 0; r < rows; r++) {
            StringBuilder rsb = new StringBuilder(rowRules[r].length * 5);
            for (int i = 0; i < rowRules[r].length; i++) {
                if (i > 0) rsb.append(",");
                rsb.append(rowRules[r][i].ruleLength);
            }
            rowRuleStrs[r] = rsb.toString();
            maxRowRuleLength = Math.max(maxRowRuleLength, rowRuleStrs[r].length());
        }
        for (int c = 0; c < colRules.length; c++) {
            maxColRuleWidths[c] = 1;
            for (int i = 0; i < colRules[c].length; i++) {
                maxColRuleWidths[c] = Math.max(maxColRuleWidths[c], colRules[c][i].dsp_str.length());
            }
            maxColRuleCnt = Math.max(maxColRuleCnt, colRules[c].length);
        }

        StringBuilder sb = new StringBuilder();

        boolean color = isColor();

        // i counts header rows down from the top. A column with fewer rules is blank in the upper
        // rows, and the rule shown is colRules[c][length-1-i], so i=0 holds the last rule.
        for (int i = maxColRuleCnt - 1; i >= 0; i--) {
            sb.append("<tt>");
            if (i == 0) sb.append("<u>");
            drawHtmlCh(sb, ' ', maxRowRuleLength);

            sb.append("|");
            for (int c = 0; c < colRules.length; c++) {
                if (i >= colRules[c].length) {
                    // On the bottom header row the padding uses '_', so the underline spans the
                    // whole width.
                    drawHtmlCh(sb, (i == 0) ? '_' : ' ', maxColRuleWidths[c]);
                } else {
                    final Rule R = colRules[c][colRules[c].length - 1 - i];
                    drawHtmlCh(sb, (i == 0) ? '_' : ' ', maxColRuleWidths[c] - R.dsp_str.length());
                    if (color) sb.append("<font color=\"" + drawHtmlColor(R.dsp_RGB) + "\">");
                    sb.append(R.dsp_str);
                    if (color) sb.append("</font>");
                }
                sb.append("|");
            }
            if (i == 0) sb.append("</u>");
            sb.append("</tt><br/>\n");
        }

        for (int r = 0; r < rows; r++) {
            sb.append("<tt><u>");

            drawHtmlCh(sb, ' ', maxRowRuleLength - rowRuleStrs[r].length());
            for (int i = 0; i < rowRules[r].length; i++) {
                if (i > 0) sb.append(',');
                final Rule R = rowRules[r][i];
                if (color) {
                    sb.append("<font color=\"");
                    sb.append(drawHtmlColor(R.dsp_RGB));
                    sb.append("\">");
                }
                sb.append(R.ruleLength);
                if (color) sb.append("</font>");
            }

            sb.append('|');
            for (int c = 0; c < cols; c++) {
                char state;
                if (p_putState) {
                    state = getChar(r, c);
                } else {
                    state = '?';
                }
                char shown;
                // A cell with state '-' shows '.', a '?' shows '_', and any other state character
                // shows '#', coloured by that character's RGB in colour puzzles; with p_putState
                // false every cell shows '_'.
                if (state == '-') {
                    shown = '.';
                } else if (state == '?') {
                    shown = '_';
                } else {
                    shown = '#';
                }

                if (color && (shown == '#')) {
                    sb.append("<font color=\"");
                    sb.append(drawHtmlColor(getCharRGB(state)));
                    sb.append("\">");
                    drawHtmlCh(sb, shown, maxColRuleWidths[c]);
                    sb.append("</font>");
                } else {
                    drawHtmlCh(sb, shown, maxColRuleWidths[c]);
                }
                sb.append("|");
            }

            sb.append("</u></tt><br/>\n");
        }

        return sb.toString();
    }

    /**
     * One block of a line's rule list: its colour bit and length as parsed, plus the solver's
     * current range minStart..maxEnd, within which the whole block must lie. The setters refuse
     * any range shorter than ruleLength and mark the owning line changed.
     */
    public static final class Rule {
        public boolean isRow;
        private int lineIdx;
        public int ruleIdx;
        public int ruleBit;
        public String ruleStr;
        public int ruleLength;
        public int minStart;
        public int maxEnd;
        public String dsp_str;
        public int dsp_RGB;
        public float dsp_pos;
        public float dsp_measure;
        public float dsp_compress;

        private JalvaTo logic;

        /**
         * The text is an optional colour character followed by the length, and a text starting
         * with a digit is read as using '+'. For "b3" the bit comes from getBitsFromChar('b') and
         * the length is 3; for "3" the bit comes from '+'. dsp_str is the length alone, with ';'
         * after every row rule except the last. The starting range lies outside the line until
         * solveReduceRules clamps it.
         */
        public Rule(JalvaTo p_logic, boolean p_isRow, int p_lineIdx, int p_ruleIdx, int p_ruleCnt, String p_rule) throws NumberFormatException {
            logic = p_logic;
            isRow = p_isRow;
            lineIdx = p_lineIdx;
            ruleIdx = p_ruleIdx;
            ruleStr = p_rule;
            char ch = p_rule.charAt(0);
            if ((ch >= '0') && (ch <= '9')) {
                ch = '+';
            } else {
                p_rule = p_rule.substring(1);
            }
            ruleBit = logic.getBitsFromChar(ch);
            ruleLength = Integer.parseInt(p_rule);
            dsp_str = p_rule + (isRow && (p_ruleIdx < (p_ruleCnt - 1)) ? ";" : "");
            dsp_RGB = logic.getCharRGB(getCharFromBits(ruleBit));
            minStart = -1;
            maxEnd = 1000;
        }

        /**
         * Raising the line's flag makes solveLines and the row and column loops run this line
         * again.
         */
        private void setDirty() {
            if (isRow) {
                logic.rowChanged[lineIdx] = true;
            } else {
                logic.colChanged[lineIdx] = true;
            }
        }


        /**
         * True when the range is exactly ruleLength long, so the block's position is known.
         */
        boolean solved() {
            return (maxEnd == (minStart + ruleLength - 1));
        }

        /**
         * Rejects a start that would leave fewer than ruleLength cells before maxEnd. With
         * ruleLength 3 and maxEnd 5, a start of 3 is accepted and 4 throws SolveException, which
         * the solver treats as a contradiction.
         */
        public void setMinStart(int p_minStart, String p_reason, boolean p_reverseDescribe, boolean p_trace) throws SolveException {
            if (p_trace) MT.d(TAG, "setMinStart(" + describe(p_reverseDescribe) + "," + p_minStart + "): " + p_reason);

            if ((p_minStart + ruleLength - 1) > maxEnd) throw new SolveException("setMinStart(" + p_minStart + "): minStart+ruleLength+1>maxEnd : " + describe(p_reverseDescribe));

            minStart = p_minStart;
            setDirty();
        }

        /**
         * Mirror of setMinStart: the new end must leave room for ruleLength cells after minStart.
         */
        public void setMaxEnd(int p_maxEnd, String p_reason, boolean p_reverseDescribe, boolean p_trace) throws SolveException {
            if (p_trace) MT.d(TAG, "setMaxEnd(" + describe(p_reverseDescribe) + "," + p_maxEnd + "): " + p_reason);

            if (p_maxEnd < (minStart + ruleLength - 1)) throw new SolveException("setMaxEnd(" + p_maxEnd + "): maxEnd<minStart+ruleLength-1 : " + describe(p_reverseDescribe));

            maxEnd = p_maxEnd;
            setDirty();
        }

        /**
         * With p_reverseDescribe, the index and range are mirrored as the reversed pass sees them,
         * so trace lines from both directions use their own coordinates. A row rule at 2..6 in a
         * 10-column table reads as 3..7 when reversed.
         */
        public String describe(boolean p_reverseDescribe) {
            int describedRuleIdx, describedMinStart, describedMaxEnd;
            if (p_reverseDescribe) {
                describedRuleIdx = (isRow ? logic.rowRules[lineIdx].length : logic.colRules[lineIdx].length) - 1 - ruleIdx;
                describedMinStart = (isRow ? logic.cols : logic.rows) - 1 - maxEnd;
                describedMaxEnd = (isRow ? logic.cols : logic.rows) - 1 - minStart;
            } else {
                describedRuleIdx = ruleIdx;
                describedMinStart = minStart;
                describedMaxEnd = maxEnd;
            }
            return (isRow ? "Row " : "Column ") + lineIdx + " rule#" + describedRuleIdx+" ruleStr:"+ruleStr + " (" + describedMinStart + ".." + describedMaxEnd + ")";
        }
    }

    /**
     * A view of one line in one direction, through which the solver passes read and write. When
     * reverse is set, position p maps to tableSize-1-p and rule i to ruleCnt-1-i, and a rule's
     * start bounds become its mirrored end bounds, so code written only for the forward direction
     * also tightens from the far end. Cell writes go to tableRC and mark both the row and the
     * column changed.
     */
    private static final class SolveContext {
        boolean isRow;
        private Rule[] rules;
        public int ruleCnt;
        public int tableSize;
        int lineIdx;
        private boolean reverse;

        private JalvaTo logic;

        public SolveContext setUp(JalvaTo p_logic, Rule[][] p_rules, int p_lineIdx, boolean p_reverse) {
            logic = p_logic;
            // Whether the line is a row is decided by comparing array identity with the owner's
            // rowRules.
            isRow = p_rules == logic.rowRules;
            rules = p_rules[p_lineIdx];
            ruleCnt = rules.length;
            lineIdx = p_lineIdx;
            // A row runs across the columns, so its length is the row's width; a column's length
            // is the number of rows.
            tableSize = isRow ? p_logic.tableRC[p_lineIdx].length : p_logic.tableRC.length;
            reverse = p_reverse;
            // Each setUp counts as one half-line pass in solveIterations, which endSolve reports.
            p_logic.solveIterations++;
            return this;
        }

        public boolean lineIsChanged() {
            return isRow ? logic.rowChanged[lineIdx] : logic.colChanged[lineIdx];
        }

        public void resetLineChange() {
            if (isRow) {
                logic.rowChanged[lineIdx] = false;
            } else {
                logic.colChanged[lineIdx] = false;
            }
        }

        /**
         * Logs the line before a pass, but only when it has changed or p_forceCheck is set; a line
         * with no rules is logged either way.
         */
        public void LogLine(boolean p_forceCheck) {
            boolean changed = this.lineIsChanged();
            if (rules.length == 0) {
                MT.d(TAG, "======== " + (changed ? "changed " : "") + describeLine() + " has no rules.");
                return;
            }
            if (!changed && !p_forceCheck) return;
            MT.d(TAG, "======== " + (changed ? "Solve changed " : "No change in ") + (reverse ? "REVERSE " : "") + describeLine());
            String line = "  Table:";
            for (int i = 0; i < tableSize; i++) {
                int bits = getBits(i);
                // '?' marks a cell that still allows every bit, and a single bit prints as its
                // character.
                if (bits == logic.allBits) {
                    line += '?';
                } else if (isSingleBit(bits)) {
                    line += getCharFromBits(bits);
                } else {
                    line += bits + 0x40;
                }
            }
            MT.d(TAG, line);
        }

        public int getBits(int p_pos) {
            p_pos = reverse ? (tableSize - 1 - p_pos) : p_pos;
            return isRow ? logic.tableRC[lineIdx][p_pos] : logic.tableRC[p_pos][lineIdx];
        }

        /**
         * Both removal helpers expect the bits to be present, and callers test for that first, so
         * a missing bit is raised as a RuntimeException rather than a SolveException.
         */
        public void removeBit(int p_pos, int p_bit, String p_reason) throws SolveException {
            if (!isSingleBit(p_bit)) throw new RuntimeException("removeBit(" + p_pos + "," + p_bit + "," + p_reason + ") not single bit.");

            final int bits = getBits(p_pos);
            if ((bits & p_bit) != p_bit) throw new RuntimeException("removeBit(" + p_pos + "," + p_bit + "," + p_reason + ") bit not set. bits:" + bits);

            _setBits(p_pos, ~p_bit & bits, p_reason);
        }

        public void removeBits(int p_pos, int p_bit, String p_reason) throws SolveException {
            final int bits = getBits(p_pos);
            if ((bits & p_bit) != p_bit) throw new RuntimeException("removeBit(" + p_pos + "," + p_bit + "," + p_reason + ") bit not set. bits:" + bits);

            _setBits(p_pos, ~p_bit & bits, p_reason);
        }

        /**
         * Narrows the cell to exactly p_bit; _setBits throws SolveException if the cell no longer
         * allows it.
         */
        public void setBit(int p_pos, int p_bit, String p_reason) throws SolveException {
            if (!isSingleBit(p_bit)) throw new RuntimeException("setBit(" + p_pos + "," + p_bit + "," + p_reason + ") not single bit.");

            _setBits(p_pos, p_bit, p_reason);
        }

        /**
         * Writes p_bits to the cell, which must be a subset of the cell's current bits, so cells
         * only narrow. A cell holding 0x03 cannot be set to 0x04, because 0x03 & 0x04 is 0; the
         * line is then contradictory and SolveException is thrown. Both the row and the column are
         * marked changed, so the crossing line gets another pass.
         */
        private void _setBits(int p_pos, int p_bits, String p_reason) throws SolveException {
            int pos = reverse ? (tableSize - 1 - p_pos) : p_pos;
            int c, r;
            if (isRow) {
                r = lineIdx;
                c = pos;
            } else {
                r = pos;
                c = lineIdx;
            }
            // With verification on, the new bits must still contain the known solution for the
            // cell; losing it is raised as a RuntimeException.
            if (logic.doSolveVerify && ((logic.solveVerifyRC[r][c] & p_bits) != logic.solveVerifyRC[r][c])) throw new RuntimeException("SolveContext.setBits(" + p_pos + (reverse ? "(reverse)" : "") + "," + p_bits + "): value mismatch. c:" + c + " r:" + r + " verifyV:" + logic.solveVerifyRC[r][c]);

            if ((logic.tableRC[r][c] & p_bits) != p_bits) throw new SolveException("SolveContext.setBits(" + p_pos + (reverse ? "(reverse)" : "") + "," + p_bits + "): value cannot be extended. c:" + c + " r:" + r + " value:" + logic.tableRC[r][c]);

            if (logic.traceSolveDetails) MT.d(TAG, "setBits(" + p_pos + "," + p_bits + "," + p_reason + ") r:" + r + " c:" + c);

            logic.tableRC[r][c] = p_bits;
            logic.rowChanged[r] = true;
            logic.colChanged[c] = true;
        }

        private Rule gimmeRule(int ruleIdx) {
            return reverse ? rules[(rules.length - 1 - ruleIdx)] : rules[ruleIdx];
        }

        public int ruleLength(int ruleIdx) {
            return gimmeRule(ruleIdx).ruleLength;
        }

        /**
         * In reverse, the earliest start seen from the far end is the mirrored maxEnd: with
         * tableSize 10 and maxEnd 7 it is 2.
         */
        public int minStart(int ruleIdx) {
            return reverse ? (tableSize - 1 - rules[(rules.length - 1 - ruleIdx)].maxEnd) : (rules[ruleIdx].minStart);
        }

        /**
         * The reverse setters write the opposite bound of the underlying rule at the mirrored
         * position, so a raised start seen from the far end lowers the forward maxEnd.
         */
        public void setMinStart(int ruleIdx, int pos, String p_reason) throws SolveException {
            if (reverse) {
                rules[(rules.length - 1 - ruleIdx)].setMaxEnd(tableSize - 1 - pos, p_reason, reverse, logic.traceSolveDetails);
            } else {
                rules[ruleIdx].setMinStart(pos, p_reason, reverse, logic.traceSolveDetails);
            }
        }

        /**
         * Earliest end: minStart+ruleLength-1 going forward, or in reverse the mirrored latest
         * start, maxEnd-ruleLength+1.
         */
        public int minEnd(int ruleIdx) {
            if (reverse) {
                final Rule R = rules[(rules.length - 1 - ruleIdx)];
                return tableSize - 1 - (R.maxEnd - R.ruleLength + 1);
            } else {
                final Rule R = rules[ruleIdx];
                return R.minStart + R.ruleLength - 1;
            }
        }

        /**
         * Latest start: maxEnd-ruleLength+1 going forward, or in reverse the mirrored earliest
         * end.
         */
        public int maxStart(int ruleIdx) {
            if (reverse) {
                final Rule R = rules[(rules.length - 1 - ruleIdx)];
                return tableSize - 1 - (R.minStart + R.ruleLength - 1);
            } else {
                final Rule R = rules[ruleIdx];
                return R.maxEnd - R.ruleLength + 1;
            }
        }

        /**
         * In reverse, a block starting at pos spans pos..pos+ruleLength-1 from the far end, which
         * going forward is tableSize-pos-ruleLength..tableSize-1-pos; the forward minStart is set
         * to the first of these. With tableSize 10, pos 2 and length 3 that is 5, a forward span
         * of 5..7.
         */
        public void setMaxStart(int ruleIdx, int pos, String p_reason) throws SolveException {
            if (reverse) {
                final Rule R = rules[(rules.length - 1 - ruleIdx)];
                R.setMinStart(tableSize - 1 - pos - R.ruleLength + 1, p_reason, reverse, logic.traceSolveDetails);
            } else {
                final Rule R = rules[ruleIdx];
                // Going forward, a latest start of pos means the block must end by
                // pos+ruleLength-1.
                R.setMaxEnd(R.ruleLength + pos - 1, p_reason, reverse, logic.traceSolveDetails);
            }
        }

        public int maxEnd(int ruleIdx) {
            return reverse ? (tableSize - 1 - rules[(rules.length - 1 - ruleIdx)].minStart) : (rules[ruleIdx].maxEnd);
        }

        public void setMaxEnd(int ruleIdx, int pos, String p_reason) throws SolveException {
            if (reverse) {
                rules[(rules.length - 1 - ruleIdx)].setMinStart(tableSize - 1 - pos, p_reason, reverse, logic.traceSolveDetails);
            } else {
                rules[ruleIdx].setMaxEnd(pos, p_reason, reverse, logic.traceSolveDetails);
            }
        }

        public String describe(int ruleIdx) {
            return (reverse ? "<<" : ">>") + ((ruleIdx >= 0) && (ruleIdx < rules.length) ? gimmeRule(ruleIdx).describe(reverse) : " rule out of bounds:" + ruleIdx);
        }

        public String describeLine() {
            return (isRow ? "Row#" : "Col#") + lineIdx;
        }

        public int ruleBit(int ruleIdx) {
            return reverse ? rules[(rules.length - 1 - ruleIdx)].ruleBit : rules[ruleIdx].ruleBit;
        }
    }
}
