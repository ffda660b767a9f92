/*
 * Implements the Mosaic puzzle: each clue in ruleRC (0..9, -1 for none) states how many cells of
 * its 3x3 neighbourhood, itself included, are filled. tableRC holds each cell as two bits, where
 * bit 0x1 cleared means filled and bit 0x2 cleared means empty, so 2 is filled, 1 is empty and 3
 * is open. Text definitions with one line per row are parsed into ruleRC and are written back,
 * rotated or resized. solveTrivia repeatedly applies deductions from single clues. doHardSolve
 * turns clues into Sum range constraints kept in dupMap and cellMap, combines overlapping Sums to
 * tighten them, and writes forced cells back through setTableValue. generateTriviaRules reuses
 * solveTrivia to choose clues for a finished picture.
 */
package net.jalvato;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MosaicLogic extends PuzzleLogic {
  /**
   * Also the base of the cell code r*_maxTableSize+c used by Sum, cellMap and applySumsToTable;
   * decoding with / and % is exact only while rows and columns stay below 40, and cellMap has one
   * slot per possible code.
   */
  private static final int _maxTableSize=40;
  static final int defaultColor=0xff3d4f83;

  /**
   * The type tag matches the one createPuzzle stores in puzzleType.
   */
  @Override
  public String getPuzzleType() {
    return "M";
  }

  @Override
  protected int minTableSize() {
    return 5;
  }
  @Override
  protected int maxTableSize() {
    return _maxTableSize;
  }
  @Override
  public int getDefaultColor() {
    return defaultColor;
  }

  /**
   * Builds an empty p_rows x p_cols puzzle: the state has '-' per cell and the definition '.' per
   * cell, meaning no clues, with rows joined by '\n' and no trailing newline. For 2 rows and 3
   * columns the definition is two lines of "...". A p_rows below 1 still yields one row.
   */
  static Puzzle createPuzzle(int p_rows,int p_cols) {
    Puzzle puzzle=new Puzzle();
    puzzle.puzzleType="M";
    StringBuilder state=new StringBuilder();
    for(int c=0;c<p_cols;c++) {
      state.append('-');
    }
    String line=state.toString();
    for(int r=1;r<p_rows;r++) {
      state.append('\n');
      state.append(line);
    }
    puzzle.puzzleState=state.toString();
    puzzle.puzzleDef=puzzle.puzzleState.replace('-','.');
    puzzle.puzzleSolvedEver=true;
    return puzzle;
  }

  /**
   * Serializes ruleRC row by row: -1 becomes '.', a clue up to 9 becomes its digit, and a larger
   * value throws. Rows are separated by '\n' without a trailing one, which is the layout
   * setTableDef reads back. When the table is not valid, an empty string is returned.
   */
  @Override
  public String getTableDef() {
    if(valid) {
      StringBuilder sb=new StringBuilder();
      for(int r=0;r<ruleRC.length;r++) {
        if(r>0) {
          sb.append("\n");
        }
        for(int c=0;c<ruleRC[r].length;c++) {
          int R=ruleRC[r][c];
          char ch;
          if(R==-1) {
            ch='.';
          } else {
            if(r>=0&&R<=9) {
              ch=(char)('0'+R);
            } else {
              throw new RuntimeException("getTableDef() unhandled Rule:"+R+" at row:"+r+" col:"+c);
            }
          }
          sb.append(ch);
        }
      }
      return sb.toString();
    } else {
      MT.d(TAG,"getTableDef() valid:"+valid);
      return "";
    }
  }

  /**
   * Counts the cells in the 3x3 neighbourhood of (r,c), clipped at the borders, whose bit 0x1 is
   * cleared, meaning filled; this is the clue the current picture implies. A corner sees 4 cells,
   * an edge cell 6 and an interior cell 9.
   */
  public int parseCell(int r,int c) {
    int setCnt=0;
    for(int r1=Math.max(r-1,0);r1<=Math.min(r+1,rows-1);r1++) {
      for(int c1=Math.max(c-1,0);c1<=Math.min(c+1,cols-1);c1++) {
        if((tableRC[r1][c1]&0x1)==0) {
          setCnt++;
        }
      }
    }
    return setCnt;
  }

  /**
   * Recomputes every existing clue from the current fill, leaves '.' cells without a clue, and
   * returns the new definition text.
   */
  @Override
  public String parseTable() {
    for(int r=0;r<rows;r++) {
      for(int c=0;c<cols;c++) {
        if(ruleRC[r][c]!=-1) {
          ruleRC[r][c]=parseCell(r,c);
        }
      }
    }
    return getTableDef();
  }

  /**
   * Rebuilds the grid from text. The row count is the number of lines and the column count is the
   * longest line. Both arrays are newly allocated, every cell is reset to allBits (open), and then
   * the clues are parsed. valid ends true only if setColorDef and the parse both succeed; null
   * input leaves valid false.
   */
  @Override
  public boolean setTableDef(String p_tableDef) {
    boolean result=false;
    valid=false;
    if(p_tableDef!=null) {
      // The -1 limit keeps trailing empty lines, so a definition ending in '\n' gains an extra
      // all-'.' row instead of losing it.
      String[] rowDefs=p_tableDef.split("\n",-1);
      rows=rowDefs.length;
      int r,l,c;
      cols=0;
      for(r=0;r<rows;r++) {
        l=rowDefs[r].length();
        if(cols<l) {
          cols=l;
        }
      }
      ruleRC=M.createIntArray(rows,cols);
      tableRC=M.createIntArray(rows,cols);
      if(setColorDef("")) {
        for(r=0;r<rows;r++) {
          for(c=0;c<cols;c++) {
            tableRC[r][c]=allBits;
          }
        }
        valid=_updateTableDef(rowDefs);
        result=valid;
      }
    }
    return result;
  }

  /**
   * Replaces the clues but keeps the grid size and the cell states. The line count must equal
   * rows; _updateTableDef pads short lines with '.' or cuts long ones to cols, so a width change
   * goes unnoticed. p_tableDef must not be null, because split is called on it directly.
   */
  @Override
  public boolean updateTableDef(String p_tableDef) {
    boolean result=false;
    String[] rowDefs=p_tableDef.split("\n",-1);
    if(rowDefs.length!=rows) {
      MT.e(TAG,"updateTableDef() rows mismatch rows:"+rows+" defs:"+rowDefs.length+");tableDef:"+p_tableDef);
      valid=false;
    } else {
      result=valid=_updateTableDef(rowDefs);
    }
    return result;
  }
  /**
   * Writes each character into ruleRC: '.' or a position past the end of a short or missing line
   * gives -1, and a digit gives its value. Any other character shows an error box and returns
   * false at once, so earlier rows stay updated and later ones keep their old clues.
   */
  boolean _updateTableDef(String[] p_rowDefs) {
    for(int r=0;r<rows;r++) {
      String row;
      if(r<p_rowDefs.length) {
        row=p_rowDefs[r];
      } else {
        row="";
      }
      int l=row.length();
      for(int c=0;c<cols;c++) {
        char ch;
        if(c<l) {
          ch=row.charAt(c);
        } else {
          ch='.';
        }
        int R;
        if(ch=='.') {
          R=-1;
        } else if(ch>='0'&&ch<='9') {
          R=ch-'0';
        } else {
          for(int i=0;i<p_rowDefs.length;i++) {
            MT.d(TAG," row["+i+"]:\""+p_rowDefs[i]+"\"");
          }
          MT.messageBox("Error parsing puzzle definition","Unhandled char:"+ch+"("+(ch+0)+") at row:"+r+" col:"+c);
          return false;
        }
        ruleRC[r][c]=R;
      }
    }
    return true;
  }

  /**
   * Returns a clue-free definition of p_rows lines of p_cols dots; for example, 3 rows and 2
   * columns give ".." three times joined by '\n'. With p_rows 0 it still returns one line.
   */
  @Override
  protected String _getResizeDef(int p_rows,int p_cols) {
    StringBuilder sb=new StringBuilder();
    for(int i=p_cols;i>0;i--) {
      sb.append(".");
    }
    String line=sb.toString();
    for(int i=p_rows;i>1;i--) {
      sb.append("\n");
      sb.append(line);
    }
    return sb.toString();
  }

  /**
   * Writes the clues rotated a quarter turn clockwise: output row c is input column c read from
   * the bottom row up. For input rows "12" and "34" the result is "31" then "42". The size comes
   * from ruleRC, not from the arguments, and ruleRC needs at least one row.
   */
  @Override
  public String getRotateDef(int p_rows,int p_cols) {
    if(valid) {
      StringBuilder sb=new StringBuilder();
      for(int c=0;c<ruleRC[0].length;c++) {
        if(c>0) {
          sb.append("\n");
        }
        for(int r=ruleRC.length-1;r>=0;r--) {
          int R=ruleRC[r][c];
          char ch;
          if(R==-1) {
            ch='.';
          } else {
            if(r>=0&&R<=9) {
              ch=(char)('0'+R);
            } else {
              throw new RuntimeException("getRotateDef() unhandled Rule:"+R+" at row:"+r+" col:"+c);
            }
          }
          sb.append(ch);
        }
      }
      return sb.toString();
    } else {
      MT.d(TAG,"getRotateDef() valid:"+valid);
      return "";
    }
  }

  /**
   * Chooses clues for the picture in tableRC so the puzzle can be solved by solveTrivia alone.
   * First, clues are recomputed from the picture, for every cell when p_full and otherwise only
   * for existing clues. Each pass then solves a scratch board that starts open, drops clues that
   * never changed a cell, and gives back the clue of every neighbour of a cell left undecided.
   * Finally, redundant all-or-nothing clues are thinned out.
   */
  public void generateTriviaRules(boolean p_full) {
    int r;
    for(r=0;r<rows;r++) {
      for(int c=0;c<cols;c++) {
        if(p_full||ruleRC[r][c]!=-1) {
          ruleRC[r][c]=parseCell(r,c);
        }
      }
    }
    // solvableRC and solveUsage are not reset between passes, so a second pass continues where the
    // first stopped, using the clues added after it, and usage keeps adding up.
    final int[][] solvableRC=M.createIntArray(rows,cols);
    final int[][] solveUsage=M.createIntArray(rows,cols);
    int n,c,R;
    for(r=0;r<rows;r++) {
      for(c=0;c<cols;c++) {
        solvableRC[r][c]=allBits;
      }
    }

    for(n=0;n<(p_full ? 1 : 2);n++) {
      // solveTrivia works on the fields tableRC and usageRC, so the scratch board is swapped in.
      // The finally block restores the picture even after a contradiction, because parseCell below
      // must read the real picture.
      int[][] tmpRC=tableRC;
      try {
        tableRC=solvableRC;
        usageRC=solveUsage;
        solveTrivia();
      } catch (SolveException e) {
        MT.d(TAG," ####### generateTriviaRules(): doSimpleSolve() #"+n+" failed");
        e.printStackTrace();
      } finally {
        tableRC=tmpRC;
        usageRC=null;
      }

      for(r=0;r<rows;r++) {
        for(c=0;c<cols;c++) {
          // A clue with zero usage never forced a cell in this solve, so it is removed.
          if(solveUsage[r][c]==0) {
            ruleRC[r][c]=-1;
          }
        }
      }
      for(r=0;r<rows;r++) {
        for(c=0;c<cols;c++) {
          // A cell still holding more than one bit was not deduced, so every clueless cell around
          // it, itself included, gets the clue the picture implies.
          if(!isSingleBit(solvableRC[r][c])) {
            for(int r1=Math.max(r-1,0);r1<=Math.min(r+1,rows-1);r1++) {
              for(int c1=Math.max(c-1,0);c1<=Math.min(c+1,cols-1);c1++) {
                if(ruleRC[r1][c1]==-1) {
                  ruleRC[r1][c1]=parseCell(r1,c1);
                }
              }
            }
          }
        }
      }
      // Trace grid with three characters per cell. The first is '[' for a filled picture cell. The
      // second is the clue, '#' for a filled clueless cell, or a space. The third is '+' for a
      // used clue, ']' to close a decided filled cell, or '?' for a cell the solve left open.
      if(traceSolve||traceSolveDetails) {
        StringBuilder sb=new StringBuilder();
        int v;
        for(r=0;r<rows;r++) {
          sb.append("\n");
          for(c=0;c<cols;c++) {
            R=ruleRC[r][c];
            v=tableRC[r][c];
            sb.append(v==1 ? ' ' : '[');
            sb.append(R==-1 ? (v==1 ? " " : "#") : (""+R));
            sb.append(solveUsage[r][c]>0 ? '+' : (isSingleBit(solvableRC[r][c]) ? (v==1 ? ' ' : ']') : '?'));
          }
        }
        MT.d(TAG," pass#"+n+" table:"+sb.toString());
      }
    }
    // drop full rules lying between two equally full neighbours in a row or column
    int full,full2;
    // The scan changes ruleRC in place, so a dropped clue no longer counts as full for the cells
    // after it. In a top row reading 0 0 0 0, cell (0,1) sees full 1 on both sides and is dropped;
    // (0,2) then has a clueless left neighbour and is kept.
    for(r=0;r<rows;r++) {
      for(c=0;c<cols;c++) {
        full=isFullRule(r,c);
        if(full!=0) {
          full2=isFullRule(r-1,c);
          if(full2!=full||isFullRule(r+1,c)!=full) {
            full2=isFullRule(r,c-1);
            if(full2!=full||isFullRule(r,c+1)!=full) {
              continue;
            }
          }
          // Two full neighbours on opposite sides together cover the whole neighbourhood of the
          // middle clue and fix it entirely, so the middle clue adds nothing.
          ruleRC[r][c]=-1;
        }
      }
    }
  }

  /**
   * Returns 1 for a 0 clue and 2 for a clue equal to its neighbourhood size (4 in a corner, 6 on
   * an edge, or 9). It returns 0 for any other clue, a missing clue or a position outside the
   * grid, so a cell on the border never matches a neighbour past the edge.
   */
  private final int isFullRule(int p_r,int p_c) {
    int result=1;
    if(p_r<0||p_r>=ruleRC.length) {
      result=0;
    } else if(p_c<0||p_c>=ruleRC[p_r].length) {
      result=0;
    } else {
      int R=ruleRC[p_r][p_c];
      if(R==0) {
        result=1;
      } else {
        final boolean twoRow=(p_c==0||p_c==(cols-1));
        final boolean twoCol=(p_r==0||p_r==(rows-1));
        if(twoRow&&twoCol&&R==4) {
          result=2;
        } else if((twoRow||twoCol)&&R==6) {
          result=2;
        } else if(R==9) {
          result=2;
        } else {
          result=0;
        }
      }
    }
    return result;
  }

  /**
   * Checks what the clue R at (r,c) forces on its own. It counts filled, emptied and total
   * neighbours, and throws SolveException when more cells are filled than R or too few are left to
   * reach R. If the open cells must all be filled (emptied plus R equals total) or all emptied
   * (filled equals R), it returns a CellSolve whose value is the number of open cells. Otherwise,
   * or when there is no clue, it returns null. A given p_solve is updated in place instead of
   * allocating a new one.
   */
  private CellSolve _canSolveTrivialCell(int r,int c,int R,CellSolve p_solve) throws SolveException {
    if(R==-1) {
      // no rule on this cell, nothing to solve
    } else {
      int setCnt=0;
      int clrCnt=0;
      int allCnt=0;
      for(int r1=Math.max(r-1,0);r1<=Math.min(r+1,rows-1);r1++) {
        for(int c1=Math.max(c-1,0);c1<=Math.min(c+1,cols-1);c1++) {
          if((tableRC[r1][c1]&0x1)==0) {
            setCnt++;
          }
          if((tableRC[r1][c1]&0x2)==0) {
            clrCnt++;
          }
          allCnt++;
        }
      }
      // For example, R=3 inside the grid with 1 filled and 6 emptied: 6+3=9 gives setAll, and
      // value 9-1-6=2 open cells must be filled.
      if(setCnt>R) {
        throw new SolveException("SolveCell problem @"+r+","+c+": _canSolveTrivialCell() too many filled cells. setCtn:"+setCnt+" R:"+R+" allCnt:"+allCnt);
      } else if(clrCnt+R>allCnt) {
        throw new SolveException("SolveCell problem @"+r+","+c+": _canSolveTrivialCell() too many erased cells. clrCtn:"+clrCnt+" R:"+R+" allCnt:"+allCnt);
      }
      boolean setAll=clrCnt+R==allCnt;
      boolean clrAll=setCnt==R;
      if(traceSolveDetails) {
        MT.d(TAG,"_canSolveTrivialCell() r:"+r+" c:"+c+" R:"+R+" set:"+setCnt+" clr:"+clrCnt+" all:"+allCnt+" setAll:"+setAll+" clrAll:"+clrAll);
      }
      // Both hold only when no neighbour is open, so there is nothing to report.
      if(setAll&clrAll) {
        // all neighbours already decided, nothing left to do
      } else if(setAll|clrAll) {
        int value=(allCnt-setCnt-clrCnt);
        if(p_solve==null) {
          return new CellSolve(r,c,setAll,setCnt,clrCnt,allCnt,R,value);
        } else {
          p_solve.update(r,c,setAll,setCnt,clrCnt,allCnt,R,value);
          return p_solve;
        }
      }
    }
    return null;
  }
  /**
   * Applies a CellSolve to every open neighbour (both bits still set): it clears bit 0x1 to fill a
   * cell or bit 0x2 to empty it, and with doSolveVerify it checks each result against
   * solveVerifyRC. The number of cells changed must equal the solution's value, so the solution
   * has to be re-checked against the current table just before this call. Returns whether any cell
   * changed.
   */
  private boolean _doSolveTrivialCell(CellSolve p_solution) {
    boolean result=false;
    int r=p_solution.r;
    int c=p_solution.c;
    boolean isSet=p_solution.isSet;
    int change=0;
    for(int r1=Math.max(r-1,0);r1<=Math.min(r+1,rows-1);r1++) {
      for(int c1=Math.max(c-1,0);c1<=Math.min(c+1,cols-1);c1++) {
        if((tableRC[r1][c1]&0x3)==0x3) {
          if(traceSolveDetails) {
            MT.d(TAG,"_doSolveTrivialCell("+p_solution+")");
          }
          if(isSet) {
            tableRC[r1][c1]&=~0x1;
            if(doSolveVerify&&tableRC[r1][c1]!=solveVerifyRC[r1][c1]) {
              throw new RuntimeException("_doSolveTrivialCell() value SET mismatch. v:"+tableRC[r1][c1]+" verifyV:"+solveVerifyRC[r1][c1]+" "+p_solution.toString());
            }
          } else {
            tableRC[r1][c1]&=~0x2;
            if(doSolveVerify&&tableRC[r1][c1]!=solveVerifyRC[r1][c1]) {
              throw new RuntimeException("_doSolveTrivialCell() value CLR mismatch. v:"+tableRC[r1][c1]+" verifyV:"+solveVerifyRC[r1][c1]+" "+p_solution.toString());
            }
          }
          change++;
        }
      }
    }
    if(change!=p_solution.value) {
      throw new RuntimeException("Solution value mismatch change:"+change+" "+p_solution.toString());
    } else {
      result=change>0;
    }
    return result;
  }
  /**
   * Runs rounds until one makes no change, counting each round in solveIterations. A round first
   * sorts every clue's CellSolve into buckets by value (0..9, the most open cells a neighbourhood
   * can have), then works through the buckets from the largest value down. Each entry is
   * re-checked, because earlier fixes in the round may already have decided some of its cells, and
   * is then applied; when usageRC is set, the clue's usage is counted.
   */
  @Override
  public void solveTrivia() throws SolveException {
    boolean change= true;
    @SuppressWarnings("unchecked")
    final LinkedList<CellSolve>[] solution_lists=new LinkedList[10];
    CellSolve solution;
    int r,c;
    while(change) {
      // Solve Locate
      solveIterations++;
      for(r=0;r<rows;r++) {
        for(c=0;c<cols;c++) {
          solution=_canSolveTrivialCell(r,c,ruleRC[r][c],null);
          if(solution!=null) {
            if(solution_lists[solution.value]==null) {
              solution_lists[solution.value]=new LinkedList<CellSolve>();
            }
            solution_lists[solution.value].add(solution);
          }
        }
      }
      change=false;
      // Solve Fix
      for(int v=solution_lists.length-1;v>=0;v--) {
        final LinkedList<CellSolve> solution_list=solution_lists[v];
        if(solution_list!=null) {
          if(traceSolve||traceSolveDetails) {
            MT.d(TAG,"solveTrivia() processing list of value:"+v+" length:"+solution_list.size());
          }
          while(!solution_list.isEmpty()) {
            solution=solution_list.removeFirst();
            //re-check
            solution=_canSolveTrivialCell(solution.r,solution.c,solution.rule,solution);
            // When the re-check changes the value, the entry is also queued in its new bucket. If
            // that bucket was already passed this round, the entry waits there for the next round,
            // where its re-check updates or drops it.
            if(solution!=null&&solution.value!=v&&solution.value>0) {
              if(solution_lists[solution.value]==null) {
                solution_lists[solution.value]=new LinkedList<CellSolve>();
              }
              solution_lists[solution.value].add(solution);
            }
            if(solution!=null) {
              if(_doSolveTrivialCell(solution)) {
                if(usageRC!=null) {
                  usageRC[solution.r][solution.c]++;
                }
                change=true;
              }
            }
          }
        }
      }
    }
  }

  /** Sums class */
  public static final class Sum {
    /**
     * Source of seqId; clear() takes a new number each time, so a cleared Sum gets a new identity
     * in cellMap.
     */
    private static int sumIdSeq=0;
    public Integer seqId;
    /**
     * A Sum states that between minCnt and maxCnt of its cellCnt cells are filled. Cells are codes
     * r*_maxTableSize+c kept in ascending order, which the merge in combineSums relies on;
     * calculateSums adds them in row-major order and every later step keeps that order. Nine slots
     * are enough because every Sum is a subset of one clue's neighbourhood.
     */
    public int[] cells;
    public int cellCnt;
    /**
     * -1 until set; calculateSums gives an exact count, and combining may leave a range.
     */
    public int minCnt;
    public int maxCnt;
    public String ruleName;
    String longIdCache;
    boolean idDirty=true;
    StringBuilder idsb=new StringBuilder();
    private MosaicLogic logic;

    public Sum(MosaicLogic p_logic) {
      this.cells=new int[9];
      logic=p_logic;
      clear();
    }

    public void clear() {
      this.seqId=sumIdSeq++;
      this.idDirty=true;
      this.cellCnt=0;
      this.minCnt=-1;
      this.maxCnt=-1;
    }

    /**
     * Callers must add cells in ascending order and no more than nine.
     */
    public void addCell(int p_cell) {
      this.idDirty=true;
      this.cells[this.cellCnt++]=p_cell;
    }

    /**
     * The key of dupMap: each cell written as "r,c" and joined by '+', so codes 41 and 83 give
     * "1,1+2,3". It is rebuilt whenever idDirty is set. Two Sums over the same cells share a key
     * because both keep their cells sorted.
     */
    public String getLongId() {
      if(idDirty) {
        idsb.setLength(0);
        for(int i=0;i<cellCnt;i++) {
          int cell=cells[i];
          if(i>0) {
            idsb.append('+');
          }
          idsb.append(cell/_maxTableSize);
          idsb.append(',');
          idsb.append(cell%_maxTableSize);
        }
        longIdCache=idsb.toString();
      }
      return longIdCache;
    }

    /**
     * Puts into p_map every stored Sum that shares at least one cell with this one, keyed by seqId
     * so that a Sum sharing several cells appears once; this Sum itself is included when it is
     * stored. foundCnt counts visits, not distinct Sums.
     */
    public void findCommoncellSums(Map<Integer, Sum> p_map) {
      int foundCnt=0;
      for(int i=0;i<cellCnt;i++) {
        int cell=cells[i];
        if(logic.cellMap[cell]!=null) {
          for(Map.Entry<Integer, Sum> entry:logic.cellMap[cell].entrySet()) {
            p_map.put(entry.getKey(),entry.getValue());
            foundCnt++;
          }
        }
      }
      if(logic.traceSolveDetails) {MT.d(TAG,"findCommoncellSums() this:"+this+" found:"+foundCnt);}
    }

    @Override
    public String toString() {
      return "Sum(#"+seqId+ruleName+":"+getLongId()+"="+minCnt+((minCnt==maxCnt) ? "" : (".."+maxCnt))+")";
    }

    /**
     * If dupMap already holds a Sum under this Sum's current key, that Sum's range is narrowed to
     * the intersection of both ranges and true is returned; this Sum itself is not stored. For
     * example, a stored 1..3 and this 2..4 leave the stored Sum at 2..3.
     */
    private boolean updateDup(String p_reason) {
      Sum dup=logic.dupMap.get(getLongId());
      boolean result=(dup!=null);
      if(result) {
        if(logic.traceSolveDetails) {MT.d(TAG," updateDup("+p_reason+") dupMap already contains:"+dup+" this:"+this);}
        if(dup.minCnt<this.minCnt||dup.maxCnt>this.maxCnt) {
          dup.minCnt=Math.max(dup.minCnt,this.minCnt);
          dup.maxCnt=Math.min(dup.maxCnt,this.maxCnt);
          logic.solveAdvanceCnt++;
          if(logic.traceSolveDetails) {MT.d(TAG," updateDup("+p_reason+") refined rule minCnt/maxCnc :"+dup);}
        }
      }
      return result;
    }

    /**
     * Stores this Sum in dupMap and in the cellMap of each of its cells, unless the same cell set
     * is already stored, in which case only the range is merged. A stored Sum belongs to the maps
     * from then on, so callers take a fresh Sum rather than reuse it.
     */
    public boolean checkDupAndSave(String p_ruleName) {
      String longId=getLongId();
      boolean result=updateDup(p_ruleName);
      if(!result) {
        logic.dupMap.put(longId,this);
        logic.solveAdvanceCnt++;
        for(int i=0;i<cellCnt;i++) {
          int cell=cells[i];
          Map<Integer,Sum> map=logic.cellMap[cell];
          if(map==null) {
            map=logic.cellMap[cell]=new HashMap<Integer,Sum>();
          }
          map.put(seqId,this);
        }
        if(logic.traceSolveDetails) {ruleName="["+p_ruleName+"]";}
        if(logic.traceSolveDetails) {MT.d(TAG," checkDupAndSave("+p_ruleName+") saved new Sum:"+this);}
        result=true;
      }
      return result;
    }

    /**
     * Skips a Sum whose range is 0..cellCnt, because any fill satisfies it; this also drops an
     * empty Sum with range 0..0. Rule names are joined only when traceSolveDetails is on.
     */
    public boolean checkSenseAndSave(String p_sum1ruleName,String p_oper,String p_sum2ruleName) {
      boolean result;
      if(minCnt==0&&maxCnt==cellCnt) {
        if(logic.traceSolveDetails) {MT.d(TAG,"checkSenseAndSave("+p_sum1ruleName+p_oper+p_sum2ruleName+") rule has no sense. this:"+this);}
        result=false;
      } else {
        result=checkDupAndSave(logic.traceSolveDetails ? (p_sum1ruleName+p_oper+p_sum2ruleName) : null);
      }
      return result;
    }
    /**
     * The entry under seqId must be this Sum, otherwise the maps disagree and a RuntimeException
     * is thrown.
     */
    private void removeFromCellMap(int p_cell) {
      Sum removed=logic.cellMap[p_cell].remove(seqId);
      if(removed!=this) {
          throw new RuntimeException("removeFromCellMap("+p_cell+") cellMap removed object is not self. removed:"+removed+" this:"+this);
      }
    }
    /**
     * Takes a decided cell out of this Sum. The Sum first leaves dupMap under its old key, because
     * the key changes with the cells. The shift keeps the order, and the cell must occur exactly
     * once. Afterwards the Sum is either merged into an existing Sum with the same cells and
     * emptied, or entered again under its new key; with no cells left, it stays out of both maps.
     */
    public void removeCell(int p_cell,boolean p_set) {
      Sum removed;
      if(logic.traceSolveDetails) {MT.d(TAG,"removeCell("+p_cell+","+p_set+") this:"+this);}
      removeFromCellMap(p_cell);
      removed=logic.dupMap.remove(getLongId());
      if(removed!=this) {
          throw new RuntimeException("removeCell("+p_cell+") dupMap removed object is not self. removed:"+removed+" this:"+this);
      }
      int foundCnt=0;
      for(int i=0;i<cellCnt;i++) {
        int cell=cells[i];
        if(cell==p_cell) {
          foundCnt++;
        } else {
          if(foundCnt>0) {
              cells[i-foundCnt]=cell;
          }
        }
      }
      if(foundCnt!=1) {
        throw new RuntimeException("removeCell("+p_cell+","+p_set+") foundCnt mismatch:"+foundCnt+" this:"+this);
      }
      cellCnt=cellCnt-foundCnt;
      // A filled cell lowers both bounds by one (minCnt not below 0), while an emptied cell leaves
      // them as they are. For example, 2..2 over codes 41, 42 and 81 with 42 filled becomes 1..1
      // over 41 and 81.
      if(p_set) {
        minCnt=Math.max(minCnt-foundCnt,0);
        maxCnt=maxCnt-foundCnt;
        if(maxCnt<0) {
          throw new RuntimeException("removeCell("+p_cell+","+p_set+") minCnt/maxCnt underflow, foundCnt:"+foundCnt+" this:"+this);
        }
      }
      idDirty=true;
      if(cellCnt>0) {
        if(updateDup("removeCell")) {
          if(logic.traceSolveDetails) {MT.d(TAG," found a pre-duplicate in-after removeCell("+p_cell+","+p_set+"), purging this:"+this);}
          for(int i=0;i<cellCnt;i++) {
            int cell=cells[i];
            removeFromCellMap(cell);
          }
          cellCnt=0;
        } else {
          if(logic.traceSolveDetails) {MT.d(TAG," re-dupMap as "+getLongId());}
          logic.dupMap.put(getLongId(),this);
        }
      }
      if(logic.traceSolveDetails) {MT.d(TAG," after removeCell("+p_cell+","+p_set+") cellCnt:"+cellCnt+" foundCnt:"+foundCnt+" this:"+this);}
    }
  }

  /** local Solve variables */
  private int[][] usageRC=null;
  /**
   * Stored Sums by getLongId key. null means there are no Sums for the current table: doHardSolve
   * then builds them, and doSimpleSolve sets it back to null after changing the table.
   */
  protected Map<String, Sum> dupMap=null;
  public int[][] ruleRC;
  /**
   * For each cell code, the Sums containing that cell, keyed by seqId; an entry is null where no
   * Sum was stored for that cell since the last reset.
   */
  protected Map<Integer, Sum>[] cellMap=new HashMap[_maxTableSize*_maxTableSize];
  /**
   * Counts Sums stored, narrowed or applied in a hard step; doHardSolve reports progress when it
   * is above zero.
   */
  int solveAdvanceCnt;

  void dumpDupMap(String p_title) {
    MT.d(TAG,p_title+":"+dupMap.entrySet().size());
    for(Map.Entry<String, Sum> entry: dupMap.entrySet()) {
      MT.d(TAG," "+entry.getValue().toString());
    }
  }
  void dumpCellMaps() {
    MT.d(TAG,"dumpCellMaps() length:"+cellMap.length);
    for(int i=0;i<cellMap.length;i++) {
      if(cellMap[i]!=null) {
        MT.d(TAG," cellMap["+i+"] dump:");
        for(Map.Entry<Integer, Sum> entry: cellMap[i].entrySet()) {
          MT.d(TAG,"  "+entry.getValue().toString());
        }
      }
    }
  }
  /**
   * Narrows cell (r,c), with code p_cell, to bits (2 filled, 1 empty). Bits may only be removed:
   * going from 3 to 2 is allowed, but 1 to 2 throws SolveException. On a change, every Sum
   * containing the cell drops it through removeCell.
   */
  void setTableValue(int p_cell,boolean p_set,int r,int c,int bits,Sum p_sum) throws SolveException {
    if(tableRC[r][c]!=bits) {
      if((tableRC[r][c]&bits)!=bits) {
        throw new SolveException("setTableValue("+p_cell+","+p_set+") r:"+r+" c:"+c+" bits:"+bits+" value extend not allowed tableRC:"+tableRC[r][c]);
      }
      tableRC[r][c]=bits;
      solveAdvanceCnt++;
      // removeCell removes the entry from this same map, so the loop takes the first entry each
      // time; iterating over the map while doing so would fail with a
      // ConcurrentModificationException.
      while(!cellMap[p_cell].entrySet().isEmpty()) {
        Sum sum=cellMap[p_cell].entrySet().iterator().next().getValue();
        sum.removeCell(p_cell,p_set);
      }
      if(doSolveVerify&&solveVerifyRC[r][c]!=tableRC[r][c]) {
        throw new RuntimeException("setTableValue("+p_cell+","+p_set+") verify mismatch. r:"+r+" c:"+c+" bits:"+bits+" v:"+tableRC[r][c]+" verifyV:"+solveVerifyRC[r][c]+" sum:"+p_sum);
      }
    }
  }
  /**
   * Rebuilds all Sums from the table after clearing dupMap and cellMap. Each clue yields a Sum
   * over its open neighbours whose exact count is R minus the filled neighbours. For example, R=4
   * with 1 filled, 3 emptied and 5 open gives 3..3 over those 5 cells. A clue that is already
   * broken throws SolveException with a 1-based position, and a clue with no open neighbour adds
   * nothing.
   */
  void calculateSums() throws SolveException {
    Sum tmpSum=new Sum(this);
    int r,c;
    dupMap=new HashMap<String, Sum>();
    for(int i=0;i<cellMap.length;i++) {
      cellMap[i]=null;
    }
    for(r=0;r<rows;r++) {
      for(c=0;c<cols;c++) {
        int R=ruleRC[r][c];
        if(R==-1) {
          //no sub-solutions
        } else {
          tmpSum.clear();
          //do local solve, store solution as Sum
          int bits;
          int setCnt=0;
          int clrCnt=0;
          int allCnt=0;
          for(int r1=Math.max(r-1,0);r1<=Math.min(r+1,rows-1);r1++) {
            for(int c1=Math.max(c-1,0);c1<=Math.min(c+1,cols-1);c1++) {
              bits=tableRC[r1][c1];
              switch(bits) {
                case 1: clrCnt++;break;
                case 2: setCnt++;break;
                case 3: tmpSum.addCell(r1*_maxTableSize+c1);break;
                default: throw new RuntimeException("calculateSums: invalid mosaic value. r:"+r+" c:"+c+" bits:"+bits);
              }
              allCnt++;
            }
          }
          if(setCnt>R) {
              throw new SolveException("Too many cells set around position ("+(r+1)+","+(c+1)+"), rule:"+R);
          } else if(clrCnt+R>allCnt) {
              throw new SolveException("Not enough free cells around position ("+(r+1)+","+(c+1)+") to satisfy rule:"+R);
          }
          if(tmpSum.cellCnt>0) {
            tmpSum.minCnt=R-setCnt;
            tmpSum.maxCnt=R-setCnt;
            if(tmpSum.checkDupAndSave(traceSolveDetails ? (r+","+c) : null)) {
              tmpSum=new Sum(this);
            } else {
              tmpSum.clear();
            }
          }
        }
      }
    }
    if(traceSolve||traceSolveDetails) {dumpDupMap("calculateSums() result Sums");}
  }
  /**
   * Writes forced cells into the table: a Sum with maxCnt 0 empties all its cells, and one with
   * minCnt equal to cellCnt fills them. Rounds repeat until none changes a cell, because each
   * change reshapes other Sums through removeCell and may force them as well. Returns early when
   * multiThread_cancelSolveFlag is set.
   */
  void applySumsToTable() throws SolveException {
    if(traceSolveDetails) {MT.d(TAG,"applySumsToTable() BEGIN");}
    boolean set,clr;
    int cell;
    int bits;
    int r,c;
    int changeCnt;
    Sum sum;

    changeCnt=-1;
    while(changeCnt!=0) {
      changeCnt=0;
      // Iterates over a copy, because setTableValue removes and re-keys entries in dupMap; Sums
      // purged in the meantime still appear in the copy with cellCnt 0 and are skipped.
      Map<String,Sum> cloneMap=_cloneDupMap();
      for(Map.Entry<String,Sum> entry:cloneMap.entrySet()) {
        if(multiThread_cancelSolveFlag) {
          if(traceSolve||traceSolveDetails) {MT.d(TAG,"applySumsToTable() cancelSolveFlag:"+multiThread_cancelSolveFlag);}
          return;
        }
        sum=entry.getValue();
        if(sum.cellCnt>0) {
          clr=(sum.maxCnt==0);
          set=(sum.cellCnt==sum.minCnt);
          // Both at once would need minCnt equal to cellCnt and maxCnt 0 with cellCnt above 0, a
          // range no fill can meet.
          if(set&clr) {
            throw new RuntimeException("applySumsToTable() SET & CLR of "+sum);
          } else if(!set&&!clr) {
            if(traceSolveDetails) {MT.d(TAG," applySumsToTable() nothing to apply by "+sum);}
          } else {
            if(traceSolveDetails) {MT.d(TAG," applySumsToTable() "+(set ? "SET" : "")+(clr ? "CLR" : "")+" by "+sum);}
            for(int i=0;i<sum.cellCnt;i++) {
              cell=sum.cells[i];
              bits=(set ? 2 : 1);
              r=cell/_maxTableSize;
              c=cell%_maxTableSize;
              if(traceSolveDetails) {MT.d(TAG," applySumsToTable() applying "+(set ? "SET" : "CLR")+" on cell:"+cell+" r:"+r+" c:"+c+" bits:"+bits);}
              setTableValue(cell,set,r,c,bits,sum);
              changeCnt++;
            }
          }
        }
      }
      if(traceSolveDetails) {MT.d(TAG,"applySumsToTable() Round finished, changeCnt:"+changeCnt);}
    }
    if(traceSolve||traceSolveDetails) {dumpDupMap("applySumsToTable() results:"+getTableState()+" remaining Sums");}
  }
  private Map<String,Sum> _cloneDupMap() {
    Map<String,Sum> tmp=new HashMap<String,Sum>();
    tmp.putAll(dupMap);
    return tmp;
  }
  /**
   * For each stored Sum and every Sum sharing a cell with it, splits the two cell sets into
   * common, private1 (only in sum1) and private2 (only in sum2). It derives bounds for each part,
   * narrows sum1 and sum2 in place, and stores the parts as new Sums. Returns 1 as soon as a pair
   * forces some set of cells all filled or all empty, 0 if no pair does, and -1 when cancelled or
   * when dupMap grows past 5000 entries.
   */
  public int combineSums() {
    Sum sum1,sum2,common,private1,private2;
    private1=new Sum(this);
    private2=new Sum(this);
    common=new Sum(this);

    Map<Integer, Sum> tmpMap=new HashMap<Integer, Sum>();
    // A copy is iterated because new Sums are stored into dupMap inside the loop.
    for(Map.Entry<String, Sum> entry1x:_cloneDupMap().entrySet()) {
      if(multiThread_cancelSolveFlag) {
        if(traceSolve||traceSolveDetails) {MT.d(TAG,"combineSums() cancelSolveFlag:"+multiThread_cancelSolveFlag);}
        return -1;
      }
      if(dupMap.size()>5000) {
        MT.d(TAG,">>>>>>>>>>>>>combineSums() dupMap.size:"+dupMap.size()+" stop combining to save memory.");
        return -1;
      }
      sum1=entry1x.getValue();
      tmpMap.clear();
      sum1.findCommoncellSums(tmpMap);
      if(traceSolveDetails) {MT.d(TAG,"Combining "+sum1.toString());}
      for(Map.Entry<Integer, Sum> entry2x:tmpMap.entrySet()) {
        boolean conclusion=false;
        int cnt1,cnt2;
        int cell1,cell2;
        //perform Cells Diff operation
        sum2=entry2x.getValue();
        cnt1=sum1.cellCnt;
        cnt2=sum2.cellCnt;
        int i1,i2;
        i1=i2=0;
        // Merges two ascending cell lists: equal codes go to common, and the smaller code goes to
        // its own private part.
        while(i1<cnt1&&i2<cnt2) {
          cell1=sum1.cells[i1];
          cell2=sum2.cells[i2];
          if(cell1==cell2) {
            //common cell, add to common
            common.addCell(cell1);
            i1++;
            i2++;
          } else if(cell1<cell2) {
            //cell1 is private1
            private1.addCell(cell1);
            i1++;
          } else {
            //sum2 cell is private2
            private2.addCell(cell2);
            i2++;
          }
        }
        // the remaining cells belong only to their own sum
        while(i1<cnt1) {
          private1.addCell(sum1.cells[i1++]);
        }
        for(;i2<cnt2;i2++) {
          private2.addCell(sum2.cells[i2]);
        }

        // Outside common, each Sum can have at most its private size filled, so common holds at
        // least minCnt minus that amount. Common holds at most either Sum's maxCnt or its own
        // size.
        common.minCnt=Math.max(Math.max(sum1.minCnt-private1.cellCnt,sum2.minCnt-private2.cellCnt),0);
        common.maxCnt=Math.min(Math.min(sum1.maxCnt,sum2.maxCnt),common.cellCnt);
        if(common.cellCnt>0&&(common.minCnt==common.cellCnt||common.maxCnt==0)) {
          MT.d(TAG,"  concluded common rule:"+common);
          conclusion=true;
        }
        if(traceSolveDetails) {MT.d(TAG," combine with "+sum2.toString());}
        if(traceSolveDetails) {MT.d(TAG,"   common:"+common.minCnt+(common.maxCnt==common.minCnt ? "" : (".."+common.maxCnt))+"/"+(common.cellCnt)+" sum1:"+sum1.minCnt+(sum1.maxCnt==sum1.minCnt ? "" : (".."+sum1.maxCnt))+"/"+(sum1.cellCnt)+" sum2:"+sum2.minCnt+(sum2.maxCnt==sum2.minCnt ? "" : (".."+sum2.maxCnt))+"/"+(sum2.cellCnt));}

        // sum1 and sum2 are live stored Sums, so these narrowings persist and count as progress.
        if(sum1.minCnt<common.minCnt) {
          if(traceSolveDetails) {MT.d(TAG,"  combineSums refine sum1 minCnt:"+sum1.minCnt+"-> common.minCnt ("+common.minCnt+") sum1:"+sum1);}
          solveAdvanceCnt++;
          sum1.minCnt=common.minCnt;
          if(sum1.cellCnt>0&&sum1.minCnt==sum1.cellCnt) {
            MT.d(TAG,"  concluded sum1 minCnt rule:"+sum1);
            conclusion=true;
          }
        }
        if(sum2.minCnt<common.minCnt) {
          if(traceSolveDetails) {MT.d(TAG,"  combineSums refine sum2 minCnt:"+sum2.minCnt+"-> common.minCnt ("+common.minCnt+") sum2:"+sum2);}
          solveAdvanceCnt++;
          sum2.minCnt=common.minCnt;
          if(sum2.cellCnt>0&&sum2.minCnt==sum2.cellCnt) {
            MT.d(TAG,"  concluded sum2 minCnt rule:"+sum2);
            conclusion=true;
          }
        }

        // A Sum can hold at most the common maximum plus all of its private cells.
        if(sum1.maxCnt>(common.maxCnt+private1.cellCnt)) {
          if(traceSolveDetails) {MT.d(TAG,"  combineSums refine sum1 maxCnt:"+sum1.maxCnt+"-> common.maxCnt+private1.cellCnt ("+common.maxCnt+"+"+private1.cellCnt+") sum1:"+sum1);}
          solveAdvanceCnt++;
          sum1.maxCnt=common.maxCnt+private1.cellCnt;
          if(sum1.cellCnt>0&&sum1.maxCnt==0) {
            MT.d(TAG,"  concluded sum1 maxCnt rule:"+sum1);
            conclusion=true;
          }
        }
        if(sum2.maxCnt>(common.maxCnt+private2.cellCnt)) {
          if(traceSolveDetails) {MT.d(TAG,"  combineSums refine sum2 maxCnt:"+sum2.maxCnt+"-> common.maxCnt+private2.cellCnt ("+common.maxCnt+"+"+private2.cellCnt+") sum2:"+sum2);}
          solveAdvanceCnt++;
          sum2.maxCnt=common.maxCnt+private2.cellCnt;
          if(sum2.cellCnt>0&&sum2.maxCnt==0) {
            MT.d(TAG,"  concluded sum2 maxCnt rule:"+sum2);
            conclusion=true;
          }
        }
        // private1 is the rest of sum1: at least sum1.minCnt minus what common can hold, and at
        // most sum1.maxCnt minus what common must hold. For example, sum1 {A,B,C} with exactly 1
        // and sum2 {B,C} with exactly 1 give common 1..1, so private1 {A} gets max(1-1,0)=0 to
        // min(1-1,1)=0, and A must be empty.
        private1.minCnt=Math.max(sum1.minCnt-common.maxCnt,0);
        private1.maxCnt=Math.min(sum1.maxCnt-common.minCnt,private1.cellCnt);
        if(private1.cellCnt>0&&(private1.minCnt==private1.cellCnt||private1.maxCnt==0)) {
          MT.d(TAG,"  concluded private1 rule:"+private1);
          conclusion=true;
        }

        private2.minCnt=Math.max(sum2.minCnt-common.maxCnt,0);
        private2.maxCnt=Math.min(sum2.maxCnt-common.minCnt,private2.cellCnt);
        if(private2.cellCnt>0&&(private2.minCnt==private2.cellCnt||private2.maxCnt==0)) {
          MT.d(TAG,"  concluded private2 rule:"+private2);
          conclusion=true;
        }
        if(traceSolveDetails) {MT.d(TAG,"  private1:"+private1.minCnt+(private1.maxCnt==private1.minCnt ? "" : (".."+private1.maxCnt))+"/"+(private1.cellCnt)+" private2:"+private2.minCnt+(private2.maxCnt==private2.minCnt ? "" : (".."+private2.maxCnt))+"/"+(private2.cellCnt));}

        // A saved part now belongs to the maps, so a fresh Sum replaces it; an unsaved part is
        // cleared for the next pair, which also gives it a new seqId.
        if(private1.checkSenseAndSave(sum1.ruleName,"-",sum2.ruleName)) {
          private1=new Sum(this);
        } else {
          private1.clear();
        }
        if(private2.checkSenseAndSave(sum2.ruleName,"-",sum1.ruleName)) {
          private2=new Sum(this);
        } else {
          private2.clear();
        }
        if(common.checkSenseAndSave(sum2.ruleName,"x",sum1.ruleName)) {
          common=new Sum(this);
        } else {
          common.clear();
        }
        // Stops at the first pair with a forced result so that doHardSolve applies it before
        // combining further.
        if(conclusion) {
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Runs solveTrivia and returns false on a contradiction. dupMap is then set to null because the
   * table may have changed, so the next doHardSolve rebuilds the Sums.
   */
  @Override
  public boolean doSimpleSolve() {
    long start,triviaTime;
    if(traceSolve||traceSolveDetails) {MT.d(TAG,"####### doSimpleSolve() BEGIN");}
    start=MT.uptimeMillis();
    try {
      solveTrivia();
    } catch (SolveException e) {
      MT.d(TAG," ####### doSimpleSolve() failed");
      e.printStackTrace();
      return false;
    }
    triviaTime=MT.uptimeMillis();
    dupMap=null;
    if(traceSolve||traceSolveDetails) {MT.d(TAG," ####### doSimpleSolve() solveTrivia elapsed:"+(triviaTime-start));}
    return true;
  }

  /**
   * One hard step. It builds the Sums after a trivial solve if there are none, runs one
   * combineSums pass and, if that reached a conclusion, applies the Sums to the table. Returns 1
   * when the step made progress, 0 when it did not, and -1 on a contradiction. solveAdvanceCnt is
   * reset after the Sums are built, so building them does not count as progress, while a cancelled
   * combine still reports what it narrowed before stopping.
   */
  @Override
  public int doHardSolve() {
    long start,triviaTime,calculateTime,combineTime,applyTime;
    if(traceSolve||traceSolveDetails) {MT.d(TAG,"####### doHardSolve()");}
    start=MT.uptimeMillis();
    try {
      if(dupMap==null) {
        solveTrivia();
        triviaTime=MT.uptimeMillis();
        calculateSums();
        calculateTime=MT.uptimeMillis();
        if(traceSolve||traceSolveDetails) {MT.d(TAG," +++++++ doHardSolve() solveTrivia elapsed:"+(triviaTime-start)+" calculateSums elapsed:"+(calculateTime-triviaTime));}
        start=calculateTime;
      }
      solveAdvanceCnt=0;
      int combineRes=combineSums();
      int dupMapSize=dupMap.size();
      combineTime=MT.uptimeMillis();
      if(combineRes==1) {
        applySumsToTable();
      }
      applyTime=MT.uptimeMillis();
      if(traceSolve||traceSolveDetails) {MT.d(TAG," +++++++ doHardSolve() combineSums():"+(combineRes==0 ? "no conclusion" : "")+(combineRes==1 ? "conclusion" : "")+(combineRes==-1 ? "cancelled" : "")+(combineRes==-2 ? ("dupMap.size():"+dupMapSize+" OVERFLOW:") : "")+" elapsed:"+(combineTime-start)+" applySumsToTable elapsed:"+(applyTime-combineTime));}
    } catch (SolveException e) {
      MT.d(TAG," ####### doHardSolve() failed");
      e.printStackTrace();
      return -1;
    }
    return (solveAdvanceCnt>0) ? 1 : 0;
  }

  /**
   * Reports solveIterations, which solveTrivia raises once per round.
   */
  @Override
  public int endSolve() {
    return solveIterations>1 ? Math.max(1,solveIterations) : solveIterations;
  }

  @Override
  public void updateRuleColors() {
  }

  @Override
  public boolean usesTextSize() {
    return false;
  }

  /**
   * Renders the grid as monospaced HTML text, with the r = -1 pass drawing the top border. With
   * p_putState, each row takes two lines: first the clue or a '#' padded to three characters plus
   * a '|', then an underlined line of '_' or '#' that closes each cell, so filled cells appear as
   * blocks. Without it, one underlined line per row shows only the clues, with '_' where there is
   * none.
   */
  @Override
  public String drawToHtml(boolean p_putState) {
    StringBuilder sb=new StringBuilder();
    if(p_putState) {
      for(int r=(-1);r<rows;r++) {
        StringBuilder under=new StringBuilder();
        if(r==(-1)) {
          sb.append("<tt><u>_");
        } else {
          sb.append("<tt>|");
          under.append("<tt><u>|");
        }
        for(int c=0;c<cols;c++) {
          if(r==(-1)) {
            sb.append("____");
          } else {
            int R=ruleRC[r][c];
            char ch=getChar(r,c);
            char fill=(ch=='+') ? '#' : ' ';
            String s=(ch=='+') ? "#" : "&nbsp;";
            char edge=(ch=='+') ? '#' : '_';
            sb.append(fill);
            // A clue replaces the fill mark, so a filled clue cell shows its digit between '#'
            // marks.
            if(R!=-1) {
              s=""+R;
            }
            sb.append(s);
            sb.append(fill);
            sb.append('|');
            under.append(edge);
            under.append(edge);
            under.append(edge);
            under.append('|');
          }
        }
        if(r==(-1)) {
          sb.append("</u></tt><br/>\n");
        } else {
          sb.append("</tt><br/>\n");
          under.append("</u></tt><br/>\n");
          sb.append(under.toString());
        }
      }
    } else {
      for(int r=(-1);r<rows;r++) {
        if(r==(-1)) {
          sb.append("<tt><u>_");
        } else {
          sb.append("<tt><u>|");
        }
        for(int c=0;c<cols;c++) {
          if(r==(-1)) {
            sb.append("__");
          } else {
            int R=ruleRC[r][c];
            sb.append((R>=0) ? (""+R) : "_");
            sb.append("|");
          }
        }
        sb.append("</u></tt><br/>\n");
      }
    }
    return sb.toString();
  }
  /**
   * One deduction from a single clue at (r,c): isSet tells whether the open neighbours are to be
   * filled or emptied, value tells how many are open, and the counts are those read when the
   * deduction was made.
   */
  public static class CellSolve {
    public static final int MAX_VALUE=9;
    public int r;
    public int c;
    public boolean isSet;
    public int setCnt;
    public int clrCnt;
    public int allCnt;
    public int rule;
    public int value; // count of cells this solution decides

    public CellSolve(int p_r,int p_c,boolean p_isSet,int p_setCnt,int p_clrCnt,int p_allCnt,int p_R,int p_value) {
      r=p_r;
      c=p_c;
      isSet=p_isSet;
      setCnt=p_setCnt;
      clrCnt=p_clrCnt;
      allCnt=p_allCnt;
      rule=p_R;
      value=p_value;
    }
    /**
     * Reuses the object for a re-check of the same cell; any other position throws.
     */
    public void update(int p_r,int p_c,boolean p_isSet,int p_setCnt,int p_clrCnt,int p_allCnt,int p_R,int p_value) {
      if(r!=p_r||c!=p_c) {
        throw new RuntimeException("CellSolve.update() p_r:"+p_r+" p_c:"+p_c+" "+toString());
      }
      isSet=p_isSet;
      setCnt=p_setCnt;
      clrCnt=p_clrCnt;
      allCnt=p_allCnt;
      rule=p_R;
      value=p_value;
    }
    @Override
    public String toString() {
      return "CellSolve{r:"+r+" c:"+c+" Rule:"+rule+" isSet:"+isSet+" setCnt:"+setCnt+" clrCnt:"+clrCnt+" allCnt:"+allCnt+" value:"+value+"}";
    }
  }
}
