/*
 * Draws a chess overlay on a SurfaceView: an optional full-window background bitmap, a stack of
 * red text lines, and, when the board is shown, a half-size board in the left half with pieces
 * taken from a FEN placement string, plus three labelled bands in the right half. Setters supply
 * the state. setTypeface and setLines must run before setViewSize, which sizes every paint from
 * the window size, and setFen must run before the board is drawn. boardSize, moveLabelWidth, fen
 * and lines are static, so all instances share them. Each visibility setter calls invalidate so
 * onDraw repaints.
 */
package com.rentenia.chessocrpict;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceView;

public final class OverlayView extends SurfaceView {
    private Paint textPaint = new Paint();
    /**
     * Board scale in pixels: the drawn board is half this wide, and each square is boardSize/16.
     */
    private static int boardSize = 480;
    /**
     * Pixel width of "White to Move" in optionPaint, used to place all three band labels
     * horizontally.
     */
    private static int moveLabelWidth;
    /**
     * Tallest bounds height among the lines, used as the vertical step between them.
     */
    private int lineHeight;
    private int width;
    private int height;
    private Paint piecePaint;
    private Typeface typeface;
    private Paint optionPaint;
    private Paint linePaint;
    private Bitmap background;
    private static String fen;
    private static String[] lines;

    public OverlayView(Context context) {
        super(context);

        textPaint.setARGB(255, 200, 0, 0);
        textPaint.setTextSize(60);

        // SurfaceView skips onDraw by default, and clearing this flag lets onDraw paint the
        // overlay.
        setWillNotDraw(false);

        linesVisible = false;
        boardVisible = false;
    }

    /**
     * Grows the text size from 1 until the text's bounds exceed either limit, then returns the
     * last size that fit, or 0 when even size 1 is too large. The loop runs once per size tried,
     * so its cost grows with the result.
     */
    private static int fitTextSize(String text, int width, int height) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        int i = 1;
        boolean done = false;
        
