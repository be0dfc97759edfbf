/*
 * Arranges menu items in a table. The constructor sizes each column to its widest cell and each
 * row to its tallest, then totals width and height with gaps between them. paint walks the rows,
 * centres each cell in its column and row, and draws only cells that isVisible accepts for a 0 to
 * 220 vertical range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GridLayout extends MenuItem {

    private MenuItem[][] cells;
    private int columnCount;
    private int rowCount;
    private int hGap;
    private int vGap;
    private int[] columnWidths;
    private int[] rowHeights;

    public GridLayout(MenuItem[][] cells, int hGap, int vGap) {
        this.cells = cells;
        this.hGap = hGap;
        this.vGap = vGap;

        // Rows may have different lengths; the column count is the longest row, and shorter rows
        // leave their last columns empty.
        rowCount = this.cells.length;
        columnCount = 0;
        for (int row = 0; row < rowCount; row++) {
            if (columnCount < this.cells[row].length) {
                columnCount = this.cells[row].length;
            }
        }

        rowHeights = new int[rowCount];
        columnWidths = new int[columnCount];

        for (int i = 0; i < columnCount; i++) {
            columnWidths[i] = 0;
        }

        height = 0;
        for (int row = 0; row < rowCount; row++) {
            rowHeights[row] = 0;
            for (int col = 0; col < this.cells[row].length; col++) {
                MenuItem cell = this.cells[row][col];
                if (rowHeights[row] < cell.getHeight()) {
                    rowHeights[row] = cell.getHeight();
                }
                if (columnWidths[col] < cell.getWidth()) {
                    columnWidths[col] = cell.getWidth();
                }
            }
            height += rowHeights[row];
        }
        // Gaps fall only between rows, so a single row has none. An empty grid ends with a height
        // of -vGap.
        height += (rowCount - 1) * vGap;

        width = 0;
        for (int col = 0; col < columnCount; col++) {
            width += columnWidths[col];
        }
        width += (columnCount - 1) * hGap;
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        // Only HCENTER, RIGHT and BOTTOM move the origin. Without them x and y are the top-left,
        // and VCENTER is not handled.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        
        int yy = y;
        for (int row = 0; row < cells.length; row++) {
            int xx = x;
            for (int col = 0; col < cells[row].length; col++) {
                MenuItem cell = cells[row][col];
                // tx is half the column width and is used with the HCENTER anchor to centre the
                // cell in its column. ty centres it in its row: a 10-pixel cell in a 16-pixel row
                // gets ty 3.
                int tx = columnWidths[col] >> 1;
                int ty = (rowHeights[row] - cell.getHeight()) >> 1;
                if (cell.isVisible(yy + ty, 0, 220)) {
                    cell.paint(g, xx + tx, yy + ty, Graphics.TOP | Graphics.HCENTER);
                }
                xx += columnWidths[col] + hGap;
            }
            yy += rowHeights[row] + vGap;
        }
    }
}