        while (!done) {
            paint.setTextSize(i);
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.height() > height || bounds.width() > width){
                done = true;
            }
            else
            {
                i++;
            }
        }
        return i-1;
    }

    private static void drawSquares(Canvas canvas, int x, int y) {
        Paint paint = new Paint();

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Squares whose column and row parities differ are dark, so the square at column
                // 0, row 0 is light.
                boolean black = ((i & 1) != (j & 1));

                if (black) {
                    paint.setColor(Color.rgb(15, 168, 49));
                }
                else
                {
                    paint.setColor(Color.rgb(220, 220, 220));
                }

                // i is the column and j the row. With boardSize 800 each square is 50 px, and
                // column 3 starts 150 px right of x.
                int boardX = boardSize*i / 16;
                int boardY = boardSize*j / 16;
                canvas.drawRect(x + boardX, y + boardY,
                                x + boardX + boardSize / 16, y + boardY + boardSize / 16,
                                paint);
            }
        }
    }

    public static void setFen(String fenString) {
        fen = fenString;
    }

    /**
     * Walks the FEN placement field: a digit skips that many files, '/' moves to the next rank and
     * resets the file, and any other character fills one square. Uppercase letters draw a glyph in
     * white and then a second glyph in black at the same spot. Lowercase letters draw a single
     * black glyph. Characters that match no piece still advance the file.
     */
    private void drawPieces(Canvas canvas, int x, int y) {
        int i = 0;
        int j = 0;
        for (int c = 0; c < fen.length(); c++) {
            char fenChar = fen.charAt(c);
            if (Character.isDigit(fenChar)) {
                for (int l = 0; l < fenChar - '0'; l++) j++;
            } else if (fenChar == '/') {
                i++; j = 0;
            } else {
                // Text is drawn from its baseline, so the baseline sits at the bottom edge of rank
                // i's square.
                int textY = y + boardSize * (i + 1) / 16;
                int textX = x + boardSize*j / 16;
                if (fenChar == 'K') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("N", textX, textY, piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("H", textX, textY, piecePaint);
                } else if (fenChar == 'k') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("N", textX, textY, piecePaint);
                } else if (fenChar == 'Q') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("O", textX, textY, piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("I", textX, textY, piecePaint);
                } else if (fenChar == 'q') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("O", textX, textY, piecePaint);
                } else if (fenChar == 'R') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("P", textX, textY, piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("J", textX, textY, piecePaint);
                } else if (fenChar == 'r') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("P", textX, textY, piecePaint);
                } else if (fenChar == 'B') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("Q", textX, textY, piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("K", textX, textY, piecePaint);
                } else if (fenChar == 'b') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("Q",textX,textY,piecePaint);
                } else if (fenChar == 'N') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("R",textX,textY,piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("L",textX,textY,piecePaint);
                } else if (fenChar == 'n') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("R",textX,textY,piecePaint);
                } else if (fenChar == 'P') {
                    piecePaint.setARGB(255, 255,255,255);
                    canvas.drawText("S",textX,textY,piecePaint);
                    piecePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("M",textX,textY,piecePaint);
                } else if (fenChar == 'p') {
                    piecePaint.setARGB(255, 0,0,0);
                    canvas.drawText("S",textX,textY,piecePaint);
                }
                j++;
            }
        }
    }

    public final void hideLines() {
        linesVisible = false;
        invalidate();
    }

    /**
     * Takes height first, then width. Needs piecePaint, linePaint, optionPaint and lines, which
     * setTypeface and setLines create.
     */
    public final void setViewSize(int h, int w) {
        width = w;
        height = h;

        // Keeps the half-size board within the left half and the full height. At 1280x600, 640 >
        // 600 gives boardSize 1200 and a 600 px board. At 800x600, boardSize is 800 and the board
        // is 400 px.
        if (width / 2 > height) {
            boardSize = height * 2;
        } else {
            boardSize = width;
        }

        piecePaint.setTextSize(boardSize / 16);

        // Picks the smallest size at which every line fits in width-10 and in an equal share of
        // the height, so all lines share one size.
        int smallest = width;
        for (int i = 0; i < lines.length; i++) {
            int size = fitTextSize(lines[i], width-10, height / lines.length);
            if (size < smallest) smallest = size;
        }
        linePaint.setTextSize(smallest);
        lineHeight = 0;
        for (int i = 0; i < lines.length; i++) {
            Rect bounds = new Rect();
            linePaint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            int textHeight = bounds.height();
            if (textHeight > lineHeight) {
                lineHeight = textHeight;
            }
        }
        // Gives all three captions one size, each limited to a third of the width and a third of
        // the height.
        int smallestCaptionSize = width;
        int size = fitTextSize("White to Move", width/3, height/3);
        if (size < smallestCaptionSize) smallestCaptionSize = size;
        size = fitTextSize("Black to Move", width/3, height/3);
        if (size < smallestCaptionSize) smallestCaptionSize = size;
        size = fitTextSize("Invert Colours", width/3, height/3);
        if (size < smallestCaptionSize) smallestCaptionSize = size;
        optionPaint.setTextSize(smallestCaptionSize);
        String whiteMoveText = "White to Move";
        Rect bounds = new Rect();
        optionPaint.getTextBounds(whiteMoveText, 0, whiteMoveText.length(), bounds);
        moveLabelWidth = bounds.width();
    }

    public final void setBackground(Bitmap b) {
        background = b;
    }

    /**
     * Rebuilds piecePaint with antialiasing in the given typeface. It is sized from the current
     * boardSize, and setViewSize resizes it later.
     */
    public final void setTypeface(Typeface t) {
        typeface = t;
        piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        piecePaint.setTypeface(typeface);
        piecePaint.setTextSize(boardSize / 16);
        piecePaint.setStyle(Paint.Style.FILL);
    }

    public final void setBoardVisible(boolean f) {
        boardVisible = f;
        invalidate();
    }

    /**
     * Also creates new linePaint and optionPaint objects, so setViewSize must run afterwards to
     * set their text sizes.
     */
    public final void setLines(String[] newLines) {
        lines = newLines;
        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        optionPaint = new Paint();
    }

    public final void setBackgroundVisible(boolean f) {
        backgroundVisible = f;
        invalidate();
    }

    /**
     * Reassigned from the view size on each board draw.
     */
    Rect boardRect = new Rect(20, 20, boardSize / 2 + 20, boardSize / 2 + 20);
    private boolean linesVisible = false;
    private boolean boardVisible = false;
    private boolean backgroundVisible = false;

    public final boolean isLinesVisible() { return linesVisible; }
    public final boolean isBoardVisible() { return boardVisible; }

    @Override
    protected final void onDraw(Canvas canvas) {

        // Stretches the bitmap over the whole window, so background must be set before this flag
        // is turned on.
        if (backgroundVisible) {
            final Rect windowRect = new Rect(0, 0, width, height);
            canvas.drawBitmap(background, null, windowRect, null);
        }

        if (linesVisible) {
            for (int i = 0; i < lines.length; i++)
            {
                // Baselines start at height/16 and step down by lineHeight, with x fixed at a 5 px
                // margin.
                canvas.drawText(lines[i], 5.0f, height / 16 + lineHeight*i, linePaint);
            }
        }

        if (boardVisible) {
            // Centres the board within the left half horizontally and within the full height
            // vertically.
            boardRect.left = (width / 2 - boardSize / 2) / 2;
            boardRect.top = (height - boardSize / 2) / 2;
            boardRect.right = boardRect.left + boardSize / 2;
            boardRect.bottom = boardRect.left + boardSize / 2;

            drawSquares(canvas, boardRect.left, boardRect.top);
            drawPieces(canvas, boardRect.left, boardRect.top);
            optionPaint.setStyle(Paint.Style.FILL);
            optionPaint.setColor(Color.BLACK);
            // Splits the right half into three bands of height/3, coloured black, white and black,
            // each with its caption in the contrasting colour.
            canvas.drawRect(width / 2, 0, width, height / 3, optionPaint);
            optionPaint.setColor(Color.WHITE);
            canvas.drawRect(width / 2, height / 3, width, 2 * height / 3, optionPaint);
            optionPaint.setColor(Color.BLACK);
            canvas.drawRect(width / 2, 2 * height / 3, width, height, optionPaint);
            optionPaint.setColor(Color.WHITE);
            // The baseline is the band top plus height/6 plus height/32, which puts the text near
            // the middle of the band. The x value centres a label of width moveLabelWidth in the
            // right half.
            canvas.drawText("Invert Colours", width /2 + (width / 2 - moveLabelWidth)/2, height / 6 + height / 32, optionPaint);
            optionPaint.setColor(Color.BLACK);
            canvas.drawText("White to Move", width /2 + (width/2 - moveLabelWidth)/2, height/3 + height / 6 + height / 32, optionPaint);
            optionPaint.setColor(Color.WHITE);
            canvas.drawText("Black to Move", width /2 + (width/2 - moveLabelWidth)/2, 2*height/3 + height / 6 + height / 32, optionPaint);
        }
    }
}
